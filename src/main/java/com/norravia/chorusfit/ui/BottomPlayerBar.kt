/*
 * Draws the playback bar below the library: artwork, title, previous, play or pause and next
 * buttons, a seek slider, and the elapsed and total times. ConnectedBottomPlayerBar polls a media3
 * Player for position and duration and passes them down. BottomPlayerBar holds no state of its own
 * and only reports taps and seeks through its callbacks. A seek updates the shown position at once
 * instead of waiting for the next poll.
 */
package com.norravia.chorusfit.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.norravia.chorusfit.media.formatTime
import com.norravia.chorusfit.ui.theme.ChorusFitMuted
import com.norravia.chorusfit.ui.theme.ChorusFitPlayerSurface
import com.norravia.chorusfit.ui.theme.ChorusFitSeekThumb
import com.norravia.chorusfit.ui.theme.ChorusFitThemeTokens
import com.norravia.chorusfit.ui.theme.ChorusFitTrack
import kotlinx.coroutines.delay

/**
 * Reads the player's position and duration twice a second while shown and hands them to
 * BottomPlayerBar. With clipping, both are those of the track's segment.
 */
@Composable
fun ConnectedBottomPlayerBar(
    player: Player?,
    currentTrackTitle: String?,
    currentTrackUri: Uri?,
    fallbackBackgroundResId: Int,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // Both values live in remembered state, so the poll loop's writes recompose the bar; they
    // start at 0 until a player has been read.
    val position = remember { PlayerPosition(mutableLongStateOf(0L), mutableLongStateOf(0L)) }
    // Keyed on the player, so a newly connected controller cancels the old loop and starts a new
    // one; with a null player the loop body never runs and the last values read stay shown.
    LaunchedEffect(player) {
        while (player != null) {
            position.current.longValue = player.currentPosition
            // The duration is C.TIME_UNSET (negative) until it is known.
            position.duration.longValue = player.duration.coerceAtLeast(0L)
            // delay is a suspension point, so leaving composition or changing the player cancels
            // the loop here, between two reads.
            delay(500)
        }
    }
    // A blank title is shown while no track is current. onSeek moves the player and writes the new
    // position straight away, so the slider does not jump back to the old value until the next
    // poll half a second later.
    BottomPlayerBar(
        title = currentTrackTitle.orEmpty(),
        artwork = currentTrackUri,
        backgroundDrawable = fallbackBackgroundResId,
        isPlaying = isPlaying,
        currentPositionMs = position.current.longValue,
        durationMs = position.duration.longValue,
        onSeek = { positionMs ->
            player?.seekTo(positionMs)
            position.current.longValue = positionMs
        },
        onPlayPause = onPlayPause,
        onPrevious = onPrevious,
        onNext = onNext,
    )
}

/**
 * Shows whatever position and duration it is given and keeps no state of its own; play, skip and
 * seek only call back to the caller.
 */
@Composable
fun BottomPlayerBar(
    title: String,
    artwork: Uri?,
    backgroundDrawable: Int,
    isPlaying: Boolean,
    currentPositionMs: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    val dimensions = ChorusFitThemeTokens.dimensions
    // Artwork is looked up only when a URI is known; with none, the fallback drawable is shown.
    val artworkBitmap = artwork?.let { rememberAudioArtwork(it) }
    // The slider needs a non-empty range, so an unknown duration of 0 becomes 1 ms: duration 0
    // gives range 0..1, and any position is clamped into it.
    val maxMs = durationMs.coerceAtLeast(1L)
    Surface(
        color = ChorusFitPlayerSurface,
        shape = RoundedCornerShape(topStart = dimensions.playerRadius, topEnd = dimensions.playerRadius),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(dimensions.screenPadding),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ArtworkOrFallback(
                    artwork = artworkBitmap,
                    fallbackResId = backgroundDrawable,
                    modifier = Modifier.size(dimensions.artworkSize).clip(RoundedCornerShape(dimensions.controlRadius)),
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title all the width left over by the artwork and the three
                // buttons, so a long title is cut rather than pushing the buttons off.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onPrevious, modifier = Modifier.size(dimensions.playerButtonSize)) {
                    Icon(Icons.AutoMirrored.Default.KeyboardArrowLeft, contentDescription = "Previous")
                }
                // The semantics description gives screen readers Pause or Play, matching the
                // state, since the text glyph has no label of its own.
                IconButton(
                    onClick = onPlayPause,
                    modifier = Modifier
                        .size(dimensions.playerButtonSize)
                        .semantics { contentDescription = if (isPlaying) "Pause" else "Play" },
                ) {
                    // The core icon set has no pause icon.
                    if (isPlaying) {
                        Text("II", fontWeight = FontWeight.Bold)
                    } else {
                        Icon(Icons.Default.PlayArrow, contentDescription = null)
                    }
                }
                IconButton(onClick = onNext, modifier = Modifier.size(dimensions.playerButtonSize)) {
                    Icon(Icons.AutoMirrored.Default.KeyboardArrowRight, contentDescription = "Next")
                }
            }
            // The value is clamped into the range, so a position read just past the end is still
            // drawn; e.g. 3100 ms with a 3000 ms duration draws at 3000. Dragging calls onSeek on
            // every change, with the float cut to whole milliseconds.
            Slider(
                value = currentPositionMs.coerceIn(0L, maxMs).toFloat(),
                onValueChange = { onSeek(it.toLong()) },
                valueRange = 0f..maxMs.toFloat(),
                colors = SliderDefaults.colors(thumbColor = ChorusFitSeekThumb, inactiveTrackColor = ChorusFitTrack),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The labels show the raw values passed in, not the clamped slider value.
                Text(formatTime(currentPositionMs), style = MaterialTheme.typography.bodySmall, color = ChorusFitMuted)
                Text(formatTime(durationMs), style = MaterialTheme.typography.bodySmall, color = ChorusFitMuted)
            }
        }
    }
}
