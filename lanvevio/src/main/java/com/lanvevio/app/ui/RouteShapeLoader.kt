package com.lanvevio.app.ui

import android.content.Context
import com.lanvevio.app.data.TripDb

/** Route shapes of the given trips, loaded from the local DB by ascending trip id. */
internal suspend fun routeShapeOf(context: Context, trips: List<TripDb.Trip>) =
    TripDb.get(context).routeShape(trips.map { it.id }.sorted(), 300)
