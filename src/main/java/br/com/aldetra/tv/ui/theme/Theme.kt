/*
 * Supplies the app's fixed dark palette and wraps screens in a Material 3 theme built from it.
 * AppColors holds the raw colours, and SmartIPTVTheme maps a subset of them into a
 * darkColorScheme, so Material components pick them up through MaterialTheme.colorScheme. Colours
 * left out of the scheme, such as focus, success, hotGreen and warning, are reached only by naming
 * AppColors directly.
 */
package br.com.aldetra.tv.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** The app's colours: a dark TV background, light text and a bright focus colour. */
object AppColors {
    val background = Color(0xFF0E141B)
    val backgroundElevated = Color(0xFF151D27)
    val surface = Color(0xFF1B2430)
    val surfaceAlt = Color(0xFF222D3B)
    val surfaceRaised = Color(0xFF2A3646)
    val primary = Color(0xFF3D8BFD)
    val accentBlue = Color(0xFF5AA9FF)
    val focus = Color(0xFFFFC83D)
    val divider = Color(0xFF33404F)
    val textPrimary = Color(0xFFF2F5F8)
    val textSecondary = Color(0xFFB8C2CC)
    val textMuted = Color(0xFF7D8894)
    val success = Color(0xFF3CCB7F)
    val hotGreen = Color(0xFF22E07A)
    val warning = Color(0xFFFFB020)
    val error = Color(0xFFFF5C5C)
}

/**
 * Screens must be composed inside this so that the colour scheme and the default content colour
 * are both in place.
 */
@Composable
fun SmartIPTVTheme(content: @Composable () -> Unit) {
    // Scheme slots not passed to darkColorScheme keep the library's dark defaults, so slots such
    // as tertiary do not come from AppColors.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AppColors.primary,
            onPrimary = Color.White,
            secondary = AppColors.accentBlue,
            background = AppColors.background,
            onBackground = AppColors.textPrimary,
            surface = AppColors.surface,
            onSurface = AppColors.textPrimary,
            surfaceVariant = AppColors.surfaceAlt,
            onSurfaceVariant = AppColors.textSecondary,
            outline = AppColors.divider,
            error = AppColors.error,
        ),
    ) {
        // Text that sets no colour of its own is drawn in the primary text colour, readable on the app's background.
        CompositionLocalProvider(LocalContentColor provides AppColors.textPrimary, content = content)
    }
}
