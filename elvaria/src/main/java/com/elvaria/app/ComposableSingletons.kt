package com.elvaria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once with the object, so every slot that takes one gets the same instance
 * rather than a new lambda each time.
 */
object ComposableSingletons {
    /**
     * Lambda-1: Content slot: () -> Unit
     */
    val lambda1: @Composable () -> Unit = @Composable {
        // Labels are written as Unicode escapes, and each escape sequence is the exact text shown.
        Text(text = "\u663e\u793a\u533a\u57df")
    }

    /**
     * Lambda-2: RowScope content slot for TextButton: RowScope.() -> Unit
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Text(text = "\u5e94\u7528")
    }

    /**
     * Lambda-3: RowScope content slot for TextButton: RowScope.() -> Unit
     */
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(text = "\u53d6\u6d88")
    }

    /**
     * Lambda-4: RowScope content slot for TextButton: RowScope.() -> Unit
     */
    val lambda4: @Composable RowScope.() -> Unit = {
        Text(text = "\u6062\u590d\u9ed8\u8ba4")
    }

    /**
     * Lambda-5: RowScope content slot for TextButton: RowScope.() -> Unit
     */
    val lambda5: @Composable RowScope.() -> Unit = {
        Text(text = "\u51cf\u5c11")
    }

    /**
     * Lambda-6: RowScope content slot for TextButton: RowScope.() -> Unit
     */
    val lambda6: @Composable RowScope.() -> Unit = {
        Text(text = "\u589e\u52a0")
    }
}
