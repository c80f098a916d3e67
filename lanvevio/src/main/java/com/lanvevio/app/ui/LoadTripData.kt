package com.lanvevio.app.ui

import android.content.Context
import com.lanvevio.app.data.TripDb

/** Loads everything for one trip. Returns null if the trip no longer exists. */
internal fun loadTripData(context: Context, tripId: Long): TripData? {
    val dao = TripDb.get(context)
    val meta = dao.trip(tripId) ?: return null
    val samples = dao.samples(tripId)
    val counts = LongArray(SpeedColors.labels.size)
    // Samples with no speed fall in no band, so the counts can total less than the sample count.
    for (s in samples) s.kmh?.let { counts[SpeedColors.bandIndex(it)]++ }
    return TripData(meta, samples, dao.events(tripId), routeFrom(samples), counts.toList(), dao.fillsFor(listOf(tripId)))
}
