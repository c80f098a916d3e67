package com.lanvevio.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Each point pairs a Long x with a Float y (null where there is no reading, which breaks the line),
 * and fill defaults to false.
 */
class Series(
    val label: String,
    val color: Color,
    val points: List<Pair<Long, Float?>>,
    val fill: Boolean = false,
)
