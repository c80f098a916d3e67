/*
 * Defines the app's Material 3 look: separate dark and light colour schemes, a typography with
 * heavier headings, and a large numeric readout style. ElevateTheme picks the scheme from the
 * system dark-mode setting and wraps its content in MaterialTheme with that scheme and the
 * typography.
 */
package com.lanvevio.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Only the listed roles are overridden, and every other role keeps the darkColorScheme default.
 * Background and surface share one colour, and surfaceContainerHigh matches surfaceVariant.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = Color(0xFF00283A),
    primaryContainer = Color(0xFF0B3A52),
    onPrimaryContainer = Color(0xFFCDEBFA),
    secondary = Color(0xFFFF7A1A),
    onSecondary = Color(0xFF3A1800),
    background = Color(0xFF0D1117),
    onBackground = Color(0xFFE6EDF3),
    surface = Color(0xFF0D1117),
    onSurface = Color(0xFFE6EDF3),
    surfaceVariant = Color(0xFF1C232C),
    onSurfaceVariant = Color(0xFF9AA7B4),
    surfaceContainerLow = Color(0xFF12171E),
    surfaceContainer = Color(0xFF161C24),
    surfaceContainerHigh = Color(0xFF1C232C),
    outline = Color(0xFF3A4450),
    outlineVariant = Color(0xFF262E38),
    error = Color(0xFFEF5350),
    tertiary = Color(0xFF81C784),
)

/**
 * Unlike the dark scheme, onSecondary is not set here, so it keeps the lightColorScheme default.
 * Background and surface share one colour, and surfaceContainer is pure white.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0277BD),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD6EEFB),
    onPrimaryContainer = Color(0xFF00344F),
    secondary = Color(0xFFEA6A00),
    background = Color(0xFFF4F6F9),
    onBackground = Color(0xFF151A20),
    surface = Color(0xFFF4F6F9),
    onSurface = Color(0xFF151A20),
    surfaceVariant = Color(0xFFE6EBF0),
    onSurfaceVariant = Color(0xFF55606C),
    surfaceContainerLow = Color(0xFFFAFBFC),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFF1F4F8),
    outline = Color(0xFFB8C2CC),
    outlineVariant = Color(0xFFDDE3E9),
    error = Color(0xFFC62828),
    tertiary = Color(0xFF2E7D32),
)

/**
 * Material 3 default scale; copying from it leaves every style not named below unchanged,
 * including sizes and line heights.
 */
private val baseTypography = Typography()

// Display/title styles get SemiBold weight; body copy keeps the platform defaults.
private val AppTypography = baseTypography.copy(
    displaySmall = baseTypography.displaySmall.copy(fontWeight = FontWeight.SemiBold),
    headlineMedium = baseTypography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
    titleLarge = baseTypography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = baseTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
)

/** Large numeric readout style. */
val StatValueStyle = TextStyle(
    fontSize = 24.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = (-0.5).sp,
)

@Composable
fun ElevateTheme(content: @Composable () -> Unit) {
    // Read during composition, so the chosen scheme follows the system setting whenever this
    // recomposes.
    val dark = isSystemInDarkTheme()
    // Only colours and typography are supplied; shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
