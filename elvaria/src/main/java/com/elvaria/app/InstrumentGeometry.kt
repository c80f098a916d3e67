/*
 * Converts a touch position given as fractions of the canvas into fractions of the drawn video
 * rectangle. Only the part of that rectangle inside the clip area counts. create derives both
 * rectangles from the display area's insets and the stream profile's placement, and point returns
 * null for unusable input or geometry.
 */
package com.elvaria.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

data class InstrumentGeometry(
    val canvasWidth: Int,
    val canvasHeight: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val clipLeft: Float,
    val clipTop: Float,
    val clipRight: Float,
    val clipBottom: Float
) {
  fun point(x: Float, y: Float, clamp: Boolean = false): Pair<Float, Float>? {
    // Rejects NaN as well as infinite coordinates.
    if (!(abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE)) return null
    val canvasX = x * canvasWidth
    val canvasY = y * canvasHeight
    val clipStartX = max(left, clipLeft)
    val clipStartY = max(top, clipTop)
    val clipEndX = min(right, clipRight)
    val clipEndY = min(bottom, clipBottom)
    // An empty or inverted picture or visible region yields null, which also keeps the divisions
    // below from dividing by zero.
    if (right <= left || bottom <= top || clipEndX <= clipStartX || clipEndY <= clipStartY) return null
    if (!clamp && (canvasX < clipStartX || canvasX > clipEndX || canvasY < clipStartY || canvasY > clipEndY)) {
      return null
    }
    // For example, take a canvas 1000 wide with left 100, right 900 and clip 0 to 1000. x 0.5
    // gives 500, so (500−100)/800 = 0.5. x 0.05 gives 50, which is below clipStartX 100, so it
    // maps to null unless clamped, and then to 0.
    return ((canvasX.coerceIn(clipStartX, clipEndX) - left) / (right - left)).coerceIn(0f, 1f) to
        ((canvasY.coerceIn(clipStartY, clipEndY) - top) / (bottom - top)).coerceIn(0f, 1f)
  }

  companion object {
    fun create(
        width: Int,
        height: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        profile: StreamProfile,
        area: OutputDisplayArea
    ): InstrumentGeometry {
      val bounded = area.bounded(width, height)
      val source = profile.rect(
          sourceWidth,
          sourceHeight,
          width - bounded.left - bounded.right,
          height - bounded.top - bounded.bottom)
      return InstrumentGeometry(
          width,
          height,
          bounded.left + source[0],
          bounded.top + source[1],
          bounded.left + source[2],
          bounded.top + source[3],
          bounded.left.toFloat(),
          bounded.top.toFloat(),
          (width - bounded.right).toFloat(),
          (height - bounded.bottom).toFloat())
    }
  }
}
