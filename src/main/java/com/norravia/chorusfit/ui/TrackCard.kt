/*
 * Draws one library card and the shared artwork-or-fallback image. A card stacks, in order, the
 * image, a border and mark for the current or selected state, an edit button at the top right and
 * the title on an overlay strip at the bottom. Selection outranks current: a card that is both
 * gets the danger colour and a check. Cards without artwork take one of four fallback backgrounds
 * picked from their grid position.
 */
package com.norravia.chorusfit.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norravia.chorusfit.R
import com.norravia.chorusfit.data.TrackEntity
import com.norravia.chorusfit.media.parseTrackUri
import com.norravia.chorusfit.ui.theme.ChorusFitDanger
import com.norravia.chorusfit.ui.theme.ChorusFitEditOverlay
import com.norravia.chorusfit.ui.theme.ChorusFitThemeTokens

/**
 * Positions wrap round modulo the array size, e.g. index 5 gives the second drawable; mod, unlike
 * %, is never negative, so index -1 gives the fourth.
 */
private val trackBackgrounds = intArrayOf(
    R.drawable.track_bg_0,
    R.drawable.track_bg_1,
    R.drawable.track_bg_2,
    R.drawable.track_bg_3,
)

/**
 * The background a track shows without artwork. Positions cycle through the backgrounds, so
 * neighbouring cards differ.
 */
fun fallbackBackgroundForIndex(index: Int): Int = trackBackgrounds[index.mod(trackBackgrounds.size)]

/**
 * A grid cell: artwork or the fallback background, the title, a mark when the track is current or
 * selected, and an edit button.
 */
@Composable
fun TrackCard(
    track: TrackEntity,
    index: Int,
    isCurrent: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onEditClick: () -> Unit,
) {
    val dimensions = ChorusFitThemeTokens.dimensions
    val shape = RoundedCornerShape(dimensions.cardRadius)
    // The URI string is parsed once per track URI; recompositions with the same track reuse the
    // parsed value.
    val artwork = rememberAudioArtwork(remember(track.uri) { parseTrackUri(track.uri) })
    // The order of the cases makes selection win over current; e.g. the playing card, once
    // long-pressed, shows the danger border.
    val borderColor = when {
        isSelected -> ChorusFitDanger
        isCurrent -> MaterialTheme.colorScheme.primary
        else -> Color.Transparent
    }
    // The fixed 180:220 aspect ratio gives every card the same height whatever its image, and
    // clipping first crops the image corners to the card shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(180f / 220f)
            .clip(shape)
            .border(3.dp, borderColor, shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        // Drawn first, so the mark, the edit button and the title sit on top of it.
        ArtworkOrFallback(artwork, fallbackBackgroundForIndex(index), Modifier.fillMaxSize())
        if (isSelected || isCurrent) {
            // Tinted with the border colour, so the mark always matches the border.
            Icon(
                imageVector = if (isSelected) Icons.Default.Check else Icons.Default.PlayArrow,
                contentDescription = if (isSelected) "Selected" else "Current track",
                tint = borderColor,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            )
        }
        // The edit button takes its own taps, so editing neither plays nor selects the card.
        IconButton(onClick = onEditClick, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color.White)
        }
        // White text on the overlay strip stays readable over any artwork; titles longer than two
        // lines are cut with an ellipsis.
        Text(
            text = track.title,
            style = MaterialTheme.typography.bodyLarge,
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(ChorusFitEditOverlay)
                .padding(12.dp),
        )
    }
}

/** A track's picture, or its fallback background when it has none. */
@Composable
internal fun ArtworkOrFallback(artwork: Bitmap?, fallbackResId: Int, modifier: Modifier) {
    // Both branches crop to fill the given size, so the picture keeps its proportions whatever the
    // card's shape.
    if (artwork != null) {
        Image(bitmap = artwork.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Image(painter = painterResource(fallbackResId), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}
