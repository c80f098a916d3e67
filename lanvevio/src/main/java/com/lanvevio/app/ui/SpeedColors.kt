/*
 * Picks a colour for a speed by taking the last band whose lower bound the speed reaches.
 */
package com.lanvevio.app.ui

import androidx.compose.ui.graphics.Color

/** Speed-band palette, each band keyed by its lower bound in km/h. */
object SpeedColors {
    val bands: List<Pair<Float, Color>> = listOf(
        0f to Color(0xFF90A4AE),    // stationary
        1f to Color(0xFF42A5F5),    // 1–20
        20f to Color(0xFF26C6DA),   // 20–40
        40f to Color(0xFF66BB6A),   // 40–60
        60f to Color(0xFFFFCA28),   // 60–80
        80f to Color(0xFFFFA726),   // 80–100
        100f to Color(0xFFEF5350),  // 100+
    )

    val labels = listOf("0", "1–20", "20–40", "40–60", "60–80", "80–100", "100+")

    fun color(kmh: Float): Color = bands[bandIndex(kmh)].second

    /**
     * Bands are ascending, so 45 km/h matches up to 40f, giving index 3; negative or NaN speeds
     * match none, and the resulting -1 is coerced to band 0.
     */
    fun bandIndex(kmh: Float): Int = bands.indexOfLast { kmh >= it.first }.coerceAtLeast(0)
}
