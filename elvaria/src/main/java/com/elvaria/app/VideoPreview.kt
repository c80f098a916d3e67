/*
 * Keeps the latest video frame in a reusable bitmap and exposes it as a MirrorSession.FrameSource
 * that paints it onto an output canvas. update and clear change the bitmap and bump serial under
 * the VideoPreview lock. Each source remembers the serial it last drew and redraws only when that
 * serial has moved. A redraw marks the frame fresh, and it stays fresh until submitted() is
 * called.
 */
package com.elvaria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

class VideoPreview {
    /**
     * FILTER_BITMAP_FLAG smooths the image when draw scales it into the target area.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null
    // Bumped on every change so frame sources know when to redraw.
    private var serial = 0L

    @Synchronized
    fun update(frame: Bitmap) {
        val current = bitmap
        // A new buffer is allocated only when the frame size changes. For example, a 1920x1080
        // frame arriving after 1280x720 frames recycles the old buffer, while further 1920x1080
        // frames reuse the new one.
        val target = if (current == null || current.width != frame.width || current.height != frame.height) {
            current?.recycle()
            Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888).also { bitmap = it }
        } else {
            current
        }
        // Copying the pixels means the stored image no longer depends on the caller's frame object
        // after update returns.
        Canvas(target).drawBitmap(frame, 0f, 0f, paint)
        serial++
    }

    @Synchronized
    fun clear() {
        bitmap?.recycle()
        bitmap = null
        serial++
    }

    fun source(
        profile: StreamProfile,
        displayArea: OutputDisplayArea,
        geometry: (InstrumentGeometry) -> Unit,
    ): MirrorSession.FrameSource = object : MirrorSession.FrameSource {
        private val area = RectF()
        // Starts at -1 so the first update, which moves serial from 0 to 1, always triggers a
        // draw.
        private var drawn = -1L
        private var fresh = false
        // layout writes this without the preview lock, and draw reads it under the lock. Volatile
        // makes the write visible to draw.
        @Volatile
        private var canvasProfile = profile

        // Reports true only when there is an image that has not been drawn yet, or one that was
        // drawn but not yet submitted.
        override fun hasFreshFrame(): Boolean = synchronized(this@VideoPreview) {
            bitmap != null && (drawn != serial || fresh)
        }

        override fun freshFrame(): Boolean = fresh

        override fun layout(profile: StreamProfile) {
            canvasProfile = profile
        }

        override fun draw(canvas: Canvas, paint: Paint, frame: Int): Boolean = synchronized(this@VideoPreview) {
            val image = bitmap ?: return false
            // When serial is unchanged, the canvas is left untouched and the call still returns
            // true.
            if (drawn != serial) {
                val shape = InstrumentGeometry.create(
                    canvas.width,
                    canvas.height,
                    image.width,
                    image.height,
                    canvasProfile,
                    displayArea,
                )
                area.set(shape.left, shape.top, shape.right, shape.bottom)
                // The black fill covers everything outside the image area, such as letterbox bars.
                canvas.drawColor(Color.BLACK)
                canvas.save()
                canvas.clipRect(
                    shape.clipLeft,
                    shape.clipTop,
                    shape.clipRight,
                    shape.clipBottom,
                )
                canvas.drawBitmap(image, null, area, this@VideoPreview.paint)
                // Restoring here keeps the clip from affecting later drawing on the same canvas.
                canvas.restore()
                // The caller receives the geometry only on frames that were actually redrawn.
                geometry(shape)
                drawn = serial
                fresh = true
            }
            true
        }

        override fun submitted() {
            fresh = false
        }
    }
}
