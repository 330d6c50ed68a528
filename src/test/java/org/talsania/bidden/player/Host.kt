/*
 * Does the host's part under Robolectric, for the start and the tests: binds PlaybackService as
 * Android would, creates a BridgeActivity that registers BiddenPlayerPlugin as an app does, and acts
 * as the web layer, posting calls to the Bridge's message handler and reading what the Bridge sends
 * back to the WebView. It also serves local files over a loopback https server trusted only here.
 */
package org.talsania.bidden.player

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioTrack
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.MessageHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the Bridge runs in the WebView, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** Robolectric's AudioTrack plays what it is given at once; this one plays it at its rate on the app's clock, as a device does. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playingSince = Long.MAX_VALUE

    @Implementation
    override fun play() {
        super.play()
        playingSince = minOf(playingSince, SystemClock.uptimeMillis())
    }

    @Implementation
    override fun getPlaybackHeadPosition() = minOf(
        super.getPlaybackHeadPosition().toLong(),
        maxOf(0, SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000,
    ).toInt()
}

class Host(served: File) {
    class App : BridgeActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            registerPlugin(BiddenPlayerPlugin::class.java)
            // Robolectric has no WebView provider: no service workers, and the bridge's plain
            // JavaScript interface.
            config = CapConfig.Builder(this).setResolveServiceWorkerRequests(false).setUseLegacyBridge(true).create()
            super.onCreate(savedInstanceState)
        }
    }

    /** Everything the web layer received, in order: "resolve", "reject" or "event", a name, the data. */
    val log = mutableListOf<Triple<String, String, JSONObject>>()
    private val serviceController = Robolectric.buildService(PlaybackService::class.java).create()
    val service: PlaybackService = serviceController.get()
    private val activityController = Robolectric.buildActivity(App::class.java)
    val baseUrl: String
    private val handler: MessageHandler
    private val calls = mutableMapOf<String, String>()
    private val listeners = mutableMapOf<String, String>()
    private val server: HttpsServer

    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val tls = loopbackTls()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val file = File(served, exchange.requestURI.path.substringAfterLast('/'))
                exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
                exchange.responseBody.use { out -> if (file.isFile) file.inputStream().use { it.copyTo(out) } }
            }
            start()
        }
        baseUrl = "https://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
        RecordingWebView.scripts.clear()
        // The device's WebView, new enough for the Bridge to load.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" },
        )
        val activity = activityController.setup().get()
        handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        listOf("status", "position", "ended", "cast").forEach {
            listeners[post("addListener", JSONObject().put("eventName", it))] = it
        }
    }

    /** Posts one call as the web layer does and returns its callback id. */
    fun post(method: String, options: JSONObject): String {
        val id = "${calls.size + listeners.size + 1}"
        calls[id] = method
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "BiddenPlayer")
                .put("methodName", method).put("options", options).toString(),
        )
        return id
    }

    /** Posts one call and runs the app until it is answered; a rejection carries "message". */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(method, options)
        var answer: JSONObject? = null
        runUntil { answer = answers.remove(id); answer != null }
        return answer!!
    }

    fun events(name: String) = log.filter { it.first == "event" && it.second == name }.map { it.third }

    /** Runs the main looper in 10 ms steps of the app's clock until [done], for at most 20 s of real time. */
    fun runUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000L
        while (true) {
            read()
            if (done()) return
            check(System.nanoTime() < end) { "Timed out after ${log.takeLast(5)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
    }

    /** Runs the app for [ms] of its own clock. */
    fun runFor(ms: Long) {
        val until = SystemClock.uptimeMillis() + ms
        runUntil { SystemClock.uptimeMillis() >= until }
    }

    fun close() {
        activityController.pause().stop().destroy()
        serviceController.destroy()
        server.stop(0)
    }

    private val answers = mutableMapOf<String, JSONObject>()

    private fun read() {
        while (RecordingWebView.scripts.isNotEmpty()) {
            val script = RecordingWebView.scripts.removeAt(0)
            val message = JSONObject(script.substringAfter('(').substringBeforeLast(')'))
            val id = message.getString("callbackId")
            val event = listeners[id]
            val success = message.getBoolean("success")
            val data = (if (success) message.optJSONObject("data") else message.optJSONObject("error")) ?: JSONObject()
            if (event != null) {
                log += Triple("event", event, data)
            } else {
                log += Triple(if (success) "resolve" else "reject", calls.getValue(id), data)
                answers[id] = data
            }
        }
    }

    /** A self-signed key for the loopback address, made with the JDK's keytool and trusted by this run alone. */
    private fun loopbackTls(): SSLContext {
        val store = File.createTempFile("loopback", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val exit = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", store.path, "-storepass", PASSWORD, "-alias", "loopback",
            "-keyalg", "RSA", "-dname", "CN=loopback", "-ext", "SAN=ip:${InetAddress.getLoopbackAddress().hostAddress}",
        ).start().waitFor()
        check(exit == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        return SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null,
            )
        }
    }

    private companion object {
        const val PASSWORD = "loopback"
    }
}
