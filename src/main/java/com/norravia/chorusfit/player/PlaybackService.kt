/*
 * Runs an ExoPlayer inside a MediaSessionService and exposes it through a MediaSession. Its repeat
 * mode comes from PlaybackRepeatPolicy, driven by the current playbackMode. A settings flow
 * collected on the main thread updates that field, and the transition listener reads it again
 * after each item change, so LOOP_ONCE can change its repeat mode after one repeat. onDestroy
 * cancels the collection before it releases the player and the session.
 */
package com.norravia.chorusfit.player

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.norravia.chorusfit.ChorusFitApp
import com.norravia.chorusfit.settings.PlaybackMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    /**
     * Main.immediate keeps the flow updates on the thread that the listener and the player calls
     * also use, so playbackMode needs no locking.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts as PLAY_NEXT until the settings flow emits its first value.
     */
    private var playbackMode = PlaybackMode.PLAY_NEXT
    private val repeatPolicy = PlaybackRepeatPolicy()

    override fun onCreate() {
        super.onCreate()

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // Buffer durations in ms: min buffer, max buffer, for playback, after rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                10_000,
                50_000,
                200,
                400
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Preloads about 10 s of upcoming items (10,000,000 µs).
        player.setPreloadConfiguration(ExoPlayer.PreloadConfiguration(TARGET_PRELOAD_DURATION_US))
        player.pauseAtEndOfMediaItems = false
        player.repeatMode = repeatPolicy.repeatModeFor(playbackMode)
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Reapplied after every transition, so a LOOP_ONCE track switches from ONE to ALL
                // after its single repeat, and the next item reverts to ONE.
                player.repeatMode = repeatPolicy.repeatModeAfterTransition(playbackMode, reason)
            }
        })

        mediaSession = MediaSession.Builder(this, player).build()

        val settings = (application as ChorusFitApp).playbackSettingsRepository
        serviceScope.launch {
            // distinctUntilChanged skips repeated values, so re-emitting the same mode does not
            // reset a LOOP_ONCE track that has already switched to ALL.
            settings.playbackMode.distinctUntilChanged().collect { mode ->
                playbackMode = mode
                player.repeatMode = repeatPolicy.repeatModeFor(mode)
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onDestroy() {
        // The collector is cancelled first so that it cannot write repeatMode to a released
        // player.
        serviceScope.cancel()
        mediaSession?.run {
            // The player is released before the session that wraps it, and the field is cleared
            // afterwards so onGetSession returns null.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    companion object {
        private const val TARGET_PRELOAD_DURATION_US = 10L * 1_000_000L
    }
}
