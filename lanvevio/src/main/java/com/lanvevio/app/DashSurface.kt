package com.lanvevio.app

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer

/**
 * SurfaceCallback that drives the Canvas render loop at ~15 fps.
 *
 * [underPanel] is handed to the renderer with every frame.
 */
class DashSurface(private val carContext: CarContext) : SurfaceCallback {

    /**
     * Frames and host callbacks all run on the main looper, so the fields below are touched from
     * one thread only.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Passed as a lambda, so dark mode is read whenever the renderer calls it rather than fixed at
     * construction.
     */
    private val renderer = DashRenderer(carContext) { carContext.isDarkMode() }

    /** Passed through to the renderer on every frame. */
    var underPanel: Boolean = true
    private var surface: Surface? = null
    private var width = 0
    private var height = 0
    private var dpi = 160

    // Visible area reported by the host; drawing uses it when it is non-empty, else the full surface.
    private var visible: Rect? = null

    private var running = false
    private var users = 0
    private val frame = object : Runnable {
        override fun run() {
            // A frame already queued when stop() ran must not draw or post itself again.
            if (!running) return
            draw()
            // Draw time adds to the 66 ms delay, so the rate is at most about 15 fps (1000 / 66 ≈
            // 15).
            handler.postDelayed(this, FRAME_MS)
        }
    }

    /** Reference-counted, so several users can share the loop. */
    fun start() {
        // Every start() needs a matching stop(). The loop ends only when the count returns to 0.
        users++
        if (running) return
        running = true
        handler.post(frame)
    }
    fun stop() {
        // Clamped so an unmatched stop() can't leave the count low and let a later stop() end the
        // loop while a user remains.
        users = (users - 1).coerceAtLeast(0)
        if (users > 0) return
        running = false
        handler.removeCallbacks(frame)
    }

    override fun onSurfaceAvailable(container: SurfaceContainer) {
        surface = container.surface
        width = container.width
        height = container.height
        dpi = container.dpi
        DriveLog.event("Car surface ${width}x${height} @${dpi}dpi")
        // Draws at once, so a frame appears even when the loop isn't running.
        draw()
    }

    /**
     * With no surface, draw() returns early, so a running loop keeps ticking but draws nothing.
     */
    override fun onSurfaceDestroyed(container: SurfaceContainer) { surface = null }

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        if (visibleArea != visible) DriveLog.event("Car surface visible area ${visibleArea.toShortString()}")
        visible = Rect(visibleArea)
        draw()
    }
    override fun onStableAreaChanged(stableArea: Rect) {
        // Only adopt a stable area when no visible area has been reported yet.
        if (visible == null) visible = Rect(stableArea)
    }

    /** Render errors are logged only once, so a failing renderer doesn't flood the log. */
    private var renderErrorLogged = false

    private fun draw() {
        val s = surface ?: return
        if (!s.isValid) return
        // lockCanvas can throw or return null. Either way the frame is skipped with nothing to
        // unlock.
        val canvas: Canvas = try { s.lockCanvas(null) } catch (_: Exception) { return } ?: return
        try {
            // An empty visible area, such as width 0, falls back to Rect(0, 0, width, height).
            val v = visible?.takeIf { it.width() > 0 && it.height() > 0 } ?: Rect(0, 0, width, height)
            // The render logic lives in the shared DashRenderer.
            renderer.render(canvas, RectF(v), dpi, underPanel)
        } catch (e: Exception) {
            if (!renderErrorLogged) { renderErrorLogged = true; DriveLog.event("Surface draw error: $e") }
        } finally {
            // Posted even when rendering throws, so the surface is never left locked for the next
            // lockCanvas.
            runCatching { s.unlockCanvasAndPost(canvas) }
        }
    }

    companion object { private const val FRAME_MS = 66L }
}
