/*
 * Builds a scrollable diagnostics screen from live readings in DashState, GMeter and DriveLog. The
 * saved log text is read on Dispatchers.IO into state, and read again each time reload is bumped,
 * which the Clear logs button does after clearing. The list shows a status card, a session card
 * only while DriveLog.active is true, and a card with the log counts and text. All the long text
 * goes through Mono, which shows it in a selectable monospace font.
 */
package com.lanvevio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.DriveLog
import com.lanvevio.app.GMeter
import com.lanvevio.app.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Live source status, the G-meter's axis learning, the running session's report and the saved drive logs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Bumping reload restarts the LaunchedEffect below, which reads the logs again; Clear logs
    // runs clearLogs in the click handler itself, outside the IO dispatcher, and then bumps it.
    var reload by remember { mutableIntStateOf(0) }
    // Null until the first read finishes, so the logs card shows its counts but no text until
    // then.
    var logs by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload) { logs = withContext(Dispatchers.IO) { DriveLog.allLogsText(context) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Diagnostics") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_ui_back), contentDescription = "Back") }
                },
                actions = {
                    TextButton(onClick = { DriveLog.clearLogs(context); reload++ }) { Text("Clear logs") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, inner.calculateTopPadding() + 4.dp, 16.dp, inner.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Stable keys let the lazy list keep each card apart as the session card appears and
            // disappears.
            item(key = "status") {
                SectionCard("Status", icon = R.drawable.ic_ui_activity) {
                    // Locale.US keeps a dot as the decimal mark, e.g. "x 0.12 · y -0.30 g"; a null
                    // reading shows "no data".
                    val raw = GMeter.nowRawG?.let { (x, y) -> "x %.2f · y %.2f g".format(Locale.US, x, y) } ?: "no data"
                    // The status lines and GMeter's report form one block; trimEnd drops trailing
                    // whitespace or newlines from the report.
                    Mono(listOf(
                        "Car speed: ${DashState.carSpeedStatus}",
                        "Phone GPS: ${DashState.gpsStatus}",
                        "Fuel & range: ${DashState.energyStatus}",
                        "Speed correction: ×${"%.3f".format(Locale.US, DashState.speedFactor)}",
                        "Low-fuel warning below ${Fmt.int(DashState.lowFuelAtPct.toDouble())}%",
                        "Accelerometer now: $raw · lateral ${GMeter.nowLatSignedG?.let { Fmt.g(it) } ?: "—"} g",
                    ).joinToString("\n") + "\n" + GMeter.reportLines().trimEnd())
                }
            }
            // DriveLog.active is checked when the list content is built, so the session card is
            // added or dropped on the next recomposition.
            if (DriveLog.active) item(key = "report") {
                SectionCard("This session") { Mono(DriveLog.buildReport()) }
            }
            item(key = "logs") {
                SectionCard("Drive logs", icon = R.drawable.ic_ui_clock) {
                    // Counted where the logs are read, so the count follows "Clear logs".
                    val saved = DriveLog.savedLogs(context).size
                    // Both counts are listed during composition, unlike the log text, which is
                    // read on the IO dispatcher.
                    val raw = DriveLog.rawLogs(context).size
                    Text("$saved reports · $raw raw logs", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Nothing is drawn until the first read finishes; an empty result reads "No
                    // drive logs saved".
                    logs?.let { Mono(it.ifEmpty { "No drive logs saved" }) }
                }
            }
        }
    }
}

/**
 * SelectionContainer lets the user select and copy the monospace text.
 */
@Composable
private fun Mono(text: String) {
    SelectionContainer {
        Text(text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}
