/*
 * Renders Compose previews of the library screen in empty, populated, player-open and wide
 * layouts, plus a single track card and the trim dialog, all from one fixed list of four sample
 * tracks. Most of the screen previews go through ChorusFitPreviewScreen, whose showPlayer flag
 * both adds the bottom player bar and decides whether a card is marked current. The empty preview
 * builds its own scaffold instead of passing an empty list to that helper. Every callback is a
 * no-op lambda, so no interaction in these previews changes anything.
 */
package com.norravia.chorusfit.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norravia.chorusfit.R
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.ui.theme.ChorusFitTheme

/**
 * The previews pick tracks by position, so index 1 must stay the trimmed entry. Its 45_000 to
 * 180_000 ms trim gives a 135 second segment. The other three entries set no trim values and take
 * whatever TrackEntity defaults to.
 */
private val previewTracks = listOf(
    TrackEntity(id = 1, uri = "preview://warm-up", title = "Warm-up Flow"),
    TrackEntity(
        id = 2,
        uri = "preview://heavy-set",
        title = "Heavy Set",
        trimStartMs = 45_000,
        trimEndMs = 180_000
    ),
    TrackEntity(id = 3, uri = "preview://final-push", title = "Final Push"),
    TrackEntity(id = 4, uri = "preview://cool-down", title = "Cool Down")
)

/**
 * The opt-in is needed because CenterAlignedTopAppBar is an experimental Material 3 API. The same
 * opt-in is repeated on ChorusFitPreviewScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview(name = "Phone - Empty", showBackground = true)
@Composable
private fun EmptyLibraryPreview() {
    ChorusFitTheme {
        // This top bar has only the title and no actions, unlike the shared preview screen.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(title = { Text("Chorus Fit") })
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                // The Box applies the scaffold insets first and then 24 dp, so the centered
                // message never sits under the top bar.
                Text(
                    text = "No audio. No ChorusFit.",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Preview(name = "Phone - Populated", showBackground = true)
@Composable
private fun PopulatedLibraryPreview() {
    // With showPlayer false, the bottom bar slot is left empty.
    ChorusFitPreviewScreen(showPlayer = false)
}

@Preview(name = "Phone - Player Bar Open", showBackground = true)
@Composable
private fun PlayingPreview() {
    ChorusFitPreviewScreen(showPlayer = true)
}

/**
 * This uses the same content as PlayingPreview at 840 dp wide. The grid stays at two fixed
 * columns, so each card grows instead of more columns appearing: (840 - 16 - 16 - 16) / 2 = 396 dp
 * per card, counting two content paddings and one gap.
 */
@Preview(name = "Fold/Landscape - Grid Player", showBackground = true, widthDp = 840, heightDp = 520)
@Composable
private fun LandscapePreview() {
    ChorusFitPreviewScreen(showPlayer = true)
}

/**
 * The card is sized at 180x220 dp to match one grid cell. It shows the trimmed track as the
 * current one.
 */
@Preview(name = "Track Card", showBackground = true, widthDp = 180, heightDp = 220)
@Composable
private fun TrackCardPreview() {
    ChorusFitTheme {
        // Setting isCurrent to true while isSelected is false shows the current-track look on its
        // own, without any selection state.
        TrackCard(
            track = previewTracks[1],
            index = 2,
            isCurrent = true,
            isSelected = false,
            onClick = {},
            onLongClick = {},
            onEditClick = {}
        )
    }
}

@Preview(name = "Playback Segment", showBackground = true, widthDp = 420)
@Composable
private fun PlaybackSegmentPreview() {
    // Taking the fallback drawable from R.drawable.track_bg_2 keeps this preview in step with the
    // player bar background used in ChorusFitPreviewScreen.
    ChorusFitTheme {
        // In a preview the dialog takes a 240_000 ms duration, so the 45_000–180_000 segment
        // spans about 19% to 75% of the track. All callbacks are no-ops, so the controls do
        // nothing in the preview.
        TrimDialog(
            track = previewTracks[1],
            fallbackResId = R.drawable.track_bg_2,
            pauseMainPlayback = {},
            onDismiss = {},
            onConfirm = { _: Long, _: Long -> }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChorusFitPreviewScreen(showPlayer: Boolean) {
    // The trimmed sample is the active track. A card shows as current only when showPlayer is true
    // and its id matches, so the populated preview shows no card current.
    val activeTrack = previewTracks[1]
    ChorusFitTheme {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            "Chorus Fit",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    actions = {
                        TextButton(onClick = {}) {
                            // The actions appear in order as a text button, then Settings, then
                            // Add. The two icons carry contentDescription text for accessibility.
                            Text("Messages")
                        }
                        IconButton(onClick = {}) {
                            Icon(Icons.Default.Settings, contentDescription = "Settings")
                        }
                        IconButton(onClick = {}) {
                            Icon(Icons.Default.Add, contentDescription = "Add audio")
                        }
                    }
                )
            },
            bottomBar = {
                if (showPlayer) {
                    // The bar shows a fixed 92_000 of 240_000 ms, which is about 38% through and
                    // in the playing state. The artwork Uri comes straight from the active track's
                    // uri string.
                    BottomPlayerBar(
                        title = activeTrack.title,
                        artwork = Uri.parse(activeTrack.uri),
                        backgroundDrawable = R.drawable.track_bg_2,
                        isPlaying = true,
                        currentPositionMs = 92_000,
                        durationMs = 240_000,
                        onSeek = {},
                        onPlayPause = {},
                        onPrevious = {},
                        onNext = {}
                    )
                }
            }
        ) { padding ->
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // itemsIndexed passes zero-based positions, so the four cards receive index 0 to
                // 3. The card that is current at position 1 therefore gets index 1, not the 2 used
                // by TrackCardPreview.
                itemsIndexed(previewTracks) { index, track ->
                    TrackCard(
                        track = track,
                        index = index,
                        isCurrent = showPlayer && track.id == activeTrack.id,
                        isSelected = false,
                        onClick = {},
                        onLongClick = {},
                        onEditClick = {}
                    )
                }
            }
        }
    }
}
