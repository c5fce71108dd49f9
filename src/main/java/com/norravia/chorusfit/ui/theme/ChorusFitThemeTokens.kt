/*
 * Reads the dimensions in effect for the calling composable's composition.
 */
package com.norravia.chorusfit.ui.theme

import androidx.compose.runtime.Composable

object ChorusFitThemeTokens {
    val dimensions: ChorusFitDimensions
        @Composable get() = LocalChorusFitDimensions.current
}
