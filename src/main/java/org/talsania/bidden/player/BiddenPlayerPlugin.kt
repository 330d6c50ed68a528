/*
 * Bridges a web layer to native audio playback, Cast route discovery and a local download store.
 * Playback commands pass through withController, which runs them on the main thread and builds one
 * MediaController for PlaybackService on first use. It queues commands until that controller
 * connects, then replays them in order. A Player.Listener and a one-second ticker push "status",
 * "position" and "ended" events back, and the ticker runs only while the status is "playing". Cast
 * state is recomputed on every MediaRouter event between handleOnStart and handleOnStop. Download
 * store calls run one at a time on a single background thread.
 */
package org.talsania.bidden.player

import android.content.ComponentName
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.cast.framework.CastContext
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors

// The MediaController connection is created once and reused. Commands arriving
// while the asynchronous connect is in flight are queued and replayed.
@CapacitorPlugin(name = "BiddenPlayer")
class BiddenPlayerPlugin : Plugin() {

    /**
     * Set only on the main thread once the connect future succeeds; null means not yet connected,
     * connect failed, or the plugin was destroyed.
     */
    private var controller: MediaController? = null
    /**
     * A non-null future marks a connect in flight or done, so later calls do not build a second
     * controller; it is reset to null on failure so the next command retries.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Commands waiting for the connection, in arrival order; both withController and the future
     * listener touch it only on the main thread, so it needs no locking.
     */
    private val pending = mutableListOf<Pair<PluginCall, (MediaController) -> Unit>>()
    private val downloads by lazy { DownloadStore(context) }
    // Download store work runs off the main thread.
    private val background = Executors.newSingleThreadExecutor()
    // A null context or selector means Cast is not available.
    private val castContext by lazy { runCatching { CastContext.getSharedInstance(context) }.getOrNull() }
    /**
     * mergedSelector is read only when castContext is non-null, and a throwing lookup also
     * collapses to null.
     */
    private val castSelector: MediaRouteSelector? by lazy { runCatching { castContext?.mergedSelector }.getOrNull() }

    // A single instance is registered and removed, never registered per call.
    private val routerCallback = object : MediaRouter.Callback() {
        // Every route event ignores the route passed in and recomputes the whole Cast state
        // through emitCast.
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = emitCast()
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = emitCast()
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = emitCast()
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = emitCast()
        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = emitCast()
    }

    /**
     * Reposts itself after each run, so it keeps going until removeCallbacks(ticker); startTicker
     * removes any queued run first, so only one chain is live.
     */
    private val ticker = object : Runnable {
        override fun run() {
            emitPosition()
            main.postDelayed(this, POSITION_INTERVAL_MS)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // onEvents batches changes, so one status event is sent per batch even when several of
            // these flags changed together.
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED,
                )
            ) {
                emitStatus(player)
            }
            // Seeks and item changes jump the position, so it is sent at once rather than up to a
            // second later.
            if (events.contains(Player.EVENT_POSITION_DISCONTINUITY)) {
                emitPosition()
            }
        }

        // Sent in addition to the "ended" status that onEvents emits for the same state change.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                notifyListeners("ended", JSObject())
            }
        }

        // Only the "error" status is forwarded; the exception itself is not passed to listeners.
        override fun onPlayerError(error: PlaybackException) {
            notifyListeners("status", JSObject().put("status", "error"))
        }
    }

    private fun withController(call: PluginCall, block: (MediaController) -> Unit) {
        // Posting keeps every controller call and every read of controller, controllerFuture and
        // pending on the main thread.
        main.post {
            controller?.let {
                block(it)
                return@post
            }
            // The block is queued before the in-flight check, so the first caller and any caller
            // arriving during the connect are both replayed.
            pending += call to block
            if (controllerFuture != null) return@post

            val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
            val future = MediaController.Builder(context, token).buildAsync()
            controllerFuture = future
            // The listener runs on the main executor, so replay happens on the main thread in
            // queue order.
            future.addListener({
                // get() throws when the connection fails; runCatching turns that into null.
                val resolved = runCatching { future.get() }.getOrNull()
                if (resolved == null) {
                    // Queued commands are rejected; listeners get an error status.
                    controllerFuture = null
                    pending.forEach { it.first.reject("Could not connect to the player") }
                    pending.clear()
                    notifyListeners("status", JSObject().put("status", "error"))
                    return@addListener
                }
                controller = resolved
                // The listener is attached before replay so events caused by the first queued
                // command are observed.
                resolved.addListener(playerListener)
                pending.forEach { it.second(resolved) }
                pending.clear()
            }, ContextCompat.getMainExecutor(context))
        }
    }

    override fun handleOnStart() {
        // Without Cast support no router callback is registered.
        val selector = castSelector ?: return
        main.post {
            runCatching {
                MediaRouter.getInstance(context)
                    .addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
            }
            // Emits the current state immediately so the web layer has a value even if no route
            // event ever arrives.
            emitCast()
        }
    }

    override fun handleOnStop() {
        castSelector ?: return
        main.post {
            // Removal failures are ignored.
            runCatching { MediaRouter.getInstance(context).removeCallback(routerCallback) }
        }
    }

    override fun handleOnDestroy() {
        // Queued download tasks may still finish, but the executor accepts no new ones.
        background.shutdown()
        main.removeCallbacks(ticker)
        controller?.removeListener(playerListener)
        // releaseFuture releases the controller if it connected, or cancels a connect still in
        // flight.
        controllerFuture?.let(MediaController::releaseFuture)
        controller = null
        controllerFuture = null
    }

    @PluginMethod
    fun play(call: PluginCall) {
        val id = call.getString("id")
        val audioUrl = call.getString("audioUrl")
        if (id.isNullOrBlank() || audioUrl.isNullOrBlank()) {
            call.reject("id and audioUrl are required")
            return
        }
        val title = call.getString("title").orEmpty()
        val subtitle = call.getString("subtitle").orEmpty()
        val imageUrl = call.getString("imageUrl").orEmpty()
        // startAt arrives in seconds: 12.5 becomes 12500 ms, a missing value gives 0, and a
        // negative value clamps to 0.
        val startAtMs = ((call.getDouble("startAt") ?: 0.0) * 1000.0).toLong().coerceAtLeast(0)

        val uri = Uri.parse(audioUrl)
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(subtitle)
            .setAlbumTitle(ALBUM)
            .apply { if (imageUrl.isNotBlank()) setArtworkUri(Uri.parse(imageUrl)) }
            .build()
        // The MIME type is always MPEG audio whatever the URL; the URI is also carried in request
        // metadata alongside the item URI.
        val item = MediaItem.Builder()
            .setMediaId(id)
            .setUri(uri)
            .setMimeType(MimeTypes.AUDIO_MPEG)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(metadata)
            .build()

        withController(call) {
            // playWhenReady is set before prepare so playback begins as soon as enough is
            // buffered.
            it.playWhenReady = true
            it.setMediaItem(item, startAtMs)
            it.prepare()
            // The ticker starts right away; later status events keep it running or stop it.
            startTicker()
            // Resolves once the commands are issued, not when audio actually starts.
            call.resolve()
        }
    }

    @PluginMethod
    fun pause(call: PluginCall) = withController(call) {
        it.pause()
        call.resolve()
    }

    @PluginMethod
    fun resume(call: PluginCall) = withController(call) {
        // After stop the player is idle and must be prepared again; after the end, play alone
        // would not restart, so it seeks to the start first.
        if (it.playbackState == Player.STATE_IDLE) it.prepare()
        if (it.playbackState == Player.STATE_ENDED) it.seekTo(0)
        it.play()
        startTicker()
        call.resolve()
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        // A missing seconds value seeks to the beginning.
        val seconds = call.getDouble("seconds") ?: 0.0
        withController(call) {
            it.seekTo((seconds * 1000.0).toLong().coerceAtLeast(0))
            emitPosition()
            call.resolve()
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) = withController(call) {
        it.stop()
        // With no items left, statusOf reports "idle" and emitPosition stops sending.
        it.clearMediaItems()
        main.removeCallbacks(ticker)
        call.resolve()
    }

    @PluginMethod
    fun getState(call: PluginCall) = withController(call) {
        val item = it.currentMediaItem
        // Like every playback command, this connects the controller first if it is not yet
        // connected.
        val result = JSObject().put("status", statusOf(it))
        if (item != null) {
            result.put("id", item.mediaId)
                .put("title", item.mediaMetadata.title?.toString().orEmpty())
                .put("subtitle", item.mediaMetadata.artist?.toString().orEmpty())
                .put("imageUrl", item.mediaMetadata.artworkUri?.toString().orEmpty())
                .put("position", it.currentPosition / 1000.0)
                .put("duration", it.duration.coerceAtLeast(0) / 1000.0)
            // Restart the ticker if playback is already running.
            if (it.isPlaying) startTicker()
        }
        // With no current item, only the status is returned.
        call.resolve(result)
    }

    @PluginMethod
    fun showCastPicker(call: PluginCall) {
        val selector = castSelector
        if (selector == null) {
            call.reject("Cast is not available on this device")
            return
        }
        // The chooser dialog must be created and shown on the UI thread.
        activity.runOnUiThread {
            runCatching {
                MediaRouteChooserDialog(activity).apply {
                    routeSelector = selector
                }.show()
            }.fold({ call.resolve() }) {
                // A throwable that is not an Exception is passed as a null cause.
                call.reject("Could not open the cast picker", it as? Exception)
            }
        }
    }

    @PluginMethod
    fun stopCast(call: PluginCall) {
        // endCurrentSession(true) also stops the receiver app.
        activity.runOnUiThread {
            // With no Cast context or no session this does nothing, but the Cast state is still
            // re-emitted and the call resolves.
            runCatching { castContext?.sessionManager?.endCurrentSession(true) }
            emitCast()
            call.resolve()
        }
    }

    private fun emitCast() {
        val selector = castSelector ?: return
        main.post {
            // Ignoring the default route keeps the device's own output from counting as a Cast
            // target.
            val available = runCatching {
                MediaRouter.getInstance(context).isRouteAvailable(
                    selector,
                    MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE,
                )
            }.getOrDefault(false)
            // Reading the session can throw; that is treated as no session.
            val session = runCatching { castContext?.sessionManager?.currentCastSession }.getOrNull()
            val active = session?.isConnected == true
            notifyListeners(
                "cast",
                JSObject()
                    // An active session counts as available.
                    .put("available", available || active)
                    .put("active", active)
                    .put("deviceName", if (active) session?.castDevice?.friendlyName else null),
                true, // retain the last event for listeners that attach later
            )
        }
    }

    @PluginMethod
    fun download(call: PluginCall) {
        val id = call.getString("id")
        val audioUrl = call.getString("audioUrl")
        if (id.isNullOrBlank() || audioUrl.isNullOrBlank()) {
            call.reject("id and audioUrl are required")
            return
        }
        // A missing auto flag means a user-requested download.
        val auto = call.getBoolean("auto") ?: false
        val item = Download(
            id = id,
            title = call.getString("title").orEmpty(),
            subtitle = call.getString("subtitle").orEmpty(),
            audioUrl = audioUrl,
            imageUrl = call.getString("imageUrl").orEmpty(),
            imageSetUrl = call.getString("imageSetUrl").orEmpty(),
            href = call.getString("href") ?: "/",
            auto = auto,
            savedAt = System.currentTimeMillis(),
        )
        // The single-thread executor runs download tasks one after another, so the has/save pair
        // for one call never interleaves with another call's.
        background.execute {
            try {
                // Expired auto-downloads are pruned before each new auto-download is checked.
                if (auto) downloads.pruneAuto(AUTO_KEEP_MS)
                // Saved ids are not saved again; auto-downloads are skipped on
                // metered connections and then report "not saved".
                if (!downloads.has(id) && (!auto || downloads.isUnmetered())) {
                    downloads.save(item)
                }
                // Reports the store's state after the attempt, so an id that was already saved
                // returns true.
                call.resolve(JSObject().put("saved", downloads.has(id)))
            } catch (error: Exception) {
                call.reject("Download failed", error)
            }
        }
    }

    @PluginMethod
    fun removeDownload(call: PluginCall) {
        val id = call.getString("id")
        if (id.isNullOrBlank()) {
            call.reject("id is required")
            return
        }
        background.execute {
            downloads.remove(id)
            call.resolve()
        }
    }

    @PluginMethod
    fun listDownloads(call: PluginCall) {
        background.execute {
            val items = JSArray()
            val ids = JSArray()
            // ids repeats each item's id so the caller can check membership without scanning
            // items.
            downloads.list().forEach { download ->
                ids.put(download.id)
                items.put(
                    JSObject()
                        .put("id", download.id)
                        .put("title", download.title)
                        .put("subtitle", download.subtitle)
                        .put("audioUrl", download.audioUrl)
                        .put("imageUrl", download.imageUrl)
                        .put("imageSetUrl", download.imageSetUrl)
                        .put("href", download.href),
                )
            }
            call.resolve(JSObject().put("ids", ids).put("items", items))
        }
    }

    private fun startTicker() {
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    /**
     * Branch order decides ties: ended wins first, then playing; buffering counts as "loading"
     * only with playWhenReady, so buffering while paused falls through to "idle" or "paused".
     */
    private fun statusOf(player: Player): String = when {
        player.playbackState == Player.STATE_ENDED -> "ended"
        player.isPlaying -> "playing"
        player.playbackState == Player.STATE_BUFFERING && player.playWhenReady -> "loading"
        player.mediaItemCount == 0 -> "idle"
        else -> "paused"
    }

    private fun emitStatus(player: Player) {
        val status = statusOf(player)
        // "loading" leaves the ticker as it was, so a running ticker keeps running through a
        // buffering pause.
        when (status) {
            "playing" -> startTicker()
            "loading" -> Unit
            else -> main.removeCallbacks(ticker)
        }
        notifyListeners("status", JSObject().put("status", status))
        // Every status event is followed by a fresh position.
        emitPosition()
    }

    private fun emitPosition() {
        // Sends nothing before the controller connects or while there is no media item.
        val player = controller ?: return
        if (player.mediaItemCount == 0) return
        notifyListeners(
            "position",
            JSObject()
                .put("position", player.currentPosition / 1000.0)
                .put("duration", player.duration.coerceAtLeast(0) / 1000.0),
        )
    }

    private companion object {
        /**
         * Used as the album title on every item that play builds.
         */
        const val ALBUM = "Bidden Onderweg"
        /**
         * Period between ticker position events.
         */
        const val POSITION_INTERVAL_MS = 1_000L

        // Auto-downloads older than four days are pruned.
        const val AUTO_KEEP_MS = 4L * 24 * 60 * 60 * 1000
    }
}
