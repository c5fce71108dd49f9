/*
 * Immutable value pairing an Int index with a Long position, compared by value as a data class.
 */
package com.norravia.chorusfit.ui

data class PlaylistSelection(
    val index: Int,
    val positionMs: Long
)
