/*
 * Builds a day's detail view from the trips that started on one date, their samples, events and
 * fills. The load method runs a single pass over the samples that tallies speed bands, the top
 * speed, altitude range, smoothed climb and descent, and time gaps within a trip. Per-trip routes,
 * fuel endpoints and peak forces are gathered alongside that pass. Climb tracking carries the
 * smoothing window and hysteresis anchor from sample to sample and resets both when the trip id
 * changes.
 */
package com.lanvevio.app.ui

import com.lanvevio.app.data.TripDb
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

/** Detail for one day. Everything here is derived from the day's trips and
 *  their samples/events — pure data work, no Android types. */
class DayDetail(
    val summary: DaySummary,
    val samples: List<TripDb.Sample>,
    val events: List<TripDb.Event>,
    val routes: List<List<RoutePoint>>,
    /** The day's trips, oldest first. */
    val tripsOldestFirst: List<TripDb.Trip>,
    val bands: List<Long>,
    val maxKmhAt: Long?,
    val climbM: Double,
    val descentM: Double,
    val altMin: Double?,
    val altMax: Double?,
    val fuelStart: Float?,
    val fuelEnd: Float?,
    val peakBrake: Double,
    val peakAccel: Double,
    val peakCorner: Double,
    /** Intervals where >60 s passed between samples of the same trip. */
    val gaps: List<Pair<Long, Long>>,
    /** The day's fills. */
    val fills: List<TripDb.Fill> = emptyList()
) {
    /**
     * The filter runs again on every access; nothing is cached.
     */
    val refuelEvents: List<TripDb.Event> get() = events.filter { it.kind == "refuel" }
    fun count(kind: String) = events.count { it.kind == kind }

    companion object {
        private const val GAP_MS = 60_000L
        /** Size of the trailing moving average that smooths the altitude series. */
        private const val SMOOTH_N = 15
        /** Hysteresis (m) from the last counted point before a climb or descent is counted. */
        private const val CLIMB_STEP_M = 3.0

        fun load(db: TripDb, date: LocalDate, allTrips: List<TripDb.Trip>): DayDetail? {
            val trips = allTrips.filter { Days.dateOf(it.startMs) == date }
            if (trips.isEmpty()) return null
            // The summary gets the trips newest first, while ids, routes and tripsOldestFirst use
            // oldest first.
            val summary = DaySummary.build(db, date, trips.sortedByDescending { it.startMs })
            val oldest = trips.sortedBy { it.startMs }
            val ids = oldest.map { it.id }

            val samples = db.samplesFor(ids)
            val events = db.eventsFor(ids)

            // One counter per speed band, incremented once for each sample that has a speed.
            val bands = LongArray(SpeedColors.labels.size)
            // Starting below zero lets a first reading of 0 km/h still set maxAt; maxAt stays null
            // when no sample has a speed.
            var maxKmh = -1f
            var maxAt: Long? = null
            var climb = 0.0
            var descent = 0.0
            // Smoothed-series state. Hysteresis anchor: resets at trip
            // boundaries, never at gaps.
            var anchor: Double? = null
            var anchorTrip = -1L
            val window = ArrayDeque<Double>()
            var altMin: Double? = null
            var altMax: Double? = null
            val gaps = mutableListOf<Pair<Long, Long>>()
            var prev: TripDb.Sample? = null
            for (s in samples) {
                s.kmh?.let { v ->
                    bands[SpeedColors.bandIndex(v)]++
                    if (v > maxKmh) { maxKmh = v; maxAt = s.tMs }
                }
                s.alt?.let { v ->
                    altMin = altMin?.let { m -> min(m, v) } ?: v
                    altMax = altMax?.let { m -> max(m, v) } ?: v
                    // anchorTrip still holds the previous altitude sample's trip here, so the
                    // window empties at a trip change and never averages altitudes from two trips.
                    if (anchorTrip != s.tripId) window.clear()
                    window.addLast(v)
                    if (window.size > SMOOTH_N) window.removeFirst()
                    val smoothed = window.average()
                    val a = anchor
                    // The first altitude of each trip only sets the anchor, so the height
                    // difference between trips is never counted as climb or descent.
                    if (a == null || anchorTrip != s.tripId) {
                        anchor = smoothed
                        anchorTrip = s.tripId
                    } else when {
                        // Example: anchor 100.0 m, smoothed 102.9 m counts nothing; smoothed 103.2
                        // m adds 3.2 m to climb and moves the anchor to 103.2 m.
                        smoothed - a >= CLIMB_STEP_M -> { climb += smoothed - a; anchor = smoothed }
                        a - smoothed >= CLIMB_STEP_M -> { descent += a - smoothed; anchor = smoothed }
                    }
                }
                // Example: samples of the same trip at 10:00:00 and 10:01:30 are 90 s apart, over
                // 60 s, so that interval is recorded; a change of trip never counts as a gap.
                if (prev != null && prev.tripId == s.tripId && s.tMs - prev.tMs > GAP_MS) {
                    gaps.add(prev.tMs to s.tMs)
                }
                prev = s
            }
            // fuelStart and fuelEnd are the first and last non-null fuel readings in sample order,
            // or null when there are none.
            val fuels = samples.mapNotNull { it.fuel }

            val routes = oldest.map { trip ->
                routeFrom(samples.filter { it.tripId == trip.id })
            }
            val fills = db.fillsFor(ids)
            // maxOf cannot fail on an empty list because load returned null earlier when the day
            // had no trips.
            return DayDetail(
                summary = summary, samples = samples, events = events, routes = routes,
                tripsOldestFirst = oldest, bands = bands.toList(), maxKmhAt = maxAt,
                climbM = climb, descentM = descent, altMin = altMin, altMax = altMax,
                fuelStart = fuels.firstOrNull(), fuelEnd = fuels.lastOrNull(),
                peakBrake = trips.maxOf { it.peakBrake },
                peakAccel = trips.maxOf { it.peakAccel },
                peakCorner = trips.maxOf { it.peakCorner },
                gaps = gaps, fills = fills
            )
        }
    }
}
