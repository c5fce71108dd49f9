/*
 * Wraps the delete-selected-track operation as a no-argument callable. It captures the view model,
 * coroutine scope, shared Compose state holders and snackbar host, so a UI element can trigger
 * deletion without knowing those dependencies.
 */
package com.norravia.chorusfit.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.data.TrackViewModel
import kotlinx.coroutines.CoroutineScope

class DeleteSelectedTrackAction(
    private val viewModel: TrackViewModel,
    private val scope: CoroutineScope,
    private val selectedTrack: MutableState<TrackEntity?>,
    private val tracks: State<List<TrackEntity>>,
    private val player: MutableState<Player?>,
    private val pendingActiveDeletion: MutableState<PendingActiveDeletion?>,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are forwarded, not their current values. deleteSelectedTrack
        // therefore sees the selection, track list and player as they are at click time.
        deleteSelectedTrack(
            viewModel = viewModel,
            scope = scope,
            selectedTrack = selectedTrack,
            tracks = tracks,
            player = player,
            pendingActiveDeletion = pendingActiveDeletion,
            snackbarHostState = snackbarHostState,
        )
    }
}
