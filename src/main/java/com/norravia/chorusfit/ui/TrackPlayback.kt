/*
 * Holds the screen's playback actions and the mapping from tracks to the media3 playlist. Each
 * track becomes one MediaItem whose media id is the track id, which is how the current item is
 * traced back to a track and how deletion finds the playing one. The screen's state holders are
 * passed in and written directly.
 */
package com.norravia.chorusfit.ui

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.data.TrackViewModel
import com.norravia.chorusfit.media.parseTrackUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plays the tapped track from its segment start, unless the trim dialog is open.
 */
fun selectTrackForPlayback(
    selectedTrack: MutableState<TrackEntity?>,
    showTrimDialog: MutableState<TrackEntity?>,
    player: MutableState<Player?>,
    currentIndex: MutableIntState,
    currentTrackTitle: MutableState<String?>,
    currentTrackUri: MutableState<Uri?>,
    index: Int,
    track: TrackEntity,
) {
    // An open trim dialog blocks playback changes, so a tap behind it does nothing.
    if (showTrimDialog.value != null) return
    // Playing a track also ends any long-press selection.
    selectedTrack.value = null
    // The grid index is used as the player's item index, which works because handPlaylistToPlayer
    // hands over the tracks in the same order; with no connected player, only the shown index,
    // title and URI change.
    player.value?.run {
        // Position 0 of a clipped item is the segment's start.
        seekTo(index, 0L)
        // prepare moves a stopped or failed player out of idle, so play can start.
        prepare()
        play()
    }
    currentIndex.intValue = index
    currentTrackTitle.value = track.title
    currentTrackUri.value = parseTrackUri(track.uri)
}

/**
 * Points index, title and URI at the player's current item, found by its media id (the track id).
 */
fun updateCurrentTrack(
    tracks: State<List<TrackEntity>>,
    currentIndex: MutableIntState,
    currentTrackTitle: MutableState<String?>,
    currentTrackUri: MutableState<Uri?>,
    player: Player?,
) {
    // With no player or no current item, mediaId is null and no id matches, giving index -1 and a
    // null title and URI.
    val mediaId = player?.currentMediaItem?.mediaId
    val index = tracks.value.indexOfFirst { it.id.toString() == mediaId }
    val track = tracks.value.getOrNull(index)
    currentIndex.intValue = index
    currentTrackTitle.value = track?.title
    currentTrackUri.value = track?.let { parseTrackUri(it.uri) }
}

/**
 * Deletes the selected track and offers Undo, which restores it as it was. Deleting the playing
 * track leaves a PendingActiveDeletion, so playback moves on to the next track, else the previous.
 */
fun deleteSelectedTrack(
    viewModel: TrackViewModel,
    scope: CoroutineScope,
    selectedTrack: MutableState<TrackEntity?>,
    tracks: State<List<TrackEntity>>,
    player: MutableState<Player?>,
    pendingActiveDeletion: MutableState<PendingActiveDeletion?>,
    snackbarHostState: SnackbarHostState,
) {
    val track = selectedTrack.value ?: return
    selectedTrack.value = null
    val controller = player.value
    // Only the track whose id equals the player's current media id counts as playing; deleting any
    // other track leaves playback alone.
    if (controller?.currentMediaItem?.mediaId == track.id.toString()) {
        val index = tracks.value.indexOfFirst { it.id == track.id }
        // The next track is preferred, the previous one when the deleted track was last; e.g.
        // deleting index 2 of 5 picks index 3, deleting index 4 of 5 picks index 3, and deleting
        // the only track gives null.
        val preferred = tracks.value.getOrNull(index + 1) ?: tracks.value.getOrNull(index - 1)
        pendingActiveDeletion.value = PendingActiveDeletion(track.id, preferred?.id, controller.isPlaying)
    }
    // The delete is issued before the snackbar, so the grid and the playlist update at once.
    viewModel.deleteTrack(track)
    scope.launch {
        // showSnackbar suspends until the snackbar is dismissed or its action is pressed; a
        // timeout or a swipe leaves the track deleted.
        val result = snackbarHostState.showSnackbar(message = "Deleted ${track.title}", actionLabel = "Undo")
        if (result == SnackbarResult.ActionPerformed) {
            viewModel.restoreTrack(track)
        }
    }
}

/**
 * One playlist item per track, clipped to its segment.
 */
internal fun trackMediaItem(track: TrackEntity): MediaItem =
    MediaItem.Builder()
        .setUri(parseTrackUri(track.uri))
        .setMediaId(track.id.toString())
        .setMediaMetadata(MediaMetadata.Builder().setTitle(track.title).build())
        .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(track.trimStartMs)
                .setEndPositionMs(if (track.trimEndMs == -1L) C.TIME_END_OF_SOURCE else track.trimEndMs)
                .build()
        )
        .build()

/**
 * Hands the track list to the player. It starts at the current track and position where that
 * track is still listed; after the playing track was deleted, at the start of the preferred track,
 * playing only if the deleted one was.
 */
internal fun handPlaylistToPlayer(
    player: Player,
    tracks: List<TrackEntity>,
    pendingActiveDeletion: MutableState<PendingActiveDeletion?>,
) {
    // A pending deletion applies only once the deleted id is gone from the list, so a run that
    // still sees the old list keeps it for the next run.
    val pending = pendingActiveDeletion.value?.takeIf { deletion -> tracks.none { it.id == deletion.deletedTrackId } }
    // A media id that is not a number gives null, which matches no track.
    val currentId = if (pending != null) pending.preferredTrackId else player.currentMediaItem?.mediaId?.toLongOrNull()
    val currentIndex = tracks.indexOfFirst { it.id == currentId }
    // E.g. after a deletion with the preferred track at index 3, playback starts at 3 and 0 ms; a
    // surviving current track at index 1 keeps its position; an unknown current id starts at the
    // first track.
    val selection = when {
        currentIndex < 0 -> PlaylistSelection(0, 0L)
        pending != null -> PlaylistSelection(currentIndex, 0L)
        else -> PlaylistSelection(currentIndex, player.currentPosition)
    }
    player.setMediaItems(tracks.map(::trackMediaItem), selection.index, selection.positionMs)
    player.prepare()
    if (pending != null) {
        // Resumes only if the deleted track was playing and the preferred track was found;
        // otherwise the player stays paused at the new start.
        player.playWhenReady = pending.shouldResume && currentIndex >= 0
        // Cleared once used, so later list changes keep the player's own position.
        pendingActiveDeletion.value = null
    }
}
