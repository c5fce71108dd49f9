/*
 * Maps a PlaybackMode to a Media3 repeat mode. LOOP_ONCE starts as REPEAT_MODE_ONE and switches to
 * REPEAT_MODE_ALL after the player reports a repeat transition, so the track plays twice and then
 * playback moves on.
 */
package com.norravia.chorusfit.player

import androidx.media3.common.Player
import com.norravia.chorusfit.settings.PlaybackMode

internal class PlaybackRepeatPolicy {
    fun repeatModeFor(mode: PlaybackMode): Int =
        when (mode) {
            PlaybackMode.PLAY_NEXT,
            -> Player.REPEAT_MODE_ALL
            PlaybackMode.LOOP_ONCE,
            PlaybackMode.REPEAT_TRACK,
            -> Player.REPEAT_MODE_ONE
        }

    /**
     * Every transition other than a LOOP_ONCE repeat restores the mode's base repeat mode.
     */
    fun repeatModeAfterTransition(mode: PlaybackMode, transitionReason: Int): Int =
        if (
            mode == PlaybackMode.LOOP_ONCE &&
            transitionReason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
        ) {
            Player.REPEAT_MODE_ALL
        } else {
            repeatModeFor(mode)
        }
}
