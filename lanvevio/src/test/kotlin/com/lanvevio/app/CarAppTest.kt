/*
 * Exercises the car app end to end under Robolectric: each test starts DashCarAppService's session
 * against a TestCarContext, feeds speed, fuel, acceleration and position through FakeCarHardware
 * or simulated GPS, and then reads back templates, notifications, TripDb rows and preferences.
 * Time passes only when the main looper idles, one second per step. Background database and
 * network work is awaited by polling with real sleeps. Shared singletons are reset before each
 * test, and the fuel-station lookup is pointed at a local FakeOverpass server. Lifecycle changes
 * go through move(), which shifts the car context along with the session.
 */
package com.lanvevio.app

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.notification.CarAppExtender
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvevio.app.data.TripDb
import com.lanvevio.app.stubs.FakeCarConnection
import com.lanvevio.app.stubs.FakeCarHardware
import com.lanvevio.app.stubs.FakeOverpass
import java.time.Duration
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarAppTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val car = FakeCarHardware()
    /**
     * Captured at construction so tearDown can restore the default zone after a test replaces it.
     */
    private val zone: TimeZone = TimeZone.getDefault()
    private val lat = 12.9716; private val lon = 77.5946
    // ~500 m north (ahead when heading north), ~300 m south, ~2 km east, ~30 km away (outside 15 km).
    private val overpass = FakeOverpass(listOf(
        Triple("North Fuel", lat + 0.0045, lon), Triple("South Fuel", lat - 0.0027, lon),
        Triple("East Fuel", lat, lon + 0.0184), Triple("Far Fuel", lat + 0.27, lon)))
    /**
     * A Compose rule without an activity; the phone test launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule val phone = createEmptyComposeRule()
    private lateinit var ctx: TestCarContext
    /**
     * Set by start(); tearDown checks whether it was ever set before destroying the session.
     */
    private lateinit var session: SessionController

    @Before fun setUp() {
        // Closes the shared database handle, so the next TripDb.get opens this test's file and not
        // one left over from an earlier test's app.
        TripDb.closeShared()
        // Reloads dashboard state from this test's preferences.
        DashState.reload(app)
        FakeCarConnection.install()
        shadowOf(app).grantPermissions(*DashScreen.PERMISSIONS.toTypedArray(), "android.permission.BLUETOOTH_CONNECT")
        // commit writes synchronously, so the URL is stored before any session starts.
        app.getSharedPreferences("fuel_stations", 0).edit().putString("overpass_url", overpass.url).commit()
    }

    @After fun tearDown() {
        // Destroys a started session so that its recording and timers do not run on into the next
        // test.
        if (::session.isInitialized) move(Lifecycle.State.DESTROYED)
        overpass.close()
        // Restores the zone that dashboardShowsSpeedFuelAndTodaysTotals replaces.
        TimeZone.setDefault(zone)
    }

    /** Starts DashCarAppService's session in the car host's stand-in at the given car API level. */
    private fun start(intent: Intent = Intent(), apiLevel: Int = 7) {
        // A new car context for each start, so a second start in one test begins from fresh
        // screens while the database and preferences carry over.
        ctx = TestCarContext.createCarContext(app)
        // The handshake sets the car API level the app sees; one test lowers the default 7 to 6.
        ctx.updateHandshakeInfo(HandshakeInfo("com.google.android.projection.gearhead", apiLevel))
        ctx.overrideCarService(CarHardwareManager::class.java, car)
        val service = Robolectric.setupService(DashCarAppService::class.java)
        session = SessionController(service.onCreateSession(), ctx, intent)
        move(Lifecycle.State.RESUMED)
    }

    /** The host moves the session and, with it, the car context that its screens follow. */
    private fun move(state: Lifecycle.State) {
        ctx.lifecycleOwner.registry.currentState = state
        session.moveToState(state)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [n] seconds of the car's clock pass, calling [each] at the start of every second. */
    private fun seconds(n: Int, each: () -> Unit = {}) = repeat(n) {
        // each runs before the second passes, so the values it reports are the ones the app's
        // one-second timers read.
        each(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Waits for work on background threads (database, network) to come back. */
    private fun until(what: String, cond: () -> Boolean) {
        // Up to 2000 rounds of idling and sleeping 10 ms, about 20 s in all; results posted back
        // from other threads are delivered only when the looper idles.
        repeat(2000) { idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("timed out waiting for $what")
    }

    private val screens get() = ctx.getCarService(ScreenManager::class.java)
    private fun template(): Template = screens.top.onGetTemplate()
    /**
     * Car screens either wrap their list in a map template or return it directly; anything else
     * fails the cast.
     */
    private fun list(t: Template = template()): ListTemplate = when (t) {
        is MapWithContentTemplate -> t.contentTemplate as ListTemplate
        else -> t as ListTemplate
    }
    private fun rows(t: Template = template()) = list(t).singleList!!.items.map { it as Row }
    private fun Row.text() = (listOf(title) + texts).joinToString(" | ") { it.toString() }
    /**
     * Clicks with a no-op callback, then idles so work the handler posts has run before the next
     * assertion.
     */
    private fun Row.tap() { onClickDelegate!!.sendClick(object : OnDoneCallback {}); idle() }
    /**
     * Finds the action-strip button by its title; first throws NoSuchElementException if no action
     * has that title.
     */
    private fun action(title: String) = (template() as MapWithContentTemplate).actionStrip!!.actions
        .first { it.title.toString() == title }.let { it.onClickDelegate!!.sendClick(object : OnDoneCallback {}); idle() }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Reports the speed once per second; each adds other readings in the same second.
     */
    private fun drive(s: Int, mps: Float, each: () -> Unit = {}) = seconds(s) { car.speed(mps); each() }
    /**
     * Reports the level at from, then a jump to to, then keeps reporting to every second for 62 s;
     * the tests that call it expect a refuel event and a fill row afterwards.
     */
    private fun refuel(from: Float, to: Float) { car.energy(from, 300_000f, false); car.energy(to, 600_000f, false); seconds(62) { car.energy(to, 600_000f, false) } }

    @Test fun dashboardShowsSpeedFuelAndTodaysTotals() {
        // Today's totals count from local midnight, and the recorder reopens a trip that ended under
        // 20 minutes ago; in a zone where it is now noon, the earlier trip lies on today's date at any hour.
        val now = System.currentTimeMillis()
        // The offset is 12 h minus the UTC time of day, so local time is always noon: at 03:00 UTC
        // (10 800 s) it is 43 200 − 10 800 = 32 400 s, +09:00, giving 12:00. The result stays
        // within ±12 h.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(43_200 - (now / 1000 % 86_400).toInt())))
        // An 11.7 km trip that ended 30 minutes ago, past the 20-minute reopen window, so it stays
        // closed.
        TripDb.get(app).insertTrip(TripDb.Trip(startMs = now - 3_600_000, endMs = now - 1_800_000,
            distanceM = 11_700.0, movingMs = 1_200_000))
        // At API level 6 the panel lists speed and fuel rows; after the restart at the default
        // level 7, a single row of totals is expected instead.
        start(apiLevel = 6)
        seconds(10) { car.speed(20f); car.energy(40f, 300_000f, false) }
        val older = rows().map { it.text() }
        // 20 m/s × 3.6 = 72 km/h.
        assertTrue(older[0], older[0].startsWith("Speed | 72 km/h | from car"))
        assertTrue(older[1], older[1].startsWith("Fuel | 40% · ≈14 L · 300 km range | OK"))
        move(Lifecycle.State.DESTROYED)
        // Waits until the drive is saved with over 100 m; 10 s at 20 m/s gives about 200 m.
        until("the drive saved") { TripDb.get(app).trips().first().distanceM > 100 }
        start()
        seconds(10) { car.speed(20f); car.energy(40f, 300_000f, false) }
        // Expects the seeded 11.7 km plus the recorded drive, rounded to 11.8 km and counted as
        // two drives.
        until("today's totals") { rows().single().title.toString() == "Today · 11.8 km · 2 drives" }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun driveIsRecordedAsTripAndShownOnPhone() {
        // Stores g-meter axis 0 with sign +1 and reloads GMeter so it uses them from the start;
        // the hard-brake event below depends on these readings.
        app.getSharedPreferences("gmeter", 0).edit().putInt("longAxis", 0).putFloat("longSign", 1f).commit()
        GMeter.reload(app)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var north = lat
        // Each fix moves north by mps metres, taking 1° of latitude as 111 km, so position and
        // reported speed agree at one fix per second.
        val fix = { mps: Float -> north += mps / 111_000.0; gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = north; longitude = lon; accuracy = 4f; speed = mps; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() }) }
        start()
        // The sequence is 5 s stopped, 30 s at 20 m/s, 2 s at 15 m/s with five −5 m/s² readings
        // each second, 3 s stopped, then a refuel from 40% to 80%.
        drive(5, 0f) { car.energy(40f, 300_000f, false); car.accel(0f, 0f); fix(0f) }
        drive(30, 20f) { car.accel(0f, 0f); fix(20f) }
        drive(2, 15f) { repeat(5) { car.accel(-5f, 0f) }; fix(15f) }
        drive(3, 0f) { car.accel(0f, 0f); fix(0f) }
        refuel(40f, 80f)
        move(Lifecycle.State.DESTROYED)
        val db = TripDb.get(app)
        until("the trip closed") { db.trips().singleOrNull()?.endMs != null }
        val trip = db.trips().single()
        // The fixes add up to 30 × 20 + 2 × 15 = 630 m, inside the 550–650 m range.
        assertTrue("${trip.distanceM}", trip.distanceM in 550.0..650.0)
        val samples = db.samples(trip.id)
        // 5 + 30 + 2 + 3 + 62 = 102 seconds of readings; at least 25 of the 30 seconds at 72 km/h
        // must carry a GPS position.
        assertTrue(samples.size > 90 && samples.count { it.lat != null && it.kmh == 72f } >= 25)
        // Events in order: the braking burst, then the refuel.
        assertEquals(listOf("hard_brake", "refuel"), db.events(trip.id).map { it.kind })
        val fill = db.fills().single()
        assertEquals(listOf(trip.id, 40f, 80f), listOf(fill.tripId, fill.pctBefore, fill.pctAfter))
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        ActivityScenario.launch(MainActivity::class.java).use {
            phone.onNodeWithText("Trips").performClick()
            // 32 s of moving time: 30 s at 20 m/s plus 2 s at 15 m/s.
            phone.waitUntilAtLeastOneExists(hasText("1 trip · 32s driving"), 10_000)
            // Distance in km to one decimal, formatted in the US locale so the separator is a dot.
            phone.onNodeWithText(String.format(java.util.Locale.US, "%.1f", trip.distanceM / 1000)).assertExists()
        }
    }

    @Test fun carTripsScreenShowsMeterAndResets() {
        start()
        drive(20, 20f)
        action("Trips")
        // The last trips load in the background; the screen is ready once it shows four rows.
        until("the last trips") { rows().size == 4 }
        // 20 s at 20 m/s is 400 m, shown as 0.4 km, with average and maximum 72 km/h.
        assertEquals("Trip meter | Since reset: 0.4 km · avg 72 · max 72 | This drive: 0.3 km · 0m", rows()[0].text())
        assertTrue(rows()[2].text(), rows()[2].text().matches(Regex(".* \\| 0\\.\\d km · 0m · avg 72 km/h")))
        // The last row opens the reset confirmation.
        rows().last().tap()
        val confirm = (template() as MapWithContentTemplate).contentTemplate as MessageTemplate
        confirm.actions.first { it.title.toString() == "Reset" }.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        idle()
        // After the confirmation, the trips screen is back on top with the meter zeroed.
        assertTrue(screens.top is CarTripsScreen)
        assertEquals("Trip meter | Since reset: 0.0 km · avg 0 · max 0", rows()[0].text().substringBefore(" | This drive"))
    }

    @Test fun lowFuelAndBreakNotifyAndFuelTapOpensStations() {
        // Stored driving time is 30 s short of 2 h and marked as moving just now, so the 40 s
        // drive crosses 2 h.
        app.getSharedPreferences("break", 0).edit().putLong("drivingMs", 120 * 60_000L - 30_000L)
            .putLong("lastMovingWall", System.currentTimeMillis()).commit()
        start()
        // 10% fuel, 40 km of range from the car, and the car's low-fuel flag set.
        drive(40, 20f) { car.energy(10f, 40_000f, true) }
        // Maps each notification's text to the content intent in its car extender.
        val texts = notifications().associate { n -> n.extras.getString("android.text") to CarAppExtender(n).contentIntent }
        assertEquals(setOf("2h 00m of driving · time for a short break?",
            "Low fuel · reserve ≈6 L · car says 40 km · tap for fuel stations nearby"), texts.keys)
        val fuelTap = texts.entries.first { it.key!!.startsWith("Low fuel") }.value!!
        // The test host only records the car-app intent the tap starts; passing it to onNewIntent
        // by hand is what brings up the stations screen.
        ctx.fakeHost.performNotificationActionClick(fuelTap)
        idle()
        val opened = ctx.startCarAppIntents.last()
        assertEquals(DriveAlerts.FUEL_URI, opened.data)
        session.session.onNewIntent(opened)
        idle()
        assertTrue(screens.top is FuelStationsScreen)
    }

    @Test fun fuelStationsNearestFirstAheadMarkedTapNavigates() {
        start()
        // Heading 0 at the reference position, so stations to the north count as ahead.
        drive(5, 10f) { car.location(lat, lon, 10f, 0f) }
        action("Fuel")
        until("the stations") { rows().size == 4 }
        // Row 0 is skipped; the station 30 km away is absent, and the rest are ordered by distance
        // with a compass direction, only the northern one marked ahead.
        assertEquals(listOf("South Fuel | 300 m S", "North Fuel | 500 m N · ahead", "East Fuel | 2.0 km E"), rows().drop(1).map { it.text() })
        rows()[2].tap()
        val nav = ctx.startCarAppIntents.last()
        assertEquals(CarContext.ACTION_NAVIGATE, nav.action)
        // rows()[2] is North Fuel; its latitude, lat + 0.0045, appears with six decimals in both
        // parts of the geo URI.
        assertEquals("geo:12.976100,77.594600?q=12.976100,77.594600", nav.data.toString())
    }

    @Test fun bluetoothCarSchedulesJobThatRemindsOnProjection() {
        val addr = "00:11:22:33:44:55"
        // Registers the address as a car device and then bonds and connects it, so the ACL
        // broadcast schedules job 4201.
        DriveStart.setCarDevices(app, setOf(addr))
        val device = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter.getRemoteDevice(addr)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
        val pending = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(4201)!!
        assertEquals(DriveStartJob::class.java.name, pending.service.className)
        val job = Robolectric.buildService(DriveStartJob::class.java).create().get()
        // Runs the job by hand with parameters for id 4201; the reminder is expected only once a
        // projection car connection appears.
        job.onStartJob(JobParameters(null, null, 4201, null, null, null, 0, false, true, false, null, null, null))
        seconds(2)
        FakeCarConnection.connect(app, androidx.car.app.connection.CarConnection.CONNECTION_TYPE_PROJECTION)
        // Each check advances one second, so the job's timers run while the test waits.
        until("the reminder") { seconds(1); notifications().any { it.extras.getString("android.text") == "Tap to start trip recording" } }
        // The job has reported itself finished once the reminder is posted.
        assertTrue(shadowOf(job).isJobFinished)
    }

    @Test fun desktopHeadUnitRecordsNothing() {
        // The fake car reports the model set here; the test expects test mode to end idle and
        // nothing to be recorded, neither trips, fills nor trip-meter preferences.
        car.model("Google", "Desktop Head Unit")
        start()
        drive(20, 20f) { car.energy(40f, 300_000f, false) }
        refuel(40f, 80f)
        move(Lifecycle.State.DESTROYED)
        seconds(1)
        assertEquals(TestMode.State.IDLE, TestMode.state)
        assertEquals(0, TripDb.get(app).trips().size + TripDb.get(app).fills().size)
        assertTrue(app.getSharedPreferences("trip", 0).all.keys.none { it == "meters" || it == "lastFuel" })
    }

    @Test fun carDisconnectKeepsTripOpenThenEndsIt() {
        // TripService is started before the session, so it is already running when the car
        // disconnects.
        val service = Robolectric.buildService(TripService::class.java).create().startCommand(0, 1)
        start()
        drive(10, 20f)
        move(Lifecycle.State.DESTROYED)
        val db = TripDb.get(app)
        until("the trip suspended") { db.trips().single().let { t -> db.events(t.id).any { it.kind == "aa_disconnected" } } }
        // After the disconnect, the trip stays open and the service waits.
        assertTrue(TripService.waiting && db.trips().single().endMs == null)
        // 180 s pass on the looper clock; by then the trip must have ended and the service stopped
        // itself.
        seconds(180)
        until("the trip ended") { db.trips().single().endMs != null }
        assertTrue(!TripService.waiting && shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test fun newTripBridgesItsDisconnectFromItsOwnFixOnly() {
        start()
        drive(5, 0f) { car.location(lat, lon) }
        move(Lifecycle.State.DESTROYED)
        seconds(5)
        val db = TripDb.get(app)
        until("the first trip closed") { db.trips().singleOrNull()?.endMs != null }
        // Shifts the first trip an hour back, past the 20-minute reopen window, so the next
        // session opens a new trip.
        db.updateTrip(db.trips().single().let { it.copy(startMs = it.startMs - 3_600_000, endMs = it.endMs!! - 3_600_000) })
        val service = Robolectric.buildService(TripService::class.java).create().startCommand(0, 1)
        start()
        // The second trip drives 5 s with no location, then disconnects and reconnects.
        drive(5, 0f)
        move(Lifecycle.State.DESTROYED)
        start()
        // After reconnecting, the car reports a position 0.05° north, about 5.5 km; the gap must
        // not be bridged from the first trip's fix, so a gap event and 0 m are expected.
        drive(5, 0f) { car.location(lat + 0.05, lon) }
        service.destroy()
        move(Lifecycle.State.DESTROYED)
        until("the second trip closed") { db.trips().size == 2 && db.trips().first().endMs != null }
        assertTrue(db.events(db.trips().first().id).any { it.kind == "gap" })
        assertEquals(0.0, db.trips().first().distanceM, 0.0)
    }
}
