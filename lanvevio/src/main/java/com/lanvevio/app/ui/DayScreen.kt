/*
 * Shows one calendar day of recorded trips as a screen with a top bar and three tabs. DayScreen
 * reads all trips off the main thread, derives the sorted dates that have trips for the previous
 * and next arrows, and builds a DayDetail for the chosen date. The tabs then hand that DayDetail
 * to DayOverview, DayCharts or DayEvents. The read reruns when the date, the recorder's version or
 * reloadKey changes, the last bumped through the Events tab's callback. Going back, changing day
 * and opening a trip are all passed up through callbacks.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.lanvevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One day: its routes on one map, totals, its trips (each opens its detail), charts and events.
 *  The arrows move to the previous or next day that has trips. */
@Composable
fun DayScreen(date: LocalDate, onBack: () -> Unit, onTrip: (Long) -> Unit, onDay: (LocalDate) -> Unit) {
    val context = LocalContext.current
    val version by TripRecorder.version
    // detail stays null both before the first read and when the day yields nothing; loaded tells
    // those two cases apart further down.
    var detail by remember { mutableStateOf<DayDetail?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Every distinct trip date in ascending order; only used to find the neighbouring days for the
    // arrows.
    var days by remember { mutableStateOf(emptyList<LocalDate>()) }
    // Bumped after a fill edit so the day re-reads.
    var reloadKey by remember { mutableIntStateOf(0) }
    val exportGpx = rememberGpxExport()

    // Keyed on date, version and reloadKey, so a change to any of them cancels a running read and
    // starts a new one.
    LaunchedEffect(date, version, reloadKey) {
        withContext(Dispatchers.IO) {
            val db = TripDb.get(context)
            val trips = db.trips()
            // Dates come from each trip's startMs only, so a trip is listed under the day it
            // started.
            days = trips.map { Days.dateOf(it.startMs) }.distinct().sorted()
            detail = DayDetail.load(db, date, trips)
        }
        // Neither loaded nor detail is reset when the date changes, so after the first read the
        // previous day stays on screen until the new read finishes, and the spinner shows only
        // before the first read.
        loaded = true
    }
    // prev is the latest trip day before date and next the earliest after it; e.g. with trip days
    // on the 3rd, 5th and 9th and date the 5th, the arrows go to the 3rd and the 9th. A date with
    // no trips of its own still finds both neighbours.
    val prev = days.lastOrNull { it < date }
    val next = days.firstOrNull { it > date }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(Fmt.dayLabel(Days.startMs(date)), style = MaterialTheme.typography.titleLarge)
                        // The subtitle appears once a detail is loaded and pluralises the count:
                        // "1 trip", "2 trips".
                        detail?.summary?.let { s ->
                            Text(
                                "${s.trips.size} trip${if (s.trips.size == 1) "" else "s"} · ${Fmt.km(s.distanceM)} km",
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
                    IconButton(onClick = { prev?.let(onDay) }, enabled = prev != null) {
                        // The arrow is disabled when there is no earlier trip day, so onDay only
                        // ever receives dates that have trips.
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous day")
                    }
                    IconButton(onClick = { next?.let(onDay) }, enabled = next != null) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next day")
                    }
                    detail?.let { d ->
                        IconButton(onClick = {
                            exportGpx(d.tripsOldestFirst.map { it.id }, "drives-$date.gpx", "Drives ${Fmt.dayLabel(Days.startMs(date))}")
                        }) {
                            // Export appears only once a detail exists and sends the day's trip
                            // ids oldest first, naming the file from LocalDate's yyyy-MM-dd text.
                            Icon(ImageVector.vectorResource(R.drawable.ic_ui_export), contentDescription = "Export GPX")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        val d = detail
        // Branch order matters: a null detail after the read shows the empty message, and before
        // it the spinner.
        when {
            d == null && loaded -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No trips on this day")
            }
            d == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> Column(Modifier.fillMaxSize().padding(padding)) {
                // The Events title carries a count only when there are events, e.g. "Events (3)".
                val titles = listOf("Overview", "Charts", if (d.events.isEmpty()) "Events" else "Events (${d.events.size})")
                // The selected index is read and written in DayTabs.selected rather than held in
                // state remembered by this screen.
                PrimaryTabRow(selectedTabIndex = DayTabs.selected, containerColor = MaterialTheme.colorScheme.background) {
                    titles.forEachIndexed { i, title ->
                        Tab(selected = DayTabs.selected == i, onClick = { DayTabs.selected = i },
                            text = { Text(title) }, unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // With spacedBy(12.dp), this zero-height spacer leaves a 12 dp gap above the
                    // first card.
                    Spacer(Modifier.height(0.dp))
                    // Any index other than 0 and 1 falls through to Events, which gets a callback
                    // that bumps reloadKey.
                    when (DayTabs.selected) {
                        0 -> DayOverview(d, onTrip)
                        1 -> DayCharts(d)
                        else -> DayEvents(d) { reloadKey++ }
                    }
                    // The 12 dp spacer plus the 12 dp spacing before it leaves 24 dp below the
                    // last card.
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

/**
 * Overview tab: a card with the map and headline stats, the numbered trip list, a grid of detail
 * tiles and a grid of g-force peaks.
 */
@Composable
private fun DayOverview(d: DayDetail, onTrip: (Long) -> Unit) {
    val s = d.summary
    val cs = MaterialTheme.colorScheme
    val capacity = DashState.tankLitres
    // The tank size from DashState is passed to kmPerL; a null result shows a dash with no unit in
    // the Economy stat.
    val kmpl = s.kmPerL(capacity)
    SectionCard {
        // The map is drawn only if at least one route has two or more points.
        if (d.routes.any { it.size >= 2 }) {
            Box(Modifier.clip(RoundedCornerShape(14.dp))) { MultiRouteMap(d.routes, heightDp = 260) }
            Spacer(Modifier.height(14.dp))
        }
        KeyStats(
            listOf(
                KeyStat("Distance", Fmt.km(s.distanceM), "km"),
                KeyStat("Driving", Fmt.duration(s.movingMs)),
                KeyStat("Average", Fmt.int(s.avgMovingKmh), "km/h"),
                KeyStat("Economy", kmpl?.let { Fmt.one(it) } ?: "—", if (kmpl != null) "km/L" else ""),
            )
        )
    }

    // Numbered like the badges on the map: oldest first.
    SectionCard(title = "Trips", icon = R.drawable.ic_ui_car) {
        d.tripsOldestFirst.forEachIndexed { i, t ->
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = cs.outlineVariant)
            // The whole row opens that trip by passing its id to onTrip.
            Row(Modifier.clickable { onTrip(t.id) }, verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}", modifier = Modifier.width(28.dp), color = cs.primary, style = MaterialTheme.typography.titleMedium)
                Column(Modifier.weight(1f)) {
                    // A trip without an endMs shows "now" as its end.
                    Text("${Fmt.time(t.startMs)} → ${t.endMs?.let { Fmt.time(it) } ?: "now"}",
                        style = MaterialTheme.typography.bodyLarge)
                    Text("${Fmt.km(t.distanceM)} km · ${Fmt.duration(t.movingMs)} · max ${Fmt.int(t.maxKmh)} km/h",
                        color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    SectionCard(title = "Details", icon = R.drawable.ic_ui_bars) {
        // Idle time is engine-on minus moving, clamped at zero, e.g. 50 min on and 42 min moving
        // give 8 min idle. The gauge and climb tiles rely on fuelEnd being set whenever fuelStart
        // is, and altMax whenever altMin is.
        StatGrid(
            listOf(
                { m -> StatTile("Top speed", Fmt.int(s.maxKmh), "km/h", m, sub = d.maxKmhAt?.let { "at ${Fmt.time(it)}" }) },
                { m -> StatTile("Engine on", Fmt.duration(s.engineOnMs), modifier = m, sub = "idle ${Fmt.duration((s.engineOnMs - s.movingMs).coerceAtLeast(0L))}") },
                { m ->
                    StatTile("Fuel used", s.fuelUsedPct?.let { Fmt.int(it.toDouble()) } ?: "—", if (s.fuelUsedPct != null) "%" else "", m,
                        sub = s.fuelUsedL(capacity)?.let { "≈ ${Fmt.one(it)} L" })
                },
                { m ->
                    StatTile("Gauge", if (d.fuelStart != null) "${Fmt.int(d.fuelStart.toDouble())}→${Fmt.int(d.fuelEnd!!.toDouble())}" else "—",
                        if (d.fuelStart != null) "%" else "", m,
                        sub = if (s.refuels > 0) "${s.refuels} refuel${if (s.refuels == 1) "" else "s"}" else null)
                },
                { m ->
                    StatTile("Climb", Fmt.int(d.climbM), "m", m, sub = "descent ${Fmt.int(d.descentM)} m" +
                        (if (d.altMin != null) " · ${Fmt.int(d.altMin)}–${Fmt.int(d.altMax!!)} m" else ""))
                },
                { m ->
                    StatTile("Hard events", s.hardEvents.toString(), modifier = m, sub = "braking · accel · turns",
                        accent = if (s.hardEvents > 0) cs.secondary else null)
                },
            )
        )
    }

    // Three tiles, so the grid's second row holds Cornering beside a half-width spacer.
    SectionCard(title = "G-force peaks", icon = R.drawable.ic_gforce) {
        StatGrid(
            listOf(
                { m -> StatTile("Braking", Fmt.g(d.peakBrake), "g", m, accent = EventColors.brake()) },
                { m -> StatTile("Accelerating", Fmt.g(d.peakAccel), "g", m, accent = EventColors.accel()) },
                { m -> StatTile("Cornering", Fmt.g(d.peakCorner), "g", m, accent = EventColors.turn()) },
            )
        )
    }
}

/**
 * Charts tab: speed, time per speed band, fuel and altitude, with the three line charts sharing
 * one time range.
 */
@Composable
private fun DayCharts(d: DayDetail) {
    val cs = MaterialTheme.colorScheme
    // The range runs from the first to the last sample; with no samples it falls back to the
    // summary's first start and last end.
    val t0 = d.samples.firstOrNull()?.tMs ?: d.summary.firstStart
    val t1 = d.samples.lastOrNull()?.tMs ?: d.summary.lastEnd
    SectionCard(title = "Speed", icon = R.drawable.ic_speed) {
        // Only the speed chart passes yMin = 0f; the fuel and altitude charts leave it unset.
        LineChart(
            series = listOf(Series("Speed", cs.primary, d.samples.map { it.tMs to it.kmh }, fill = true)),
            startMs = t0, endMs = t1, yFormat = { "${it.toInt()} km/h" }, yMin = 0f,
        )
    }
    SectionCard(title = "Time per speed band", icon = R.drawable.ic_ui_bars) {
        SpeedBandBars(d.bands)
    }
    SectionCard(title = "Fuel", icon = R.drawable.ic_ui_fuel) {
        LineChart(
            series = listOf(Series("Fuel %", FuelColors.green(), d.samples.map { it.tMs to it.fuel }, fill = true)),
            startMs = t0, endMs = t1, height = 120, yFormat = { "${it.toInt()}%" },
        )
    }
    SectionCard(title = "Altitude", icon = R.drawable.ic_ui_terrain) {
        // The altitude is converted with a safe call, so samples without one put null values into
        // the series.
        LineChart(
            series = listOf(Series("Altitude", Color(0xFF9575CD), d.samples.map { it.tMs to it.alt?.toFloat() }, fill = true)),
            startMs = t0, endMs = t1, height = 120, yFormat = { "${it.toInt()} m" },
        )
    }
}

/**
 * Events tab: the event list with its fill rows, then any gaps in the recorded data.
 */
@Composable
private fun DayEvents(d: DayDetail, onFuelChanged: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    SectionCard(title = "Events", icon = R.drawable.ic_ui_flag) {
        // The placeholder shows only when there are neither events nor gaps, and the early return
        // leaves the rest of the card out.
        if (d.events.isEmpty() && d.gaps.isEmpty()) {
            Text("No events — smooth driving.", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            return@SectionCard
        }
        // onFuelChanged goes to EventRows; DayScreen passes a callback that bumps reloadKey so the
        // day is read again.
        EventRows(d.events, d.fills, onFuelChanged)
        // Each gap is a pair of start and end times; the row shows the start time and the length
        // to - from.
        d.gaps.forEach { (from, to) ->
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Fmt.time(from), modifier = Modifier.width(56.dp), color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge)
                // The empty label makes LegendDot draw the gap dot alone.
                LegendDot(EventColors.gap, "")
                Spacer(Modifier.width(4.dp))
                Text("No data for ${Fmt.duration(to - from)}", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
