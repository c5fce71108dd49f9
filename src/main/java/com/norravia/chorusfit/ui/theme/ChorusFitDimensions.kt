/*
 * Holds spacing, corner radius and control size values in dp for the theme.
 */
package com.norravia.chorusfit.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so ChorusFitDimensions() yields the standard set.
 */
data class ChorusFitDimensions(
    val screenPadding: Dp = 16.dp,
    val headerHorizontalPadding: Dp = 20.dp,
    val headerVerticalPadding: Dp = 16.dp,
    val gridSpacing: Dp = 16.dp,
    val cardRadius: Dp = 16.dp,
    val controlRadius: Dp = 18.dp,
    val playerRadius: Dp = 24.dp,
    val headerButtonSize: Dp = 40.dp,
    val playerButtonSize: Dp = 42.dp,
    val artworkSize: Dp = 52.dp,
)
