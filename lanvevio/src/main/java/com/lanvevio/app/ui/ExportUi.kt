package com.lanvevio.app.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lanvevio.app.data.Exporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns an action `(ids, file, title) -> Unit` that opens the system save
 * dialog (CreateDocument) with the suggested file name and, once a location is
 * chosen, writes the GPX for the given ids and title there.
 */
@Composable
fun rememberGpxExport(): (List<Long>, String, String) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the ids and title while the save dialog is open, because the launcher only carries the
    // suggested file name.
    val pending = remember { mutableStateOf<Pair<List<Long>, String>?>(null) }
    val maker = ActivityResultContracts.CreateDocument("application/gpx+xml")
    // Pending is cleared on every result, so a cancelled dialog (null uri) drops the request
    // instead of reusing it later.
    val launcher = rememberLauncherForActivityResult(contract = maker, onResult = { uri: Uri? ->
        val p = pending.value
        pending.value = null
        if (uri != null && p != null) scope.launch {
            // Any exception while writing shows "Export failed" instead of crashing.
            val ok = withContext(Dispatchers.IO) { runCatching { Exporter.gpx(context, uri, p.first, p.second) }.isSuccess }
            Toast.makeText(context, if (ok) "Route exported" else "Export failed", Toast.LENGTH_SHORT).show()
        }
    })
    // Keyed on the launcher so callers get a stable lambda.
    return remember(launcher) { { ids, file, title -> pending.value = ids to title; launcher.launch(file) } }
}
