/*
 * Rewrites each outgoing item before handing it to the stock Media3 converter. Items coming back
 * from a Cast queue pass through unchanged, so only the outgoing direction is altered.
 */
package org.talsania.bidden.player

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import com.google.android.gms.cast.MediaQueueItem

/**
 * Sends every item to Cast as MP3, whatever mime type it declares. The URI is taken
 * from the request metadata first, then from the local configuration.
 */
@OptIn(UnstableApi::class)
class CastItemConverter : MediaItemConverter {
    private val defaultConverter = DefaultMediaItemConverter()

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        val resolved: Uri? = mediaItem.requestMetadata.mediaUri
            ?: mediaItem.localConfiguration?.uri
        // With no URI from either source, the item keeps whatever URI it had and only its mime
        // type is overridden.
        val forced = mediaItem.buildUpon()
            .apply { if (resolved != null) setUri(resolved) }
            .setMimeType(MimeTypes.AUDIO_MPEG)
            .build()
        return defaultConverter.toMediaQueueItem(forced)
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem =
        defaultConverter.toMediaItem(mediaQueueItem)
}
