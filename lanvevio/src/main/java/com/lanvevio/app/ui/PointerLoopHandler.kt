package com.lanvevio.app.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Endless pointer loop: awaits every pointer event without consuming it.
internal val noopPointerLoop = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            // The event is never consumed, so other pointer handlers still receive it.
            awaitPointerEvent()
        }
    }
}
