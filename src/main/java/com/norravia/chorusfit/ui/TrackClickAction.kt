package com.norravia.chorusfit.ui

import com.norravia.chorusfit.data.TrackEntity

/**
 * selectedTrackId is captured at construction, so a new instance is needed whenever the selection
 * changes.
 */
class TrackClickAction(
    private val selectedTrackId: Long?,
    private val onTrackClick: (Int, TrackEntity) -> Unit,
    private val index: Int,
    private val track: TrackEntity,
    private val onTrackLongClick: (TrackEntity) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // While a track is selected, a tap changes the selection instead of playing.
        if (selectedTrackId == null) {
            onTrackClick(index, track)
        } else {
            onTrackLongClick(track)
        }
    }
}
