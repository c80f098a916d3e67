/*
 * Combines fills and trips from the database with DashState's tank size into one FuelStats value.
 */
package com.lanvevio.app.ui

import android.content.Context
import com.lanvevio.app.DashState
import com.lanvevio.app.data.TripDb

/**
 * Not suspending, so the reads run on the caller's thread.
 */
internal fun loadFuelStats(context: Context): FuelStats {
    val db = TripDb.get(context)
    return FuelStats(
        db.fills(),
        db.trips(),
        DashState.tankLitres
    )
}
