/*
 * Holds a track's optional artwork bitmap and its duration in milliseconds.
 */
package com.norravia.chorusfit.media

import android.graphics.Bitmap

data class TrackMetadata(
    val artwork: Bitmap?,
    val durationMs: Long
)
