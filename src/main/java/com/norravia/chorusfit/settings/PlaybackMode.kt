/*
 * Enumerates the playback modes; the repository stores each entry's name as a string.
 */
package com.norravia.chorusfit.settings

enum class PlaybackMode {
    PLAY_NEXT,
    LOOP_ONCE,
    REPEAT_TRACK,
}
