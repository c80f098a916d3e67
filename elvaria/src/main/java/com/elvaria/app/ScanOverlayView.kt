/*
 * Draws a scanner overlay that redraws itself every animation frame. Each onDraw sizes a centred
 * square from the view's current size, stores it in the reused frame rect, dims everything outside
 * its rounded outline, draws corner marks inset from it, and places a horizontal line whose height
 * follows the uptime clock. The view is set neither clickable nor focusable.
 */
package com.elvaria.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/**
 * Scanning overlay: a dimmed surround with a rounded square hole, four corner
 * brackets and a moving scan line.
 */
class ScanOverlayView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(130, 0, 0, 0) }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 255, 255, 255)
        strokeWidth = 2f * density
    }
    private val frame = RectF()

    init {
        // Clears the skip-drawing flag so onDraw is called for this view.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    override fun onDraw(canvas: Canvas) {
        // Example: a 1080×1920 view gives size 734.4, left 172.8 and top 592.8.
        val size = min(width, height) * 0.68f
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        frame.set(left, top, left + size, top + size)

        // Dim everything except the frame hole.
        val path = Path().apply {
            // With even-odd filling, the area covered by both the full rectangle and the rounded
            // square stays unfilled, which leaves the hole clear.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRoundRect(frame, 22f * density, 22f * density, Path.Direction.CW)
        }
        canvas.drawPath(path, dim)

        // Corner brackets.
        val arm = size * 0.12f
        val gap = 8f * density
        val l = left + gap
        val t = top + gap
        val r = left + size - gap
        val b = top + size - gap
        canvas.drawLine(l, t + arm, l, t, corner); canvas.drawLine(l, t, l + arm, t, corner)
        canvas.drawLine(r - arm, t, r, t, corner); canvas.drawLine(r, t, r, t + arm, corner)
        canvas.drawLine(l, b - arm, l, b, corner); canvas.drawLine(l, b, l + arm, b, corner)
        canvas.drawLine(r - arm, b, r, b, corner); canvas.drawLine(r, b - arm, r, b, corner)

        // Scan line sweeping top→bottom every 1.6 s, then restarting at the top.
        val phase = (SystemClock.uptimeMillis() % 1600L) / 1600f
        val y = t + (size - gap * 2) * phase
        canvas.drawLine(left + gap * 2, y, left + size - gap * 2, y, line)

        // Schedules the next frame so the line keeps moving as long as the view is drawn.
        postInvalidateOnAnimation()
    }
}
