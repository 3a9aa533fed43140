/*
 * Builds a single fixed dark Material 3 color scheme from the palette and wraps content in
 * MaterialTheme with it and the shared Typography, so composables inside read these colors and
 * text styles.
 */
package com.dorritec.lander.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads. Roles not listed here keep the library's dark defaults. There is
 * no light scheme, so the theme stays dark.
 */
private val AppColorScheme = darkColorScheme(
    primary = AccentGreen,
    onPrimary = Color.Black,
    primaryContainer = AccentGreenDark,
    secondary = AccentBlue,
    onSecondary = Color.White,
    background = DarkBg,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkCard,
    onSurfaceVariant = TextSecondary,
    error = AccentRed,
    onError = Color.White,
    outline = DividerColor
)

/**
 * Wrap the app's top-level content in this so the scheme and typography reach every descendant.
 */
@Composable
fun DorritecLanderTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        typography = Typography,
        content = content
    )
}
