/*
 * Metadata for one stored file, kept as JSON keyed by id; auto and savedAt drive pruning.
 */
package org.talsania.bidden.player

data class Download(
    val id: String,
    val title: String,
    val subtitle: String,
    val audioUrl: String,
    val imageUrl: String,
    val imageSetUrl: String,
    val href: String,
    val auto: Boolean,
    val savedAt: Long,
)
