/*
 * Shows a dialog for choosing a start and end point within a track, keeps the choice as a float
 * millisecond range in Compose state, and returns it as Longs when Save is pressed. The range is
 * seeded from the track's stored trim by normalizeRange. Tap and drag handlers on the bar turn
 * pixel offsets into milliseconds through trimRatioForPosition and move whichever endpoint is
 * nearer, keeping a minimum gap between the two. When the start point moves, a private ExoPlayer
 * plays from the new start after the caller's pauseMainPlayback runs. Save, Cancel and outside
 * dismissal each stop that player first, and leaving composition also releases it. The drawing
 * code uses the same inset-and-width math as the input code, so each thumb is drawn where a tap at
 * that time would land.
 */
package com.norravia.chorusfit.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.media.formatTime
import com.norravia.chorusfit.media.parseTrackUri
import com.norravia.chorusfit.ui.theme.ChorusFitControlSurface
import com.norravia.chorusfit.ui.theme.ChorusFitDialogSurface
import com.norravia.chorusfit.ui.theme.ChorusFitOutline
import com.norravia.chorusfit.ui.theme.ChorusFitThumb
import com.norravia.chorusfit.ui.theme.ChorusFitTrack
import kotlin.math.abs
import kotlin.math.roundToInt

/** Two-handle trim / segment picker; thumbs are centered on the trim endpoints. */
@Composable
fun TrimDialog(
    track: TrackEntity,
    fallbackResId: Int,
    pauseMainPlayback: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (Long, Long) -> Unit,
) {
    val context = LocalContext.current
    val inspectionMode = LocalInspectionMode.current
    val parsedUri = remember(track.uri) { parseTrackUri(track.uri) }
    val artwork = rememberAudioArtwork(parsedUri)
    val artworkBitmap = remember(artwork) { artwork?.asImageBitmap() }
    val probedDurationMs = rememberTrackDuration(track.uri)
    // Inspection mode uses a fixed 240 s length, and a probe result of zero or less uses 30 s.
    // This keeps durationMs positive, so no later division by durationFloat divides by zero.
    val durationMs = when {
        inspectionMode -> 240_000L
        probedDurationMs <= 0L -> 30_000L
        else -> probedDurationMs
    }
    val durationFloat = durationMs.toFloat()
    // Each handler caps this at durationFloat. On a track shorter than 500 ms, the required gap is
    // therefore the whole track.
    val minClipLengthMs = 500f
    val density = LocalDensity.current
    // The inset is the margin on each side of the bar. Both input and drawing subtract twice the
    // inset from the measured width, so ratio 0 sits at the inset and ratio 1 sits at width minus
    // inset.
    val thumbInsetPx = with(density) { 8.dp.toPx() }
    val thumbRadiusPx = with(density) { 7.dp.toPx() }

    // Keyed on the track id, the duration and the stored trim, so a different track or a later,
    // different probed duration rebuilds the state from stored values.
    val range = remember(track.id, durationMs, track.trimStartMs, track.trimEndMs) {
        mutableStateOf(normalizeRange(durationMs, track.trimStartMs, track.trimEndMs))
    }
    // Container width so thumb position matches its visual centre on the track.
    val trimAreaPx = remember { mutableFloatStateOf(1f) }
    // Remember which thumb is being dragged so onDrag moves the correct one.
    val draggingStart = remember { mutableStateOf(true) }

    // When any of the same keys change, this rewrites the range from the stored trim and discards
    // any handle moves that have not been saved.
    LaunchedEffect(durationMs, track.id, track.trimStartMs, track.trimEndMs) {
        range.value = normalizeRange(durationMs, track.trimStartMs, track.trimEndMs)
    }

    // Inspection mode gets no player. Otherwise one ExoPlayer is built per track uri and prepared
    // at once, so a later seekTo with playWhenReady needs no further setup.
    val previewPlayer = if (inspectionMode) {
        null
    } else {
        remember(track.uri) {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(parsedUri))
                prepare()
            }
        }
    }
    // Keyed on the player instance, so a player replaced by a uri change is stopped and released.
    // The null-safe calls make this a no-op in inspection mode.
    DisposableEffect(previewPlayer) {
        onDispose {
            stopPreview(previewPlayer)
            previewPlayer?.release()
        }
    }

    // On Save, the start is floored at 0 and both floats are truncated to Long. Every button and
    // the dismiss request stop the preview before calling back.
    AlertDialog(
        onDismissRequest = {
            stopPreview(previewPlayer)
            onDismiss()
        },
        confirmButton = {
            TextButton(onClick = {
                stopPreview(previewPlayer)
                onConfirm(range.value.start.toLong().coerceAtLeast(0L), range.value.endInclusive.toLong())
            }) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = {
                stopPreview(previewPlayer)
                onDismiss()
            }) {
                Text("Cancel")
            }
        },
        title = { Text("Trim") },
        text = {
            Column {
                Text("Drag to pick start and end points.", color = Color.Gray, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both labels truncate the float milliseconds to Long before formatting.
                    Text("Start: ${formatTime(range.value.start.toLong())}", color = Color.White, fontSize = 12.sp)
                    Text("End: ${formatTime(range.value.endInclusive.toLong())}", color = Color.White, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                // The width is measured after the padding, so it is the inner width. Pointer
                // offsets come from the same inner area. The width is floored at 1 px, and the
                // pointer handlers restart when it changes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(ChorusFitControlSurface)
                        .border(1.dp, ChorusFitOutline, RoundedCornerShape(18.dp))
                        .padding(horizontal = 10.dp, vertical = 10.dp)
                        .onGloballyPositioned { coords -> trimAreaPx.floatValue = coords.size.width.toFloat().coerceAtLeast(1f) }
                        .pointerInput(trimAreaPx.floatValue, durationFloat, range, previewPlayer) {
                            // Worked example: a 300 px width with an 8 px inset gives a 284 px
                            // track. A tap at x=150 gives (150−8)/284 = 0.5, which is 120000 ms of
                            // 240000.
                            detectTapGestures { offset ->
                                val minGap = minClipLengthMs.coerceAtMost(durationFloat)
                                val timeMs = trimRatioForPosition(thumbInsetPx, trimAreaPx, offset.x) * durationFloat
                                // Tap snaps to whichever thumb is closest.
                                val start = range.value.start
                                val end = range.value.endInclusive
                                // When the tap is equally far from both thumbs, the start thumb
                                // wins.
                                if (abs(timeMs - start) <= abs(timeMs - end)) {
                                    // Thumb jumps to tap position, clamped so a minimum gap ahead of it is preserved.
                                    val newStart = timeMs.coerceIn(0f, (end - minGap).coerceAtLeast(0f))
                                    range.value = newStart..end
                                    // Preview only restarts when the start moves more than 150 ms.
                                    // Moving the end point never touches the preview.
                                    if (abs(newStart - start) > 150f) {
                                        pauseMainPlayback()
                                        previewPlayer?.seekTo(newStart.toLong())
                                        previewPlayer?.playWhenReady = true
                                    }
                                } else {
                                    // The lower bound is start plus the gap, capped at the
                                    // duration, so the clamp range cannot invert.
                                    val newEnd = timeMs.coerceIn((start + minGap).coerceAtMost(durationFloat), durationFloat)
                                    range.value = start..newEnd
                                }
                            }
                        }
                        .pointerInput(trimAreaPx.floatValue, durationFloat, range, previewPlayer) {
                            // The thumb to move is chosen once, at drag start, using the same
                            // nearest-thumb rule as a tap. It is kept in draggingStart for all
                            // later drag events.
                            detectDragGestures(
                                onDragStart = { offset ->
                                    // Decide up-front which thumb to move.
                                    val timeMs = trimRatioForPosition(thumbInsetPx, trimAreaPx, offset.x) * durationFloat
                                    draggingStart.value = abs(timeMs - range.value.start) <= abs(timeMs - range.value.endInclusive)
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    val minGap = minClipLengthMs.coerceAtMost(durationFloat)
                                    // Convert pixel delta to millisecond delta.
                                    val trackPx = (trimAreaPx.floatValue - thumbInsetPx * 2f).coerceAtLeast(1f)
                                    val deltaMs = dragAmount.x / trackPx * durationFloat
                                    val start = range.value.start
                                    val end = range.value.endInclusive
                                    if (draggingStart.value) {
                                        // Allow dragging right only up to a minimum gap from the end.
                                        val newStart = (start + deltaMs).coerceIn(0f, (end - minGap).coerceAtLeast(0f))
                                        // The 150 ms test compares against the start value before
                                        // this drag event, not against the last seek. A slow drag
                                        // whose steps are each 150 ms or less moves the range
                                        // without seeking.
                                        range.value = newStart..end
                                        if (abs(newStart - start) > 150f) {
                                            pauseMainPlayback()
                                            previewPlayer?.seekTo(newStart.toLong())
                                            previewPlayer?.playWhenReady = true
                                        }
                                    } else {
                                        // Allow dragging left only up to a minimum gap from the start.
                                        val newEnd = (end + deltaMs).coerceIn((start + minGap).coerceAtMost(durationFloat), durationFloat)
                                        // Dragging the end point updates only the range. The
                                        // preview player is left alone.
                                        range.value = start..newEnd
                                    }
                                },
                            )
                        },
                ) {
                    // The ratios are clamped to 0..1, so a range value outside the duration still
                    // draws inside the bar.
                    val startRatio = (range.value.start / durationFloat).coerceIn(0f, 1f)
                    val endRatio = (range.value.endInclusive / durationFloat).coerceIn(0f, 1f)
                    // This is the same formula as in trimRatioForPosition. For example, a start of
                    // 60000 of 240000 on a 284 px track with an 8 px inset centres the start thumb
                    // at 8 + 0.25×284 = 79 px.
                    val trackPx = (trimAreaPx.floatValue - 2f * thumbInsetPx).coerceAtLeast(1f)
                    // Thumb centre positions.
                    val startCenterPx = thumbInsetPx + startRatio * trackPx
                    val endCenterPx = thumbInsetPx + endRatio * trackPx
                    // The active bar starts at the start thumb's centre and spans to the end
                    // thumb's centre. Its width is floored at 0 in case the end centre falls before
                    // the start centre.
                    val activeWidthPx = (endCenterPx - startCenterPx).coerceAtLeast(0f)
                    // Every child is aligned CenterStart and then shifted by a pixel offset. Each
                    // thumb is offset by its centre minus thumbRadiusPx, which is half the 14 dp
                    // thumb size, so the circle's centre sits on the endpoint.
                    Box(modifier = Modifier.fillMaxWidth().height(18.dp)) {
                        // Background track.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset { IntOffset(thumbInsetPx.roundToInt(), 0) }
                                .width(with(density) { trackPx.toDp() })
                                .height(6.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(ChorusFitTrack),
                        )
                        // Active segment.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset { IntOffset(startCenterPx.roundToInt(), 0) }
                                .width(with(LocalDensity.current) { activeWidthPx.toDp() })
                                .height(6.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(MaterialTheme.colorScheme.primary),
                        )
                        // Start thumb.
                        TrimSliderThumb(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset { IntOffset((startCenterPx - thumbRadiusPx).roundToInt(), 0) },
                        )
                        // End thumb.
                        TrimSliderThumb(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset { IntOffset((endCenterPx - thumbRadiusPx).roundToInt(), 0) },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The decoded artwork is used when there is one. Otherwise the caller's fallback
                // drawable is shown at the same size.
                if (artworkBitmap != null) {
                    Image(
                        bitmap = artworkBitmap,
                        contentDescription = track.title,
                        modifier = Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Image(
                        painter = painterResource(fallbackResId),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        },
        containerColor = ChorusFitDialogSurface,
        titleContentColor = Color.White,
        textContentColor = Color.White,
    )
}

/**
 * A trimEndMs of −1 means the full length. The start is clamped to [0, norm−1] and the end to
 * [start+1, norm], so the end is always greater than the start. For example, a duration of 240000
 * with a start of 300000 and an end of −1 gives 239999..240000.
 */
private fun normalizeRange(durationMs: Long, trimStartMs: Long, trimEndMs: Long): ClosedFloatingPointRange<Float> {
    val norm = durationMs.coerceAtLeast(1L)
    val start = trimStartMs.coerceIn(0L, (norm - 1L).coerceAtLeast(0L))
    val end = (if (trimEndMs == -1L) norm else trimEndMs).coerceIn(start + 1L, norm)
    return start.toFloat()..end.toFloat()
}

/**
 * Returns a fraction of the bar's inner track. Taps inside the left or right inset clamp to 0 or
 * 1.
 */
private fun trimRatioForPosition(thumbInsetPx: Float, trimAreaPx: MutableFloatState, x: Float): Float {
    val trackPx = (trimAreaPx.floatValue - 2f * thumbInsetPx).coerceAtLeast(1f)
    return ((x - thumbInsetPx) / trackPx).coerceIn(0f, 1f)
}

/**
 * Clears playWhenReady, then pauses, then stops. A null player makes every call a no-op.
 */
private fun stopPreview(player: ExoPlayer?) {
    player?.playWhenReady = false
    player?.pause()
    player?.stop()
}

/**
 * A 14 dp circle. TrimDialog's 7 dp thumbRadiusPx is half of this size and centres the thumb on
 * its endpoint.
 */
@Composable
private fun TrimSliderThumb(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(14.dp),
        shape = CircleShape,
        color = ChorusFitThumb,
        shadowElevation = 2.dp,
    ) {}
}
