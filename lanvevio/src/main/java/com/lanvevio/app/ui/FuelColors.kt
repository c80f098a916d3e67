package com.lanvevio.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Semantic fuel status colours, with a light and a dark variant each.
 */
object FuelColors {
    /**
     * Each colour follows the system dark setting, not any in-app theme switch.
     */
    @Composable fun green(): Color = if (isSystemInDarkTheme()) Color(0xFF22DD7A) else Color(0xFF0DA65A)
    @Composable fun orange(): Color = if (isSystemInDarkTheme()) Color(0xFFFF7A1A) else Color(0xFFEA6A00)
    @Composable fun red(): Color = if (isSystemInDarkTheme()) Color(0xFFFF4D4D) else Color(0xFFDC2F2F)
}
