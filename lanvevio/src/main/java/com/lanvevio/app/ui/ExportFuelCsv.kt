/*
 * Writes the fuel log as CSV to the chosen URI on the IO dispatcher, then shows a short toast with
 * the result.
 */
package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.lanvevio.app.data.Exporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportFuelCsv(context: Context, uri: Uri) {
    val ok = withContext(Dispatchers.IO) {
        // Any exception from the export becomes false instead of propagating.
        runCatching { Exporter.fuelCsv(context, uri); true }.getOrDefault(false)
    }
    Toast.makeText(context, if (ok) "Fuel log exported" else "Export failed", Toast.LENGTH_SHORT).show()
}
