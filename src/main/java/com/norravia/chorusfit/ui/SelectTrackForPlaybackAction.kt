/*
 * Wraps playback selection as a callable that takes a list index and a track. It captures the
 * selection, trim-dialog, player and now-playing holders, so a track list can start playback by
 * passing only the tapped item.
 */
package com.norravia.chorusfit.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.norravia.chorusfit.data.TrackEntity

class SelectTrackForPlaybackAction(
    private val selectedTrack: MutableState<TrackEntity?>,
    private val showTrimDialog: MutableState<TrackEntity?>,
    private val player: MutableState<Player?>,
    private val currentIndex: MutableIntState,
    private val currentTrackTitle: MutableState<String?>,
    private val currentTrackUri: MutableState<Uri?>,
) : (Int, TrackEntity) -> Unit {
    override fun invoke(index: Int, track: TrackEntity) {
        // The holders are forwarded rather than their values, so selectTrackForPlayback can read
        // and update the shared state directly.
        selectTrackForPlayback(
            selectedTrack = selectedTrack,
            showTrimDialog = showTrimDialog,
            player = player,
            currentIndex = currentIndex,
            currentTrackTitle = currentTrackTitle,
            currentTrackUri = currentTrackUri,
            index = index,
            track = track,
        )
    }
}
