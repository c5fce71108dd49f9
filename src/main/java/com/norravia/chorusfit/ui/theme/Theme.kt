/*
 * Defines a fixed dark palette, its Material color and type mappings, and the theme entry
 * composable. ChorusFitTheme provides the dimension set first, then MaterialTheme, so descendants
 * read colors and text styles from MaterialTheme and spacing from ChorusFitThemeTokens.
 */
package com.norravia.chorusfit.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Colors are 0xAARRGGBB values; all but the edit overlay are fully opaque.
 */
val ChorusFitBackground = Color(0xFF0F131A)
val ChorusFitSurface = Color(0xFF151821)
val ChorusFitPrimary = Color(0xFF2D8CFF)
val ChorusFitMuted = Color(0xFFA9B5C9)
val ChorusFitRaisedSurface = Color(0xFF1E2430)
val ChorusFitPlayerSurface = Color(0xFF171D29)
val ChorusFitControlSurface = Color(0xFF1D2432)
val ChorusFitTrack = Color(0xFF334158)
val ChorusFitDanger = Color(0xFFE5484D)
val ChorusFitOutline = Color(0xFF32435F)
val ChorusFitThumb = Color(0xFFF2F6FF)
val ChorusFitThumbBorder = Color(0xFF93A2BB)
val ChorusFitSeekThumb = Color(0xFFE9F1FF)
val ChorusFitArtworkPlaceholder = Color(0xFF202020)
/**
 * Its alpha byte is below 0xFF, so content under the overlay shows through.
 */
val ChorusFitEditOverlay = Color(0xE61B2434)
val ChorusFitEmptyIcon = Color(0xFF252C3A)
val ChorusFitDialogSurface = Color(0xFF161B26)

/**
 * Only these roles are set; every other Material role keeps darkColorScheme's default.
 */
private val ChorusFitColors =
    darkColorScheme(
        primary = ChorusFitPrimary,
        onPrimary = Color.White,
        background = ChorusFitBackground,
        onBackground = Color.White,
        surface = ChorusFitSurface,
        onSurface = Color.White,
        surfaceVariant = ChorusFitRaisedSurface,
        onSurfaceVariant = ChorusFitMuted,
        error = ChorusFitDanger,
    )

/**
 * Styles not named here, such as titleLarge, keep Material 3 defaults.
 */
private val ChorusFitTypography =
    Typography(
        headlineLarge =
            TextStyle(
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            ),
        titleMedium =
            TextStyle(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            ),
        bodyLarge =
            TextStyle(
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            ),
        bodyMedium = TextStyle(fontSize = 14.sp),
        bodySmall = TextStyle(fontSize = 12.sp),
    )

/**
 * Static local: a change in the provided value recomposes the whole provided subtree, not only its
 * readers. The factory default serves any read made outside ChorusFitTheme.
 */
internal val LocalChorusFitDimensions: ProvidableCompositionLocal<ChorusFitDimensions> =
    staticCompositionLocalOf { ChorusFitDimensions() }

@Composable
fun ChorusFitTheme(content: @Composable () -> Unit) {
    // The provided instance uses every default, so it equals the fallback; passing other values
    // here changes dimensions for all content.
    CompositionLocalProvider(LocalChorusFitDimensions provides ChorusFitDimensions()) {
        MaterialTheme(
            colorScheme = ChorusFitColors,
            typography = ChorusFitTypography,
            content = content,
        )
    }
}
