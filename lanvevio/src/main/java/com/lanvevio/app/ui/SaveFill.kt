/*
 * Writes a fill on the IO dispatcher, then reports success through the callback.
 */
package com.lanvevio.app.ui

import android.content.Context
import com.lanvevio.app.data.TripDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveFill(
    context: Context,
    saved: TripDb.Fill,
    onDone: (Boolean) -> Unit,
) {
    withContext(Dispatchers.IO) {
        val db = TripDb.get(context)
        // Id 0 means a new fill to insert; any other id is updated.
        if (saved.id == 0L) db.insertFill(saved) else db.updateFill(saved)
    }
    // Reached only if the write did not throw, so false is never passed.
    onDone(true)
}
