package org.talsania.bidden.player

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlaybackTest {
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host(File("/tmp"))
    }

    @After
    fun stop() = host.close()

    @Test
    fun playThenGetState() {
        host.call("play", JSONObject().put("id", "a").put("audioUrl", "${host.baseUrl}/tone.wav").put("title", "T").put("subtitle", "S"))
        host.runUntil { host.events("status").any { it.getString("status") == "ended" } }
        println(host.log)
        val state = host.call("getState")
        println(state)
    }
}
