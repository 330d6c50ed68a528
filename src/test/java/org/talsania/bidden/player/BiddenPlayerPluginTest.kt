/*
 * Runs BiddenPlayerPlugin end to end under Robolectric through Host, which binds PlaybackService,
 * posts calls as the web layer does and serves files from a temporary folder over loopback https.
 * Each test writes a 30 s and a 1 s WAV tone into that folder, gets a fresh Host, and closes it
 * and deletes the folder afterwards. Tests read answers from call, events from Host's log, and
 * check the service's session player, the app's files folder and the "bidden_downloads"
 * preferences directly.
 */
package org.talsania.bidden.player

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.common.Player
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, PacedAudioTrack::class])
class BiddenPlayerPluginTest {
    private lateinit var host: Host
    /**
     * JUnit creates a new instance for each test, so each test gets its own folder.
     */
    private val served = Files.createTempDirectory("served").toFile()

    @Before
    fun start() {
        tone(File(served, "tone.mp3"), seconds = 30)
        tone(File(served, "short.mp3"), seconds = 1)
        host = Host(served)
    }

    @After
    fun stop() {
        host.close()
        served.deleteRecursively()
    }

    private fun play(file: String = "tone.mp3") = host.call(
        "play",
        JSONObject().put("id", "a").put("audioUrl", "${host.baseUrl}/$file").put("title", "T")
            .put("subtitle", "S").put("imageUrl", "https://example.org/a.png"),
    )

    /** Sends a call and waits for [status] among the status events that follow it. */
    private fun callUntil(method: String, status: String) {
        // Counting the status events seen before the call keeps an earlier event with the same
        // status, such as the first "playing" before a pause, from ending the wait for "playing"
        // after resume.
        val seen = host.events("status").size
        host.call(method)
        host.runUntil { host.events("status").drop(seen).any { it.getString("status") == status } }
    }

    /**
     * This matches any status since the Host started, so it only waits for the first time a status
     * appears.
     */
    private fun untilStatus(status: String) = host.runUntil { host.events("status").any { it.getString("status") == status } }

    private fun download(id: String, url: String = "${host.baseUrl}/tone.mp3", auto: Boolean = false) =
        host.call("download", JSONObject().put("id", id).put("audioUrl", url).put("title", "T $id").put("auto", auto))

    private fun network(unmetered: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // New capabilities start empty, so without NOT_METERED the active network counts as
        // metered.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun ids() = host.call("listDownloads").getJSONArray("ids").let { a -> List(a.length()) { a.getString(it) } }

    @Test
    fun playSendsStatusAndPositionAndGetStateDescribesTheItem() {
        play()
        untilStatus("playing")
        // Position only passes 0 once PacedAudioTrack has played samples on the app's clock, which
        // runUntil advances.
        host.runUntil { host.events("position").any { it.getDouble("position") > 0 } }
        val state = host.call("getState")
        assertEquals("playing", state.getString("status"))
        assertEquals("a", state.getString("id"))
        assertEquals("T", state.getString("title"))
        assertEquals("S", state.getString("subtitle"))
        assertEquals("https://example.org/a.png", state.getString("imageUrl"))
        assertTrue(state.getDouble("position") > 0)
        // The 30 s tone gives a duration of 30.0, within 0.01.
        assertEquals(30.0, state.getDouble("duration"), 0.01)
        val item = host.service.sessions.first().player.currentMediaItem!!
        assertEquals("Bidden Onderweg", item.mediaMetadata.albumTitle)
        assertEquals("audio/mpeg", item.localConfiguration!!.mimeType)
    }

    @Test
    fun playWithoutIdOrServiceRejects() {
        val answer = host.call("play", JSONObject().put("audioUrl", "${host.baseUrl}/tone.mp3"))
        assertEquals("id and audioUrl are required", answer.getString("message"))
        // The rejection comes before any status event is sent.
        assertTrue(host.log.none { it.second == "status" })
        val app = RuntimeEnvironment.getApplication()
        // Once the service is declared unbindable, the same valid play call fails to connect
        // instead.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
        assertEquals("Could not connect to the player", play().getString("message"))
    }

    @Test
    fun pauseAndResume() {
        play()
        untilStatus("playing")
        callUntil("pause", "paused")
        assertFalse(host.service.sessions.first().player.playWhenReady)
        callUntil("resume", "playing")
        host.call("stop")
        host.call("resume")
        assertNotEquals(Player.STATE_IDLE, host.service.sessions.first().player.playbackState)
    }

    @Test
    fun seekMovesThePosition() {
        play()
        untilStatus("playing")
        callUntil("pause", "paused")
        // Pausing before the seek keeps the position at 2 s for both checks below.
        host.call("seek", JSONObject().put("seconds", 2))
        assertEquals(2.0, host.call("getState").getDouble("position"), 0.01)
        assertEquals(2.0, host.events("position").last().getDouble("position"), 0.01)
    }

    @Test
    fun stopLeavesOnlyTheIdleStatus() {
        play()
        untilStatus("playing")
        host.call("stop")
        // After stop, the state holds nothing but the status.
        assertEquals("""{"status":"idle"}""", host.call("getState").toString())
        assertEquals(0, host.service.sessions.first().player.mediaItemCount)
    }

    @Test
    fun playingToTheEndSendsEnded() {
        // The 1 s tone ends quickly, and its last status event is "ended".
        play("short.mp3")
        host.runUntil { host.events("ended").isNotEmpty() }
        assertEquals("ended", host.events("status").last().getString("status"))
    }

    @Test
    fun castIsNotAvailableWithoutPlayServices() {
        // Robolectric has no Play Services, so only showCastPicker rejects, while stopCast still
        // resolves without a message.
        assertEquals("Cast is not available on this device", host.call("showCastPicker").getString("message"))
        assertFalse(host.call("stopCast").has("message"))
    }

    @Test
    fun downloadSavesAManualItem() {
        // The id "a/1" is stored as "a1.mp3", and its length matches the served tone.
        assertTrue(download("a/1").getBoolean("saved"))
        val file = File(RuntimeEnvironment.getApplication().filesDir, "downloads/a1.mp3")
        assertEquals(File(served, "tone.mp3").length(), file.length())
        assertEquals(listOf("a/1"), ids())
    }

    @Test
    fun downloadOverHttpFails() {
        // This is the same loopback address and port with http in place of https, against a server
        // that speaks only TLS.
        assertEquals("Download failed", download("a", url = "http://${host.baseUrl.substringAfter("://")}/tone.mp3").getString("message"))
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun autoDownloadOnAMeteredNetworkIsNotSaved() {
        network(unmetered = false)
        // On a metered network, an auto download resolves with saved false rather than rejecting.
        assertFalse(download("a", auto = true).getBoolean("saved"))
    }

    @Test
    fun oldAutoDownloadsArePrunedAndManualOnesKept() {
        network(unmetered = true)
        download("old", auto = true)
        download("manual")
        // Saved five days ago.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bidden_downloads", Context.MODE_PRIVATE)
        val old = JSONObject(prefs.getString("old", null)!!)
        // This moves the saved time of "old" five days back; commit writes it synchronously before
        // the next download.
        prefs.edit().putString("old", old.put("savedAt", old.getLong("savedAt") - Duration.ofDays(5).toMillis()).toString()).commit()
        // Saving "new" prunes the aged auto item "old" but keeps "manual", which leaves the
        // newest-first list "new", "manual".
        assertTrue(download("new", auto = true).getBoolean("saved"))
        assertEquals(listOf("new", "manual"), ids())
    }

    @Test
    fun removeDownloadRemovesItAndNeedsAnId() {
        download("a")
        host.call("removeDownload", JSONObject().put("id", "a"))
        assertEquals(emptyList<String>(), ids())
        assertEquals("id is required", host.call("removeDownload").getString("message"))
    }

    @Test
    fun listDownloadsPutsTheNewestFirst() {
        download("a")
        // The 5 ms pause makes the save time of "b" later than that of "a", so "b" is listed
        // first.
        Thread.sleep(5)
        download("b")
        val list = host.call("listDownloads")
        assertEquals(listOf("b", "a"), ids())
        assertEquals("T b", list.getJSONArray("items").getJSONObject(0).getString("title"))
        assertEquals("T a", list.getJSONArray("items").getJSONObject(1).getString("title"))
    }

    private companion object {
        /** A 440 Hz tone as 8 kHz mono 16-bit PCM in a WAV file. */
        fun tone(file: File, seconds: Int) {
            // At 8,000 samples a second, 30 s gives 240,000 samples, which is 480,000 data bytes
            // after the 44-byte header.
            val samples = 8_000 * seconds
            val data = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is 36 plus the data bytes, followed by a 16-byte fmt chunk with PCM
            // format 1, one channel, 8,000 Hz, 16,000 bytes a second, 2-byte frames and 16 bits.
            data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            // An amplitude of 8,000 keeps each sample well inside the 16-bit range.
            repeat(samples) { data.putShort((8_000 * Math.sin(it * 2 * Math.PI * 440 / 8_000)).toInt().toShort()) }
            file.writeBytes(data.array())
        }
    }
}
