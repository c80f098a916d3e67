/*
 * Inserts or updates a fill on the IO dispatcher, then increments a reload counter.
 */
package com.lanvevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.lanvevio.app.data.TripDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveFillAndReload(context: Context, saved: TripDb.Fill, reload: MutableIntState) {
    withContext(Dispatchers.IO) {
        val db = TripDb.get(context)
        // Id 0 means the fill is new and gets inserted; otherwise it is updated.
        if (saved.id == 0L) db.insertFill(saved) else db.updateFill(saved)
    }
    // Back on the caller's context, a counter at 3 becomes 4, which tells readers to reload.
    reload.intValue = reload.intValue + 1
}
