package com.lanvevio.app.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * Height (dp) of the floating bottom bar, so scrolling lists can end with a
 * matching contentPadding instead of having their last items hidden behind the bar.
 * 0 = no floating bar.
 */
val LocalBottomBarSpace = compositionLocalOf { 0.dp }
