/*
 * Stores audio files in a private directory, with one JSON entry per id in shared preferences. An
 * entry counts as downloaded only when both the file and the preference key exist. save streams to
 * a temporary file, renames it, and records the metadata last. list, has and pruneAuto all read
 * back through the same id-to-file mapping.
 */
package org.talsania.bidden.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Persists downloaded MP3s in app-private storage and tracks them in SharedPreferences. */
class DownloadStore(private val context: Context) {
    private val dir = File(context.filesDir, "downloads").apply { mkdirs() }
    private val prefs = context.getSharedPreferences("bidden_downloads", Context.MODE_PRIVATE)

    /**
     * Characters other than letters, digits, '-' and '_' are dropped, so ids "a/b" and "ab" share
     * one file.
     */
    private fun fileFor(id: String) = File(dir, "${id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }}.mp3")

    fun localUri(id: String): Uri? {
        val f = fileFor(id)
        return if (f.exists() && prefs.contains(id)) Uri.fromFile(f) else null
    }

    fun has(id: String): Boolean = localUri(id) != null

    /**
     * Entries whose JSON fails to parse are skipped, and so are entries whose file has gone; the
     * newest savedAt comes first.
     */
    fun list(): List<Download> = prefs.all.keys.mapNotNull { read(it) }.filter { fileFor(it.id).exists() }
        .sortedByDescending { it.savedAt }

    /** Deletes the stored file and its metadata. */
    fun remove(id: String) {
        fileFor(id).delete()
        prefs.edit().remove(id).apply()
    }

    /** Downloads [download.audioUrl] (https only) and records metadata. Runs on caller's thread. */
    fun save(download: Download) {
        val url = URL(download.audioUrl)
        require(url.protocol == "https") { "Only https downloads are allowed" }
        val target = fileFor(download.id)
        // Writing to a .part sibling keeps a half-finished transfer from sitting at the name
        // localUri checks.
        val tmp = File(dir, "${target.name}.part")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
        }
        try {
            check(conn.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${conn.responseCode}" }
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            check(tmp.length() > 0) { "Empty download" }
            // A failed rename throws, so the catch below deletes the part file and no metadata is
            // recorded.
            check(tmp.renameTo(target)) { "Could not store the file" }
            // Metadata is written only after the file is in place, so has() never sees a key
            // without a finished file.
            prefs.edit().putString(download.id, write(download)).apply()
        } catch (e: Exception) {
            // Every failure, including the checks above, removes the partial file before
            // rethrowing; the connection is still closed in finally.
            tmp.delete()
            throw e
        } finally {
            conn.disconnect()
        }
    }

    /** Removes auto-downloads older than maxAgeMs; manual ones are kept. */
    fun pruneAuto(maxAgeMs: Long) {
        // With a 7-day maxAgeMs, an auto entry saved more than 7 days ago is removed; one saved
        // exactly at the cutoff is kept.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        list().filter { it.auto && it.savedAt < cutoff }.forEach { remove(it.id) }
    }

    /** True when the active network is unmetered. */
    fun isUnmetered(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun write(d: Download): String = JSONObject()
        .put("id", d.id).put("title", d.title).put("subtitle", d.subtitle)
        .put("audioUrl", d.audioUrl).put("imageUrl", d.imageUrl)
        .put("imageSetUrl", d.imageSetUrl).put("href", d.href)
        .put("auto", d.auto).put("savedAt", d.savedAt).toString()

    private fun read(id: String): Download? = runCatching {
        // A missing key leaves read early with null.
        val o = JSONObject(prefs.getString(id, null) ?: return null)
        // A missing "id" throws, and runCatching turns that into null. Other absent fields fall
        // back to an empty string, false or 0, and href falls back to "/".
        Download(o.getString("id"), o.optString("title"), o.optString("subtitle"),
            o.optString("audioUrl"), o.optString("imageUrl"), o.optString("imageSetUrl"),
            o.optString("href", "/"), o.optBoolean("auto"), o.optLong("savedAt"))
    }.getOrNull()

    private companion object { const val TIMEOUT_MS = 30_000 }
}
