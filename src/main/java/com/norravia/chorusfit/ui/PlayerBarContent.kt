/*
 * Renders the bottom player bar from shared Compose state. It reads the current player, title, URI
 * and playing flag, and picks a fallback cover from the current index. It also builds play/pause,
 * previous and next handlers that act on the player holder. The handlers are remembered once but
 * read the holders on each tap, so they always use the current player and trim-dialog state.
 */
package com.norravia.chorusfit.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import com.norravia.chorusfit.data.TrackEntity

@Composable
fun PlayerBarContent(
    currentIndex: MutableIntState,
    tracks: State<List<TrackEntity>>,
    playerState: MutableState<Player?>,
    currentTrackTitle: MutableState<String?>,
    currentTrackUri: MutableState<Uri?>,
    isPlaying: MutableState<Boolean>,
    showTrimDialog: MutableState<TrackEntity?>,
) {
    // Draws nothing when no track is current (an index below zero) or the track list is empty.
    if (currentIndex.intValue < 0 || tracks.value.isEmpty()) return
    val player = playerState.value
    val title = currentTrackTitle.value
    val uri = currentTrackUri.value
    val coverFallback = fallbackBackgroundForIndex(currentIndex.intValue)
    val playing = isPlaying.value
    // The controls do nothing while the trim dialog is open.
    val onPlayPause = remember {
        {
            if (showTrimDialog.value == null) {
                playerState.value?.let { if (it.isPlaying) it.pause() else it.play() }
            }
            Unit
        }
    }
    val onPrevious = remember {
        {
            if (showTrimDialog.value == null) {
                playerState.value?.seekToPreviousMediaItem()
                // Previous and next also set playWhenReady, so a paused player starts playing the
                // new item.
                playerState.value?.playWhenReady = true
            }
            Unit
        }
    }
    val onNext = remember {
        {
            if (showTrimDialog.value == null) {
                playerState.value?.seekToNextMediaItem()
                playerState.value?.playWhenReady = true
            }
            Unit
        }
    }

    ConnectedBottomPlayerBar(
        player = player,
        currentTrackTitle = title,
        currentTrackUri = uri,
        fallbackBackgroundResId = coverFallback,
        isPlaying = playing,
        onPlayPause = onPlayPause,
        onPrevious = onPrevious,
        onNext = onNext,
    )
}
