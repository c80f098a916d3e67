package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.lanvevio.app.TripRecorder
import com.lanvevio.app.data.Exporter
import com.lanvevio.app.data.TripDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the fills of a CSV in the form [Exporter.fuelCsv] writes (header line first), then bumps
 * [TripRecorder.version] so the fuel log reloads. Every row is read before any is stored, so a
 * file that fails to read adds nothing.
 */
internal suspend fun importCsv(context: Context, uri: Uri) {
    val count = withContext(Dispatchers.IO) {
        runCatching {
            val lines = context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readLines() }
            val fills = lines.drop(1).filter { it.isNotBlank() }.map { line ->
                val c = line.split(",")
                TripDb.Fill(
                    tMs = Exporter.local.parse(c[0])!!.time,
                    litres = c[1].toDoubleOrNull(), pricePerL = c[2].toDoubleOrNull(), cost = c[3].toDoubleOrNull(),
                    fullTank = c[4] == "yes",
                    pctBefore = c[5].toFloatOrNull(), pctAfter = c[6].toFloatOrNull(),
                    lat = c[7].toDoubleOrNull(), lon = c[8].toDoubleOrNull(),
                    auto = c[9] == "detected",
                )
            }
            val db = TripDb.get(context)
            fills.forEach { db.insertFill(it) }
            fills.size
        }.getOrNull()
    }
    if (count != null) TripRecorder.version.intValue += 1
    Toast.makeText(context, if (count != null) "$count fill-ups imported" else "Import failed", Toast.LENGTH_SHORT).show()
}
