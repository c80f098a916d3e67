/*
 * Shows the projection preview on a SurfaceView and forwards single-pointer touches to
 * ProjectionService as coordinates normalized to the view size. The surface callbacks attach the
 * preview surface when it is created, and when it is destroyed they end any open touch before
 * detaching that same surface. A gesture is tracked only if the service accepts its down event;
 * moves and the final up are then forwarded, and the last position is kept so a cancel or surface
 * loss can still send a closing up.
 */
package com.elvaria.app

import android.content.Context
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

internal class PreviewView(
    context: Context,
    private val service: ProjectionService,
) : SurfaceView(context), SurfaceHolder.Callback {
    private var surface: Surface? = null
    private var dragging = false
    private var lastX = 0f
    private var lastY = 0f

    init {
        holder.addCallback(this)
        contentDescription = "CarLife 画面与触控区域"
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        service.attachPreview(holder.surface)
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        cancelTouch()
        surface?.let(service::detachPreview)
        surface = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = send(event, MotionEvent.ACTION_DOWN)
                // Stops a parent such as a scrolling container from taking over the drag until the
                // gesture ends.
                if (dragging) parent.requestDisallowInterceptTouchEvent(true)
                dragging
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) send(event, MotionEvent.ACTION_MOVE)
                dragging
            }
            MotionEvent.ACTION_UP -> {
                // An up with no accepted down is not consumed.
                if (!dragging) return false
                send(event, MotionEvent.ACTION_UP)
                dragging = false
                parent.requestDisallowInterceptTouchEvent(false)
                performClick()
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                cancelTouch()
                true
            }
            else -> dragging
        }
    }

    override fun performClick(): Boolean = super.performClick()

    // Sends the touch position normalized to 0..1 of the view size.
    private fun send(
        event: MotionEvent,
        action: Int,
    ): Boolean {
        // Before layout the size is zero, so the down is rejected and no gesture starts.
        if (width <= 0 || height <= 0) return false
        lastX = (event.x / width).coerceIn(0f, 1f)
        lastY = (event.y / height).coerceIn(0f, 1f)
        return service.touch(action, lastX, lastY)
    }

    private fun cancelTouch() {
        if (!dragging) return
        // Ends the gesture the service accepted at the last known position so it is not left open.
        service.touch(MotionEvent.ACTION_UP, lastX, lastY)
        parent?.requestDisallowInterceptTouchEvent(false)
        dragging = false
    }
}
