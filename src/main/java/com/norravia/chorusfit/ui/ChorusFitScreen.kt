/*
 * Composes the app's single screen: a two-column grid of tracks with a top bar and a bottom player
 * bar, or the playback-mode settings. ChorusFitScreen owns the shared UI state in remembered
 * holders and hands them to action objects that change them. It connects a MediaController to
 * PlaybackService, listens to it, and sends the whole playlist to the player again whenever the
 * controller or the track list changes. Picked audio files become tracks through the view model,
 * and the grid shows them once its flow emits.
 */
package com.norravia.chorusfit.ui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.norravia.chorusfit.ChorusFitApp
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.data.TrackViewModel
import com.norravia.chorusfit.media.resolveDisplayName
import com.norravia.chorusfit.player.PlaybackService
import com.norravia.chorusfit.settings.PlaybackMode
import com.norravia.chorusfit.ui.theme.ChorusFitThemeTokens
import kotlinx.coroutines.launch

/**
 * The app's one screen: it holds the state that every part shares and switches between the library
 * and the settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChorusFitScreen(viewModel: TrackViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // collectAsState here takes no initial value, so allTracks is a StateFlow; the screen starts
    // from its current list and recomposes on each new one.
    val tracks = viewModel.allTracks.collectAsState()
    // Only the destination survives configuration changes and process recreation; the other
    // holders below start empty again.
    val destination = rememberSaveable { mutableStateOf(AppDestination.LIBRARY) }
    val selectedTrack = remember { mutableStateOf<TrackEntity?>(null) }
    // Holds the track being edited, or null while the trim dialog is closed; while it is set,
    // tapping a card does not start playback.
    val showTrimDialog = remember { mutableStateOf<TrackEntity?>(null) }
    val player = remember { mutableStateOf<Player?>(null) }
    // -1 means no current track; the value is a position in tracks, not a track id.
    val currentIndex = remember { mutableIntStateOf(-1) }
    val currentTrackTitle = remember { mutableStateOf<String?>(null) }
    val currentTrackUri = remember { mutableStateOf<Uri?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    // Set when the playing track is deleted, and cleared once handPlaylistToPlayer has applied it.
    val pendingActiveDeletion = remember { mutableStateOf<PendingActiveDeletion?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on context: the controller is built once per context, and the disposer returned at the
    // end releases it when the screen leaves composition or the context changes.
    DisposableEffect(context) {
        // Stays null until the async connection finishes, so disposing earlier has no controller
        // to detach the listener from.
        val connectedController = mutableStateOf<MediaController?>(null)
        val listener = PlayerStateListener(isPlaying, connectedController, tracks, currentIndex, currentTrackTitle, currentTrackUri)
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val controllerFuture = MediaController.Builder(context, token).buildAsync()
        // The callback runs on the main executor, so it may write Compose state and use the
        // controller on the thread it was built on.
        controllerFuture.addListener({
            // A future released before it connected is cancelled and has no controller.
            val controller = runCatching { controllerFuture.get() }.getOrNull() ?: return@addListener
            connectedController.value = controller
            controller.addListener(listener)
            // Seeded here because the listener only hears later changes; a controller that
            // connects while audio plays would otherwise show Play.
            isPlaying.value = controller.isPlaying
            // Set last, so the playlist effect below runs only once the listener is attached.
            player.value = controller
        }, ContextCompat.getMainExecutor(context))
        MediaControllerDisposer(connectedController, listener, controllerFuture)
    }
    // Runs again on connection and on every new list from the database, so adds, trims and
    // deletions reach the player; each run replaces the whole playlist.
    LaunchedEffect(player.value, tracks.value) {
        player.value?.let { handPlaylistToPlayer(it, tracks.value, pendingActiveDeletion) }
    }

    // The picker allows several documents at once; a cancelled picker returns an empty list and
    // adds nothing.
    val addAudioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri ->
            // Document URIs lose their read access with the activity unless it is persisted.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Each picked document becomes a track, stored by its URI string together with the
            // name resolved from the content resolver.
            viewModel.addTrack(uri.toString(), resolveDisplayName(context.contentResolver, uri))
        }
    }

    // Settings replaces the whole scaffold; returning here skips the library, the bottom bar and
    // the trim dialog.
    if (destination.value == AppDestination.SETTINGS) {
        // System back goes back to the library instead of leaving the activity.
        BackHandler { destination.value = AppDestination.LIBRARY }
        SettingsScreen(onBack = { destination.value = AppDestination.LIBRARY })
        return
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Chorus Fit", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                actions = {
                    if (selectedTrack.value != null) {
                        // The delete button appears only while a track is selected by long press.
                        IconButton(
                            onClick = DeleteSelectedTrackAction(
                                viewModel, scope, selectedTrack, tracks, player, pendingActiveDeletion, snackbarHostState,
                            ),
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete")
                        }
                    }
                    IconButton(onClick = { destination.value = AppDestination.SETTINGS }) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                    IconButton(onClick = { addAudioLauncher.launch(arrayOf("audio/*")) }) {
                        // The picker is limited to audio MIME types.
                        Icon(Icons.Default.Add, contentDescription = "Add audio")
                    }
                },
            )
        },
        bottomBar = {
            PlayerBarContent(currentIndex, tracks, player, currentTrackTitle, currentTrackUri, isPlaying, showTrimDialog)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val items = tracks.value
        // With an empty library only a centred message is shown; the bottom bar is still drawn.
        if (items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "No audio. No ChorusFit.",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            val dimensions = ChorusFitThemeTokens.dimensions
            // Built anew on every recomposition with the current list, index and selection, so the
            // cards always receive the latest values.
            val itemContent = TrackItemContent(
                items = items,
                currentIndex = currentIndex.intValue,
                selectedTrackId = selectedTrack.value?.id,
                onTrackClick = SelectTrackForPlaybackAction(
                    selectedTrack, showTrimDialog, player, currentIndex, currentTrackTitle, currentTrackUri,
                ),
                // Pressing the selected track again clears the selection.
                onTrackLongClick = { track -> selectedTrack.value = track.takeIf { it.id != selectedTrack.value?.id } },
                haptics = haptics,
                onEditClick = { track -> showTrimDialog.value = track },
            )
            // Two fixed columns; each card takes one cell.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(dimensions.screenPadding),
                verticalArrangement = Arrangement.spacedBy(dimensions.gridSpacing),
                horizontalArrangement = Arrangement.spacedBy(dimensions.gridSpacing),
            ) {
                // The key lambda returns the track id, so Compose keeps each card's remembered
                // state, such as its parsed URI, with its track when the list shifts.
                items(
                    count = items.size,
                    key = TrackItemKey({ _, track -> track.id }, items),
                    span = TrackItemSpan({ _, _, _ -> GridItemSpan(1) }, items),
                    contentType = TrackItemContentType(items),
                ) { index -> itemContent(this, index) }
            }
        }
    }

    // The dialog's fallback background is chosen from the track's grid position, so it matches the
    // card; if the track is no longer listed, indexOfFirst gives -1, which still maps to a valid
    // background. Confirming trims through the view model and closes the dialog; pauseMainPlayback
    // lets the dialog stop the main player.
    showTrimDialog.value?.let { track ->
        TrimDialog(
            track = track,
            fallbackResId = fallbackBackgroundForIndex(tracks.value.indexOfFirst { it.id == track.id }),
            pauseMainPlayback = { player.value?.pause() },
            onDismiss = { showTrimDialog.value = null },
            onConfirm = { startMs, endMs ->
                viewModel.trimTrack(track, startMs, endMs)
                showTrimDialog.value = null
            },
        )
    }
}

/**
 * Shows one radio row per PlaybackMode and saves a tap through the settings repository. The mode
 * is collected as null at first, so no row shows as selected until the stored value arrives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsScreen(onBack: () -> Unit) {
    // The cast requires ChorusFitApp to be the app's Application class; any other class would
    // throw here.
    val repository = (LocalContext.current.applicationContext as ChorusFitApp).playbackSettingsRepository
    val scope = rememberCoroutineScope()
    val playbackMode by repository.playbackMode.collectAsState(initial = null)
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(ChorusFitThemeTokens.dimensions.screenPadding)) {
            Text("Playback mode", style = MaterialTheme.typography.titleMedium)
            PlaybackMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = mode == playbackMode) {
                            // Launched on this composable's scope, so a save still running is
                            // cancelled if the settings screen leaves composition.
                            scope.launch { updatePlaybackMode(repository, mode) }
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no onClick of its own, the radio button leaves the row's selectable as
                    // the only click target.
                    RadioButton(selected = mode == playbackMode, onClick = null)
                    Text(playbackModeLabel(mode), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new PlaybackMode will not compile until it has a
 * label here.
 */
private fun playbackModeLabel(mode: PlaybackMode): String =
    when (mode) {
        PlaybackMode.PLAY_NEXT -> "Play next"
        PlaybackMode.LOOP_ONCE -> "Loop once"
        PlaybackMode.REPEAT_TRACK -> "Repeat track"
    }
