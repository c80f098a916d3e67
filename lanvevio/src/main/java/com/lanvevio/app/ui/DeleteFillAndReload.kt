/*
 * Deletes a fill on the IO dispatcher, then bumps a counter so observers reload.
 */
package com.lanvevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.lanvevio.app.data.TripDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteFillAndReload(context: Context, f: TripDb.Fill, reload: MutableIntState) {
    withContext(Dispatchers.IO) { TripDb.get(context).deleteFill(f.id) }
    // Runs only after the delete returns; a throw skips the reload.
    reload.intValue = reload.intValue + 1
}
