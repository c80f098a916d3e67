/*
 * Builds the Home and Trips tabs. Both screens get their data from rememberHomeData, which loads
 * trips, day summaries, car status and fuel stats on the IO dispatcher into HomeCache and reloads
 * when TripRecorder.version changes. Both render inside TabScaffold, which supplies the pinned top
 * bar and a padded LazyColumn. Each screen adds a LiveCard while TripRecorder.recordingTripId is
 * non-null, and shows only EmptyState in place of the data items when no trips exist.
 */
package com.lanvevio.app.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvevio.app.Brand
import com.lanvevio.app.DashState
import com.lanvevio.app.GMeter
import com.lanvevio.app.TripRecorder
import com.lanvevio.app.R
import com.lanvevio.app.data.TripDb
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.YearMonth

/** Loads the shared home data into [HomeCache] and reloads it whenever
 *  [TripRecorder.version] changes. Returns null until the first load. */
@Composable
private fun rememberHomeData(): HomeData? {
    // The composition's context is captured here so that TripDb.get can use it later on the IO
    // thread.
    val ctx = LocalContext.current
    // Reading version through the delegate makes it the effect key, so each new version cancels
    // any load still running and starts a fresh one.
    val version by TripRecorder.version
    LaunchedEffect(version) {
        // HomeCache.data is assigned only after all four parts have loaded. If a newer version
        // cancels the effect first, the partial result is dropped.
        HomeCache.data = withContext(Dispatchers.IO) {
            val db = TripDb.get(ctx)
            // The trip list is read once and shared by DaySummary.load and FuelStats.
            val trips = db.trips()
            HomeData(
                trips,
                DaySummary.load(db, trips),
                CarStatus.load(db),
                FuelStats(db.fills(), trips, DashState.tankLitres),
            )
        }
    }
    // This returns whatever HomeCache holds right now, which may come from an earlier composition.
    // A revisited tab therefore shows the previous data at once while the reload runs.
    return HomeCache.data
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TabScaffold(title: String, content: LazyListScope.() -> Unit) {
    // The pinned behavior keeps the bar in place. Its nested-scroll connection lets the bar switch
    // to scrolledContainerColor once content scrolls under it.
    val scroll = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                ),
                scrollBehavior = scroll,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        // Clear the bottom nav (LocalBottomBarSpace) plus the scaffold's own insets.
        val barSpace = LocalBottomBarSpace.current
        // For example, with a 64dp inner top inset, a 0dp inner bottom inset and an 80dp bar
        // space, the list pads 68dp at the top and 104dp at the bottom.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp,
                top = inner.calculateTopPadding() + 4.dp,
                bottom = inner.calculateBottomPadding() + barSpace + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/* =====================  HOME  ===================== */

@Composable
fun HomeScreen(onOpenTrip: (Long) -> Unit, onOpenDay: (LocalDate) -> Unit, onOpenFuel: () -> Unit) {
    val data = rememberHomeData()
    TabScaffold(stringResource(R.string.app_name)) {
        // The recording flag is read once here and reused below to decide whether the car card is
        // shown.
        val recording = TripRecorder.recordingTripId != null
        if (recording) item(key = "live") {
            // The id is read again at click time, so a recording that ended after composition
            // makes the click do nothing.
            LiveCard(onClick = { TripRecorder.recordingTripId?.let(onOpenTrip) })
        }
        // Until the first load finishes, only the live card, if any, is emitted.
        val loaded = data ?: return@TabScaffold                 // cached -> instant after first load
        if (loaded.trips.isEmpty()) {
            item { EmptyState() }
            return@TabScaffold
        }
        // While recording, the car card is left out and the live card takes its place.
        loaded.car?.let { if (!recording) item(key = "car") { MyCarCard(it) } }
        // The fuel and week cards follow in a fixed order, each with a stable key.
        item(key = "fuel") { FuelCard(loaded.fuel, onOpenFuel) }
        item(key = "week") { WeekCard(loaded.days, onOpenDay) }
    }
}

/* =====================  TRIPS (grouped by month and day)  ===================== */

@Composable
fun TripsScreen(onOpenTrip: (Long) -> Unit, onOpenDay: (LocalDate) -> Unit) {
    val data = rememberHomeData()
    TabScaffold("Trips") {
        if (TripRecorder.recordingTripId != null) item(key = "live") {
            LiveCard(onClick = { TripRecorder.recordingTripId?.let(onOpenTrip) })
        }
        val loaded = data ?: return@TabScaffold                 // cached -> instant
        if (loaded.trips.isEmpty()) {
            item { EmptyState() }
            return@TabScaffold
        }
        // groupBy keeps the order in which months first appear, and the order of days within each
        // month. The list therefore follows the order of loaded.days.
        val byMonth = loaded.days.groupBy { YearMonth.from(it.date) }
        // The "m" and "d" key prefixes keep month-header keys apart from day-card keys within the
        // same LazyColumn.
        byMonth.forEach { (month, days) ->
            item(key = "m$month") { MonthHeader(month, days) }
            days.forEach { day ->
                item(key = "d${day.date}") { DayCard(day, onClick = { onOpenDay(day.date) }) }
            }
        }
    }
}

/* =====================  shared small composables & helpers  ===================== */

@Composable
private fun LiveCard(onClick: () -> Unit) {
    // This counter exists only to force recomposition. The loop is cancelled when the card leaves
    // the composition.
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(1_000); tick++ } }
    // Read the ticker so the live values below refresh every second.
    tick
    // Alpha runs from 0.3 to 1 in 800 ms and back again, so one full pulse takes 1.6 s.
    val transition = rememberInfiniteTransition(label = "pulse")
    val alpha by transition.animateFloat(
        initialValue = 0.3f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "a",
    )
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot takes the pulsing alpha before it is clipped to a circle and filled with
                // the error color.
                Box(Modifier.size(10.dp).alpha(alpha).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error))
                Spacer(Modifier.width(8.dp))
                Text("Recording now",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // The unit is stripped here so the number can be set large and " km/h" smaller
                // beside it. If speedText lacks that suffix, the text shows unchanged and the unit
                // is still appended.
                Text(DashState.speedText().removeSuffix(" km/h"),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.displaySmall)
                Text(" km/h", modifier = Modifier.padding(bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium)
                // The weighted spacer pushes the fuel and G-force column to the right edge.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Text(DashState.fuelText(), color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodyMedium)
                    // The G-meter line is dimmed to 80% alpha so it reads as secondary to the fuel
                    // text above it.
                    Text(GMeter.nowText(),
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun EmptyState() {
    // EmptyState is shown only when a load has finished with no trips. While data is still null,
    // neither screen shows it.
    Column(
        Modifier.fillMaxWidth().padding(start = 24.dp, top = 48.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No trips yet", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Open ${Brand.name(LocalContext.current)} on the car screen through Android Auto. " +
                "Every drive is recorded here automatically.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
