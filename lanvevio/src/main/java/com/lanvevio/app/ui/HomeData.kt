package com.lanvevio.app.ui

import com.lanvevio.app.data.TripDb

/** Everything the dashboard needs, held as in-memory values. */
internal class HomeData(
    val trips: List<TripDb.Trip>,
    val days: List<DaySummary>,
    val car: CarStatus?,
    val fuel: FuelStats,
)
