package com.lanvevio.app.ui

import com.lanvevio.app.data.TripDb

/** A trip together with its samples, events, route, bands and fills. */
internal class TripData(
    val trip: TripDb.Trip,
    val samples: List<TripDb.Sample>,
    val events: List<TripDb.Event>,
    val route: List<RoutePoint>,
    val bands: List<Long>,
    val fills: List<TripDb.Fill>,
)
