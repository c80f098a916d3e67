package com.lanvevio.app.ui

import com.lanvevio.app.data.TripDb

/**
 * The car's last known state, taken from the newest trip.
 *
 * `atMs` is the trip's `end_ms`, or its `start_ms` while it has none. A `fuel_end`
 * outside 0..100 or a negative range counts as no reading at all. `parked` is true
 * when the trip's last event is an engine-off.
 */
class CarStatus(
    val fuelPct: Float?,
    val rangeKm: Float?,
    val atMs: Long,
    val lat: Double?,
    val lon: Double?,
    val parked: Boolean
) {
    companion object {
        /**
         * Null only when there is no trip at all. Fuel, range and position are each null on their
         * own when the newest trip lacks them or holds an out-of-range reading.
         */
        fun load(db: TripDb): CarStatus? {
            val t = db.lastTrip() ?: return null
            val pos = db.lastPosition(t.id)
            return CarStatus(
                fuelPct = t.fuelEnd?.takeIf { it in 0f..100f },
                rangeKm = t.rangeEndKm?.takeIf { it >= 0 },
                atMs = t.endMs ?: t.startMs,
                lat = pos?.first,
                lon = pos?.second,
                parked = db.lastEventKind(t.id) == "engine_off"
            )
        }
    }
}
