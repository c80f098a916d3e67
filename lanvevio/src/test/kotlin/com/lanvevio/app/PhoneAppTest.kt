/*
 * Robolectric UI tests that seed two trips and one fuel fill into TripDb, launch MainActivity and
 * assert on the text the Compose screens render. The seed rule wraps the Compose rule, so the data
 * is written before the activity first loads it. The helpers see, openTodayFromTrips and openTrip
 * wait for text and walk Trips → day → trip, and most tests build on them. Every time derives from
 * now, read once per test instance, so the trip times, month labels and row label all agree.
 */
package com.lanvevio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvevio.app.data.TripDb
import com.lanvevio.app.ui.DayTabs
import com.lanvevio.app.ui.Days
import com.lanvevio.app.ui.Fmt
import com.lanvevio.app.ui.HomeCache
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone app through MainActivity, on trips written into TripDb before it starts. A tall
 *  screen shows every card and day without scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PhoneAppTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Example: at 00:30, one hour earlier falls on yesterday, so start becomes today's midnight
     * plus one minute (00:01); at 15:00 it is 14:00.
     */
    private val now = System.currentTimeMillis()
    // Today's trip starts at least 1 h ago and on today's date; the other is in an earlier month.
    private val start = maxOf(now - 3_600_000, Days.startMs(Days.dateOf(now)) + 60_000)
    /**
     * Forty days is longer than any month, so this always lands in an earlier calendar month; the
     * L keeps 3 456 000 000 ms from overflowing Int.
     */
    private val oldStart = now - 40 * 86_400_000L
    private var tripId = 0L

    /**
     * The lower order wraps the higher, so before() runs ahead of the Compose rule launching
     * MainActivity.
     */
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() {
            // Offline: osmdroid downloads no map tiles.
            shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            TripDb.closeShared(); HomeCache.data = null; DayTabs.reset()
            tripId = trip(start)
            trip(oldStart)
            // 16 L at 100 per litre costs 1600, which the home screen's this-month card shows as
            // ₹1,600.
            TripDb.get(ctx).insertFill(TripDb.Fill(tMs = start + 300_000, tripId = tripId, pctBefore = 20f, pctAfter = 60f,
                litres = 16.0, pricePerL = 100.0, cost = 1600.0, fullTank = true, auto = false))
        }
    }

    // A queued test dispatcher resumes the screens' coroutines on the main thread, as the app's
    // main dispatcher does, rather than on the IO thread they waited for.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    /**
     * Inserts a 30-minute, 24 km trip at [at] and returns its id; the tests read back these
     * figures, e.g. rangeEndKm as 340 and movingMs 1 500 000 as 25m.
     */
    private fun trip(at: Long): Long {
        val db = TripDb.get(ctx)
        val id = db.insertTrip(TripDb.Trip(startMs = at, endMs = at + 1_800_000, distanceM = 24_000.0, movingMs = 1_500_000,
            maxKmh = 92.0, fuelStart = 60f, fuelEnd = 52f, rangeStartKm = 400f, rangeEndKm = 340f, peakBrake = 0.45, hardEvents = 1))
        // One sample a minute from at to at + 29 min; each becomes one trkpt in the exported GPX.
        db.insertSamples((0 until 30).map { i ->
            TripDb.Sample(id, at + i * 60_000L, 40f + i, 2, 12.97 + i * 0.002, 77.59 + i * 0.002, 5f, 900.0 + i, 0f,
                60f - i * 0.27f, 400f - 2 * i, 0.1f, 0.05f, 0.2f)
        })
        db.insertEvent(TripDb.Event(id, at + 600_000, "hard_brake", 0.45, "Hard braking 0.45 g"))
        db.insertEvent(TripDb.Event(id, at + 1_790_000, "engine_off", null, "Engine off"))
        return id
    }

    // Screens load on Dispatchers.IO, which the Compose test does not wait for.
    @OptIn(ExperimentalTestApi::class)
    private fun see(text: String, substring: Boolean = false) =
        rule.waitUntilAtLeastOneExists(hasText(text, substring), 10_000)

    /**
     * Rebuilds the Trips list's upper-cased month header in the default locale, so no date is
     * fixed in the test.
     */
    private fun month(ms: Long) =
        YearMonth.from(Days.dateOf(ms)).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())).uppercase()

    // Trips tab: both months listed; today's day card opens the day screen.
    private fun openTodayFromTrips() {
        rule.onNodeWithText("Trips").performClick()
        see(month(start))
        see(month(oldStart))
        rule.onNodeWithText("Today", substring = true).performClick()
        see("1 trip · 24.0 km")
    }

    /**
     * The day screen's label for the trip row, start to start + 30 min, formatted as the app
     * formats it.
     */
    private val tripTimes get() = "${Fmt.time(start)} → ${Fmt.time(start + 1_800_000)}"

    private fun openTrip() {
        rule.onNodeWithText(tripTimes).performClick()
        see("Moving time")
    }

    @Test
    fun homeShowsCardsFromTripsAndFills() {
        see("My car")
        rule.onNodeWithText("340").assertExists()
        rule.onNodeWithText("Parked here").assertExists()
        see("This month")
        rule.onNodeWithText("₹1,600").assertExists()
        see("Last 7 days")
        // 24.0, not 48.0: the trip 40 days back is outside the last seven days.
        rule.onNodeWithText("24.0").assertExists()
        rule.onNodeWithText("1 trip · 25m").assertExists()
        // A trip being recorded shows the live card in the car card's place.
        rule.runOnUiThread { TripRecorder.begin(ctx) }
        see("Recording now")
        rule.onNodeWithText("My car").assertDoesNotExist()
        // Nothing in seed ends a recording, so the test ends the one it began.
        rule.runOnUiThread { TripRecorder.end() }
    }

    @Test
    fun tripsListOpensDayAndTripDetail() {
        openTodayFromTrips()
        openTrip()
        rule.onNodeWithText("Distance").assertExists()
        rule.onNodeWithText("Charts").performClick()
        rule.onNodeWithText("Time per speed band").assertExists()
        rule.onNodeWithText("Events (2)").performClick()
        rule.onNodeWithText("Hard braking 0.45 g").assertExists()
    }

    @Test
    fun tripExportsGpxAndDeletes() {
        openTodayFromTrips()
        openTrip()
        rule.onNodeWithContentDescription("Export GPX").performClick()
        val shadow = shadowOf(rule.activity)
        // Robolectric shows no document picker, so the test takes the started request and answers
        // it with a file Uri in the cache directory as the chosen document.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File(ctx.cacheDir, "picked.gpx")
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The GPX is written in the background, so this polls until the closing tag lands; the
        // file may not exist at first.
        rule.waitUntil(5_000) { file.readTextOrEmpty().endsWith("</gpx>\n") }
        assertEquals(30, Regex("<trkpt lat=").findAll(file.readText()).count())
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { TripDb.get(ctx).trip(tripId) == null }
        // Today held only this trip, so the day screen is now empty.
        see("No trips on this day")
    }

    @Test
    fun backReturnsToTheTabItCameFrom() {
        openTodayFromTrips()
        openTrip()
        // The first back returns from trip detail to the day screen, the second to the Trips tab
        // rather than Home.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        see(tripTimes)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        see(month(start))
        rule.onNodeWithText("My car").assertDoesNotExist()
    }

    private fun File.readTextOrEmpty() = if (exists()) readText() else ""
}
