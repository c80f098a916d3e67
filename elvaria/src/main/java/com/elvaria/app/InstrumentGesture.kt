/*
 * Locks a gesture to the geometry seen at ACTION_DOWN. A down outside the picture discards the
 * whole gesture, later moves clamp to the edges, and up or cancel releases it.
 */
package com.elvaria.app

import android.view.MotionEvent

class InstrumentGesture {
  private var active: InstrumentGeometry? = null

  @Synchronized
  fun point(action: Int, x: Float, y: Float, geometry: InstrumentGeometry?): Pair<Float, Float>? {
    if (action == MotionEvent.ACTION_DOWN) {
      active = null
      return geometry?.point(x, y)?.also { active = geometry }
    }
    val drawn = active ?: return null
    val point = drawn.point(x, y, true)
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) active = null
    return point
  }
}
