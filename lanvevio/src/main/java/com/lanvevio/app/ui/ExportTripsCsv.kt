/*
 * Exports trips as CSV to the given URI on the IO dispatcher, passing DashState.tankLitres; any
 * thrown error becomes an "Export failed" toast instead of propagating.
 */
package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri
import com.lanvevio.app.DashState
import com.lanvevio.app.data.Exporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportTripsCsv(context: Context, uri: Uri) {
    val ok = withContext(Dispatchers.IO) {
        runCatching { Exporter.tripsCsv(context, uri, DashState.tankLitres) }.isSuccess
    }
    showToast(context, if (ok) "Trips exported" else "Export failed")
}
