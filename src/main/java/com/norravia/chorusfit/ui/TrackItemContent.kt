/*
 * Renders one grid cell by index as a TrackCard, serving as the item lambda the lazy grid calls.
 * It works out the current and selected flags from the values it was given at construction. Each
 * card callback is wrapped in a small action object that is built only when the tap happens.
 */
package com.norravia.chorusfit.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.norravia.chorusfit.data.TrackEntity

/**
 * The list, current index and selection are fixed at construction, so cards show them only as they
 * were then.
 */
class TrackItemContent(
    private val items: List<TrackEntity>,
    private val currentIndex: Int,
    private val selectedTrackId: Long?,
    private val onTrackClick: (Int, TrackEntity) -> Unit,
    private val onTrackLongClick: (TrackEntity) -> Unit,
    private val haptics: HapticFeedback,
    private val onEditClick: (TrackEntity) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items; the grid only passes indices below items.size, because
        // its count is items.size.
        val track = items[index]
        // Current is matched by position, so only the card at currentIndex is current even when a
        // track appears twice.
        val isCurrent = index == currentIndex
        // Selected is matched by id, so every copy of the selected track shows selected; with no
        // selection, none does.
        val isSelected = selectedTrackId != null && track.id == selectedTrackId
        // Each handler builds its action when triggered and runs it at once.
        TrackCard(
            track = track,
            index = index,
            isCurrent = isCurrent,
            isSelected = isSelected,
            onClick = {
                TrackClickAction(
                    selectedTrackId = selectedTrackId,
                    onTrackClick = onTrackClick,
                    index = index,
                    track = track,
                    onTrackLongClick = onTrackLongClick
                )()
            },
            onLongClick = { TrackLongPressAction(haptics, onTrackLongClick, track)() },
            onEditClick = { TrackEditAction(onEditClick, track)() }
        )
    }
}
