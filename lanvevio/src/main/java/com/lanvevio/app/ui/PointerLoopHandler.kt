package com.lanvevio.app.ui

import androidx.compose.ui.input.pointer.PointerInputScope

// Endless pointer loop: awaits every pointer event without consuming it.
internal val noopPointerLoop: suspend PointerInputScope.() -> Unit = {
    awaitPointerEventScope {
        while (true) {
            // The event is never consumed, so other pointer handlers still receive it.
            awaitPointerEvent()
        }
    }
}
