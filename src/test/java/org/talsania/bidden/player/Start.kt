/*
 * The start: runs a calls file through BiddenPlayerPlugin as Capacitor hosts it, one call a line
 * ("method {json options}"), and prints each answer and every event in order. Files in the calls
 * file's folder are served on a loopback https server; PORT in a line stands for its port.
 */
package org.talsania.bidden.player

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, PacedAudioTrack::class])
class Start {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls")).absoluteFile
        val host = Host(calls.parentFile)
        val port = host.baseUrl.substringAfterLast(':')
        var printed = 0
        calls.readLines().filter { it.isNotBlank() }.forEach { line ->
            host.call(line.substringBefore(' '), JSONObject(line.substringAfter(' ', "{}").replace("PORT", port)))
            // Lets what the call started, such as playback, get past loading and report for 0.3 s of the app's time.
            host.runUntil { host.events("status").lastOrNull()?.getString("status") != "loading" }
            host.runFor(300)
            host.log.drop(printed).forEach { (kind, name, data) -> println("$kind $name $data") }
            printed = host.log.size
        }
        host.close()
    }
}
