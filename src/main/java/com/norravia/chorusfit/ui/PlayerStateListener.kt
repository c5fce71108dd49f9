package com.norravia.chorusfit.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.norravia.chorusfit.data.TrackEntity

/**
 * Mirrors player events into Compose state. The controller is read through the shared holder when
 * an event arrives, so the controller connected later is the one used.
 */
class PlayerStateListener(
    private val isPlaying: MutableState<Boolean>,
    private val connectedController: MutableState<MediaController?>,
    private val latestTracks: State<List<TrackEntity>>,
    private val currentIndex: MutableIntState,
    private val currentTrackTitle: MutableState<String?>,
    private val currentTrackUri: MutableState<Uri?>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    /**
     * The reason is ignored. Every transition, whether automatic, a seek or a repeat, resyncs
     * index, title and URI.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        updateCurrentTrack(
            tracks = latestTracks,
            currentIndex = currentIndex,
            currentTrackTitle = currentTrackTitle,
            currentTrackUri = currentTrackUri,
            player = connectedController.value,
        )
    }
}
