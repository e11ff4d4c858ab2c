/*
 * Builds one dark Material 3 color scheme from the palette in Color.kt. MachtLoveTheme passes it,
 * with the shared Typography, to MaterialTheme, so composables in its content read these colors
 * and text styles.
 */
package com.elromex.machtlove.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once at file level, so every MachtLoveTheme call reuses it; any role not set here keeps
 * the darkColorScheme default.
 */
private val Scheme = darkColorScheme(
    primary = Pink,
    onPrimary = Color.White,
    primaryContainer = PinkDark,
    onPrimaryContainer = Color.White,
    secondary = Violet,
    onSecondary = Color.White,
    tertiary = Gold,
    background = Night,
    onBackground = Color(0xFFF2EEF7),
    surface = NightSurface,
    onSurface = Color(0xFFF2EEF7),
    surfaceVariant = NightSurface2,
    onSurfaceVariant = Color(0xFFB8B0C6),
    error = Color(0xFFFF5370),
    outline = Color(0xFF4A4257),
    surfaceContainer = NightSurface,
    surfaceContainerHigh = NightSurface2,
    surfaceContainerHighest = Color(0xFF2E2839),
)

@Composable
fun MachtLoveTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Scheme,
        typography = Typography,
        content = content,
    )
}
