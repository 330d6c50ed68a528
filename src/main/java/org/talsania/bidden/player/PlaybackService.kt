/*
 * Hosts the player that BiddenPlayerPlugin's MediaController drives. Where Cast is available the
 * session's player is a CastPlayer that moves playback between the local ExoPlayer and a Cast
 * device; otherwise it is the ExoPlayer alone.
 */
package org.talsania.bidden.player

import androidx.annotation.OptIn
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.RemoteCastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.android.gms.cast.framework.CastContext

@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        // The player takes audio focus itself, so other apps pause or duck while it plays.
        val exo = ExoPlayer.Builder(this).setAudioAttributes(attributes, true).build()
        // As in the plugin, a missing or failing Cast context means Cast is not available.
        val castContext = runCatching { CastContext.getSharedInstance(this) }.getOrNull()
        val player: Player = if (castContext == null) exo else CastPlayer.Builder(this)
            .setLocalPlayer(exo)
            .setRemotePlayer(RemoteCastPlayer.Builder(this).setMediaItemConverter(CastItemConverter()).build())
            .build()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
