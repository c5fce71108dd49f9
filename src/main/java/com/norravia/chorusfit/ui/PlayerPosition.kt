/*
 * Holds two Compose MutableLongState values, which change in place rather than through copying
 * this data class.
 */
package com.norravia.chorusfit.ui

import androidx.compose.runtime.MutableLongState

data class PlayerPosition(
    val current: MutableLongState,
    val duration: MutableLongState
)
