/*
 * Holds four pixel insets that mark off a visible region of a screen, saves them as a
 * comma-separated string, and lets the user edit them in a dialog. The dialog clamps the starting
 * value with bounded, keeps the edited copy in remembered state, draws the resulting region scaled
 * onto a canvas, and moves each inset in 8 px steps through MarginControl rows whose upper limit
 * depends on the opposite inset. Only the confirm button passes the edited area to apply;
 * dismissing drops it.
 */
package com.elvaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Insets in pixels from each screen edge; the all-zero default means the whole screen is used.
 */
data class OutputDisplayArea(
    val left: Int = 0,
    val right: Int = 0,
    val top: Int = 0,
    val bottom: Int = 0,
) {
    /**
     * Produces the form decode reads back; e.g. left 10, right 0, top 20, bottom 0 gives
     * "10,0,20,0".
     */
    fun encode(): String = "$left,$right,$top,$bottom"

    // Clamps the insets so that at least MIN_SIZE pixels remain in each direction.
    fun bounded(
        width: Int,
        height: Int,
    ): OutputDisplayArea {
        // Sizes below MIN_SIZE are raised to MIN_SIZE so that the coerceIn upper bounds below are
        // never negative, which coerceIn would reject.
        val boundedWidth = width.coerceAtLeast(MIN_SIZE)
        val boundedHeight = height.coerceAtLeast(MIN_SIZE)
        // Left and top are clamped first and then shrink the room left for right and bottom; e.g.
        // width 1000 with left 900 and right 100 keeps left at 900 and clamps right to 1000 - 900
        // - 64 = 36.
        val boundedLeft = left.coerceIn(0, boundedWidth - MIN_SIZE)
        val boundedTop = top.coerceIn(0, boundedHeight - MIN_SIZE)
        return OutputDisplayArea(
            left = boundedLeft,
            right = right.coerceIn(0, boundedWidth - boundedLeft - MIN_SIZE),
            top = boundedTop,
            bottom = bottom.coerceIn(0, boundedHeight - boundedTop - MIN_SIZE),
        )
    }

    /**
     * True for the full-screen default, which is also what decode returns for unusable input.
     */
    fun isEmpty(): Boolean = left == 0 && right == 0 && top == 0 && bottom == 0

    companion object {
        const val MIN_SIZE = 64

        /**
         * Parts that are not integers are dropped, so null input or anything other than exactly
         * four numbers falls back to the default; e.g. "1,2,x,4" leaves three numbers and gives
         * all zeros. Values are not clamped here.
         */
        fun decode(value: String?): OutputDisplayArea {
            val values = value?.split(",")?.mapNotNull { it.toIntOrNull() }
            if (values == null || values.size != 4) return OutputDisplayArea()
            return OutputDisplayArea(values[0], values[1], values[2], values[3])
        }
    }
}

@Composable
fun OutputDisplayAreaDialog(
    width: Int,
    height: Int,
    initial: OutputDisplayArea,
    dismiss: () -> Unit,
    apply: (OutputDisplayArea) -> Unit,
) {
    // Raising small or zero sizes to 128 keeps the aspect ratio and the scale division finite and
    // leaves room for MIN_SIZE on each axis.
    val safeWidth = width.coerceAtLeast(128)
    val safeHeight = height.coerceAtLeast(128)
    // Keyed on the sizes and initial, so a new initial value or screen size throws away unsaved
    // edits and starts again from a freshly clamped copy.
    var area by remember(safeWidth, initial, safeHeight) { mutableStateOf(initial.bounded(safeWidth, safeHeight)) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton({ apply(area) }) { Text("应用") } },
        dismissButton = { TextButton(dismiss) { Text("取消") } },
        title = { Text("屏幕任务区域") },
        text = {
            val visibleColor = MaterialTheme.colorScheme.tertiary
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Canvas(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(safeWidth.toFloat() / safeHeight),
                ) {
                    // Maps screen pixels onto canvas pixels; e.g. a 1920-wide screen on a 960 px
                    // wide canvas gives 0.5, so a 100 px left inset is drawn at x = 50.
                    val scaleX = size.width / safeWidth
                    val scaleY = size.height / safeHeight
                    // Black shows the margins; the colored rectangle drawn over it is the area
                    // that stays visible.
                    drawRect(Color.Black)
                    drawRect(
                        visibleColor,
                        topLeft = Offset(area.left * scaleX, area.top * scaleY),
                        size = Size(
                            (safeWidth - area.left - area.right) * scaleX,
                            (safeHeight - area.top - area.bottom) * scaleY,
                        ),
                    )
                }
                // Each margin may grow until 64 px of visible area remain on that axis.
                MarginControl("左", area.left, safeWidth - area.right - OutputDisplayArea.MIN_SIZE) { area = area.copy(left = it) }
                MarginControl("右", area.right, safeWidth - area.left - OutputDisplayArea.MIN_SIZE) { area = area.copy(right = it) }
                MarginControl("上", area.top, safeHeight - area.bottom - OutputDisplayArea.MIN_SIZE) { area = area.copy(top = it) }
                MarginControl("下", area.bottom, safeHeight - area.top - OutputDisplayArea.MIN_SIZE) { area = area.copy(bottom = it) }
                Text(
                    "绿色为可用显示区域。增加留白会缩小区域；减少留白会扩大区域。停止投送后调整，下次投送生效。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Resets to zero insets in the dialog only; nothing is applied until the confirm
                // button.
                TextButton({ area = OutputDisplayArea() }) { Text("全屏") }
            }
        },
    )
}

/**
 * Each button is disabled at its bound, and a step that would pass a bound lands exactly on it;
 * e.g. 60 with maximum 64 goes to 64, and 5 goes down to 0.
 */
@Composable
private fun MarginControl(
    label: String,
    value: Int,
    maximum: Int,
    set: (Int) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("$label  $value px", Modifier.weight(1f).padding(top = 12.dp))
        TextButton({ set((value - 8).coerceAtLeast(0)) }, enabled = value > 0) { Text("-8") }
        TextButton({ set((value + 8).coerceAtMost(maximum)) }, enabled = value < maximum) { Text("+8") }
    }
}
