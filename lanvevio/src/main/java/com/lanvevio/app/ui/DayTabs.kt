package com.lanvevio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Pestaña seleccionada, observable por Compose; reset() vuelve a la primera. */
object DayTabs {
    /**
     * Compose state, so composables that read it recompose when it changes.
     */
    var selected by mutableIntStateOf(0)
    fun reset() { selected = 0 }
}
