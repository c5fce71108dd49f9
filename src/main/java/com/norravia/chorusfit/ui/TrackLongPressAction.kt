/*
 * Long-press handler for one track. It plays the long-press haptic first and then passes the track
 * to the long-click callback, so the feedback comes before the callback's work.
 */
package com.norravia.chorusfit.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.norravia.chorusfit.data.TrackEntity

class TrackLongPressAction(
    private val haptics: HapticFeedback,
    private val onTrackLongClick: (TrackEntity) -> Unit,
    private val track: TrackEntity,
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        onTrackLongClick(track)
    }
}
