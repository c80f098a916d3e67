/*
 * Shows one recorded trip: it loads the trip's data off the main thread, then draws a top bar with
 * the date, start and end times, GPX export and delete, above three tabs (overview, charts,
 * events) that all read the same TripData. TripDetailScreen owns the loading state (data, missing,
 * reloadKey) and re-runs loadTripData when the trip id changes, when the recorder's version
 * changes while this trip is recording, or when reloadKey is bumped. EventRows lets a refuel row
 * open the fill editor, and a saved change travels back up through onFuelChanged to bump
 * reloadKey, so the whole screen re-reads. eventColor maps event kind strings to the colours that
 * the rows and legends use.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package com.lanvevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.R
import com.lanvevio.app.TripRecorder
import com.lanvevio.app.data.TripDb
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry point for one trip; onBack is called from the back arrow and again once a confirmed delete
 * finishes.
 */
@Composable
fun TripDetailScreen(tripId: Long, onBack: () -> Unit) {
    // The context is captured once here because both the background load and deleteTrip need it.
    val context = LocalContext.current
    // Reading the recorder's version through a delegate makes this screen recompose on every bump,
    // which feeds the reload key below.
    val recVer by TripRecorder.version
    // Recomputed on each recomposition, so the "now" label, the hidden delete button and the live
    // reloads all switch off as soon as recording moves to another trip or stops.
    val recordingThis = TripRecorder.recordingTripId == tripId
    // Stays null until the first load returns, and the body shows a spinner during that time.
    var data by remember { mutableStateOf<TripData?>(null) }
    // Set when a load returns null; nothing here sets it back to false, and it is checked before
    // data in the body, so "Trip not found" wins over any older data.
    var missing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Bumped after a fill edit so the trip data re-reads.
    var reloadKey by remember { mutableStateOf(0) }
    // The returned function takes a list of trip ids, a file name and a title.
    val exportGpx = rememberGpxExport()

    // Reload the trip when opened, when the live recording's version bumps
    // (only while this trip is recording), or after a fill edit.
    LaunchedEffect(tripId, if (recordingThis) recVer else 0, reloadKey) {
        // Database reads run on the IO dispatcher, off the main thread.
        // A trip that no longer exists yields null for the whole load.
        val loaded = withContext(Dispatchers.IO) { loadTripData(context, tripId) }
        // A null result keeps the previous data but flips missing, so a trip deleted during a live
        // reload shows as not found.
        if (loaded == null) missing = true else data = loaded
    }

    // Body states are chosen in order: not found, then loading, then the tabbed content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Before the load finishes, the title falls back to the plain word "Trip"
                        // and no subtitle is shown.
                        val trip = data?.trip
                        Text(
                            if (trip != null) Fmt.dayLabel(trip.startMs) else "Trip",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // The subtitle ends with "now" while this trip records, with the formatted
                        // end time once it is set, and with "?" when a finished trip has no end
                        // time.
                        if (trip != null) {
                            Text(
                                "${Fmt.time(trip.startMs)} \u2192 ${if (recordingThis) "now" else trip.endMs?.let { Fmt.time(it) } ?: "?"}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_ui_back), contentDescription = "Back")
                    }
                },
                actions = {
                    data?.trip?.let { t ->
                        IconButton(onClick = {
                            exportGpx(
                                listOf(tripId),
                                "drive-${Days.dateOf(t.startMs)}-${Fmt.time(t.startMs).replace(":", "")}.gpx",
                                "Drive ${Fmt.dayLabel(t.startMs)} ${Fmt.time(t.startMs)}",
                            )
                        }) {
                            // Only this trip's id is exported; colons are stripped from the start
                            // time in the file name, so a time shown as 08:05 becomes 0805 after
                            // the date.
                            Icon(ImageVector.vectorResource(R.drawable.ic_ui_export), contentDescription = "Export GPX")
                        }
                    }
                    if (!recordingThis && data != null) {
                        // Delete is hidden while this trip is still being recorded and until data
                        // has loaded.
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(ImageVector.vectorResource(R.drawable.ic_ui_trash), contentDescription = "Delete")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        val d = data
        // The padding from the Scaffold is applied in every branch so nothing draws under the top
        // bar.
        when {
            missing -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Trip not found")
            }
            d == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> TripContent(d, Modifier.padding(padding)) { reloadKey++ }
        }
    }

    if (confirmDelete) {
        // The confirm button closes the dialog before deleteTrip runs, and it hands onBack to
        // deleteTrip as the callback that leaves the screen.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete trip?") },
            text = { Text("Removes this trip from your records.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    TripRecorder.deleteTrip(context, tripId) { onBack() }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Hosts the tab row and a single scrolling column whose content switches with the selected tab;
 * onFuelChanged is passed through only to the events tab.
 */
@Composable
private fun TripContent(d: TripData, modifier: Modifier, onFuelChanged: () -> Unit) {
    // Saveable, so the chosen tab survives configuration changes such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The events title carries a count only when there are events, e.g. three events give "Events
    // (3)".
    val tabTitles = listOf("Overview", "Charts", if (d.events.isEmpty()) "Events" else "Events (${d.events.size})")
    Column(modifier.fillMaxSize()) {
        PrimaryTabRow(
            selectedTabIndex = tab,
            containerColor = MaterialTheme.colorScheme.background,
        ) {
            tabTitles.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i },
                    text = { Text(title) }, unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A zero-height item still gets the 12dp spacedBy gap after it, which puts a 12dp
            // margin above the first card.
            Spacer(Modifier.height(0.dp))
            // Index 0 is overview and 1 is charts; any other index falls through to events.
            when (tab) {
                0 -> TripOverview(d)
                1 -> TripCharts(d)
                else -> TripEvents(d, onFuelChanged)
            }
            // Adds to the 12dp gap before it, leaving 24dp of space below the last card.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Shows the route map with its legend and the headline numbers, then a details grid and a grid of
 * g-force peaks.
 */
@Composable
private fun TripOverview(d: TripData) {
    val t = d.trip
    val cs = MaterialTheme.colorScheme
    // Tank capacity comes from shared dashboard state and feeds both the economy and the litres
    // estimates.
    val capacity = DashState.tankLitres
    // Nullable: when no km/L can be given, Economy shows a dash with an empty unit.
    val kmpl = t.kmPerL(capacity)

    // ── Hero: route map + key numbers ──
    SectionCard {
        // A route needs at least two points to draw; otherwise an explanation is shown instead of
        // the map and legend.
        if (d.route.size >= 2) {
            Box(Modifier.clip(RoundedCornerShape(14.dp)), contentAlignment = Alignment.TopStart) {
                RouteMap(points = d.route, heightDp = 260)
            }
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Legend(src = R.drawable.ic_ui_flag, color = EventColors.refuel, label = "Refuel")
                Legend(src = R.drawable.ic_ui_alert, color = EventColors.turn(), label = "Sharp turn")
                Legend(src = R.drawable.ic_ui_activity, color = MaterialTheme.colorScheme.secondary, label = "Acceleration")
                Legend(src = R.drawable.ic_ui_check_circle, color = EventColors.resumed, label = "AA resumed")
            }
        } else {
            Text(
                "No route recorded for this trip (it was recorded before route support, or there was no GPS fix).",
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(14.dp))
        // Each KeyStat holds a label, a formatted value and an optional unit.
        KeyStats(
            listOf(
                KeyStat("Distance", Fmt.km(t.distanceM), "km"),
                KeyStat("Time", Fmt.duration(t.durationMs)),
                KeyStat("Average", Fmt.int(t.avgMovingKmh), "km/h"),
                KeyStat(
                    "Economy",
                    kmpl?.let { Fmt.one(it) } ?: "—",
                    if (kmpl != null) "km/L" else "",
                ),
            )
        )
    }

    // ── Details grid ──
    SectionCard(title = "Details", icon = R.drawable.ic_ui_bars) {
        // Each tile is a lambda that receives the Modifier StatGrid hands it, so the grid decides
        // the tile sizes.
        StatGrid(
            listOf(
                { m -> StatTile("Moving time", Fmt.duration(t.movingMs), sub = "idle ${Fmt.duration(t.idleMs)}", modifier = m) },
                { m -> StatTile("Top speed", Fmt.int(t.maxKmh), "km/h", modifier = m) },
                { m ->
                    val litres = t.fuelUsedL(capacity)
                    // The sub line prefers a litres estimate; without one it shows the km/L
                    // requirement only when economy is also unknown, and otherwise it is left
                    // empty.
                    val sub = litres?.let { "≈ ${Fmt.one(it)} L" }
                        ?: if (kmpl == null) "km/L needs ≥3% & 15 km" else null
                    // The main value is the used fuel percentage; when it is null, a dash is shown
                    // and the unit is dropped.
                    StatTile("Fuel used", t.fuelUsedPct?.let { Fmt.int(it.toDouble()) } ?: "—", if (t.fuelUsedPct != null) "%" else "", sub = sub, modifier = m)
                },
                { m ->
                    StatTile(
                        "Range", t.rangeEndKm?.let { Fmt.int(it.toDouble()) } ?: "—", if (t.rangeEndKm != null) "km" else "",
                        sub = t.rangeStartKm?.let { "started at ${Fmt.int(it.toDouble())} km" }, modifier = m,
                    )
                },
                { m ->
                    StatTile("Altitude", if (t.altMin != null) "${Fmt.int(t.altMin!!)}–${Fmt.int(t.altMax!!)}" else "—",
                        if (t.altMin != null) "m" else "", modifier = m)
                },
                { m ->
                    StatTile("Hard events", t.hardEvents.toString(), sub = "braking · accel · turns",
                        accent = if (t.hardEvents > 0) cs.secondary else null, modifier = m)
                },
            ),
        )
    }

    // ── G-force peaks ──
    SectionCard(title = "G-force peaks", icon = R.drawable.ic_gforce) {
        StatGrid(
            listOf(
                { m -> StatTile("Braking", Fmt.g(t.peakBrake), "g", accent = EventColors.brake(), modifier = m) },
                { m -> StatTile("Accelerating", Fmt.g(t.peakAccel), "g", accent = EventColors.accel(), modifier = m) },
                { m -> StatTile("Cornering", Fmt.g(t.peakCorner), "g", accent = EventColors.turn(), modifier = m) },
                { m -> StatTile("Overall", Fmt.g(t.peakG), "g", modifier = m) },
            ),
        )
    }
}

/**
 * Draws the speed, fuel, range, altitude and g-force line charts over one shared time axis, plus
 * the speed-band bars.
 */
@Composable
private fun TripCharts(d: TripData) {
    val t = d.trip
    // The axis starts at the first sample and falls back to the trip start when there are no
    // samples.
    val t0 = d.samples.firstOrNull()?.tMs ?: t.startMs
    // The axis ends at the last sample, or at the trip end, or at the current time when a trip
    // with no samples has no end yet.
    val t1 = d.samples.lastOrNull()?.tMs ?: (t.endMs ?: System.currentTimeMillis())
    val cs = MaterialTheme.colorScheme

    // Speed over time.
    SectionCard(title = "Speed", icon = R.drawable.ic_speed) {
        // Speed plots from a fixed floor of 0 km/h.
        LineChart(
            series = listOf(Series("Speed", cs.primary, d.samples.map { it.tMs to it.kmh }, fill = true)),
            startMs = t0, endMs = t1, yFormat = { "${it.toInt()} km/h" }, yMin = 0f,
        )
    }

    // Time-in-speed-band bar chart.
    SectionCard(title = "Time per speed band", icon = R.drawable.ic_ui_bars) {
        Text("km/h", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // Draws one bar per speed band from the trip's precomputed band totals.
        SpeedBandBars(d.bands)
    }

    // Fuel and range, one chart each.
    SectionCard(title = "Fuel & range", icon = R.drawable.ic_ui_fuel) {
        val green = FuelColors.green()
        // Fuel and range use separate 120dp charts, one series each, on the same start and end
        // times.
        LineChart(
            series = listOf(Series("Fuel %", green, d.samples.map { it.tMs to it.fuel }, fill = true)),
            startMs = t0, endMs = t1, height = 120,
            yFormat = { "${it.toInt()}%" },
        )
        Spacer(Modifier.height(12.dp))
        LineChart(
            series = listOf(Series("Range km", cs.primary, d.samples.map { it.tMs to it.rangeKm })),
            startMs = t0, endMs = t1, height = 120,
            yFormat = { "${it.toInt()} km" },
        )
    }

    // Altitude.
    SectionCard(title = "Altitude", icon = R.drawable.ic_ui_terrain) {
        // Altitude samples may be null; the nullable value is converted to Float for the series.
        LineChart(
            series = listOf(Series("Altitude", Color(0xFF9575CD), d.samples.map { it.tMs to it.alt?.toFloat() }, fill = true)),
            startMs = t0, endMs = t1, height = 120, yFormat = { "${it.toInt()} m" },
        )
    }

    // G-force: signed braking/accel + sideways once the axes are known, else total g.
    SectionCard(title = "G-force", icon = R.drawable.ic_gforce) {
        // A single sample with a known forward axis switches the card to the split view.
        val hasAxes = d.samples.any { it.gLong != null }
        if (hasAxes) {
            // The split view plots signed forward and sideways g, symmetric around zero; Locale.US
            // keeps a decimal point, so 1.24 formats as "1.2 g" whatever the device language.
            LineChart(
                series = listOf(
                    Series("Forward (+accel / −brake)", EventColors.refuel,
                        d.samples.map { it.tMs to it.gLong }),
                    Series("Sideways", EventColors.turn(),
                        d.samples.map { it.tMs to it.gLat }),
                ),
                startMs = t0, endMs = t1, yFormat = { "%.1f g".format(Locale.US, it) }, symmetric = true,
            )
        } else {
            // Without axes, total g is drawn from a 0 floor, with a note explaining why there is
            // no split.
            LineChart(
                series = listOf(Series("Total g", EventColors.refuel,
                    d.samples.map { it.tMs to it.gTotal }, fill = true)),
                startMs = t0, endMs = t1, yMin = 0f, yFormat = { "%.1f g".format(Locale.US, it) },
            )
            Text("Braking/sideways split appears once the car's axes are learned.",
                color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * An empty event list shows a short message and returns from the card lambda early, so EventRows
 * never runs with an empty list.
 */
@Composable
private fun TripEvents(d: TripData, onFuelChanged: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    SectionCard(title = "Events", icon = R.drawable.ic_ui_flag) {
        if (d.events.isEmpty()) {
            Text("No events — smooth drive.", color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            return@SectionCard
        }
        // Fills are passed along so that refuel rows can be labelled and edited.
        EventRows(d.events, d.fills, onFuelChanged)
    }
}

/** The event rows of a trip or a day; a refuel row opens the same fill editor the Fuel screen uses. */
@Composable
internal fun EventRows(events: List<TripDb.Event>, fills: List<TripDb.Fill>, onFuelChanged: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // While this is non-null the editor dialog is shown for that fill.
    var editFill by remember { mutableStateOf<TripDb.Fill?>(null) }
    // Closing the dialog always clears editFill; only a reported change calls onFuelChanged, which
    // on the trip screen bumps reloadKey.
    editFill?.let { fill ->
        EditFillDialog(fill) { changed ->
            editFill = null
            if (changed) onFuelChanged()
        }
    }
    // A divider goes between rows, never before the first one.
    events.forEachIndexed { i, e ->
        if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = cs.outlineVariant)
        // Only refuel rows are clickable; if fillForEvent finds no fill, editFill stays null and
        // no dialog opens.
        Row(
            if (e.kind == "refuel")
                Modifier.clickable { editFill = fillForEvent(e, fills) }
            else Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 56dp time column keeps the dots and texts lined up from row to row.
            Text(Fmt.time(e.tMs), modifier = Modifier.width(56.dp), color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge)
            // The dot is drawn with an empty label because the row's own text follows it.
            LegendDot(eventColor(e.kind), "")
            Spacer(Modifier.width(4.dp))
            // Refuel rows build their label from the matching fill; every other kind shows the
            // event's stored text.
            Text(if (e.kind == "refuel") refuelLabel(e, fills) else e.text,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Both "gap" and "aa_disconnected" share the gap colour, and any kind not listed gets the fallback
 * colour.
 */
@Composable
internal fun eventColor(kind: String): Color = when (kind) {
    "hard_brake" -> EventColors.brake()
    "hard_accel" -> EventColors.accel()
    "sharp_turn" -> EventColors.turn()
    "gap", "aa_disconnected" -> EventColors.gap
    "aa_resumed" -> EventColors.resumed
    "refuel" -> EventColors.refuel
    else -> EventColors.other
}
