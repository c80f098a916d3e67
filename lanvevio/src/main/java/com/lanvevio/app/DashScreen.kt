package com.lanvevio.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.connection.CarConnection
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanvevio.app.data.TripDb
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DashScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    companion object {
        // Driving time after which the upcoming break is shown.
        private const val BREAK_INFO_AFTER_MS = 2_700_000L

        // Minimum time between panel repaints on the map surface.
        private const val PANEL_MS = 20_000L

        // Background thread for summing today's trips.
        private val todayIo: ExecutorService = Executors.newSingleThreadExecutor()

        // Runtime permissions the dashboard wants; any still missing are
        // requested when the dashboard opens.
        val PERMISSIONS: List<String> = buildList {
            add("com.google.android.gms.permission.CAR_SPEED")
            add("com.google.android.gms.permission.CAR_FUEL")
            add("com.google.android.gms.permission.CAR_MILEAGE")

            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)

            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private val recorder = CarRecorder(carContext)

    private val handler = Handler(Looper.getMainLooper())

    // While a repaint is queued, further state changes do nothing until the
    // queued repaint actually runs.
    private var invalidatePending = false

    /**
     * Kept in a field so the very same lambda instance can be passed to removeListener in
     * onDestroy.
     */
    private val stateListener: () -> Unit = { scheduleInvalidate() }

    // Native map surface: a dashboard drawn into the map canvas itself.
    // Only API 7+ hosts support it; older hosts keep the list template.
    private val useSurface = carContext.carAppApiLevel >= 7
    /**
     * Built even on older hosts, because onStart and onStop call into it regardless of useSurface.
     */
    private val surface = DashSurface(carContext)

    init {
        lifecycle.addObserver(this)
    }

    // Non-null when the car host is API 7+ and the native dashboard is used.
    val surfaceIfUsed: DashSurface? get() = if (useSurface) surface else null

    override fun onCreate(owner: LifecycleOwner) {
        DashState.init(carContext)
        CarCatalog.init(carContext)
        DriveAlerts.startSession(carContext)
        FuelStations.init(carContext)
        DashState.startSession()
        DriveLog.startSession(carContext)

        // Set before the model callback and timeout are armed, so that the first of them is
        // accepted.
        TestMode.state = TestMode.State.PENDING
        // Whichever comes first, the model report or the 4 s timeout below, decides the mode.
        // identified() ignores the later one because the state is no longer PENDING.
        recorder.onModel = { maker, model ->
            identified(TestMode.isDesktopHeadUnit(maker, model), "$maker $model")
        }
        // If no model arrives in time, assume it's real hardware rather than
        // never arming the recorder.
        handler.postDelayed({ identified(test = false, what = "no model reported") }, 4000)

        DriveLog.setMeta("Car App API level", carContext.carAppApiLevel.toString())
        val hostPackage = carContext.hostInfo?.packageName ?: "unknown"
        DriveLog.setMeta("Host", hostPackage)

        // Log which kind of host the dashboard is running on, once per change.
        CarConnection(carContext).type.observe(this) { type ->
            if (type == lastConnectionType) return@observe
            // Starts as null, so the first reported type is always logged.
            lastConnectionType = type
            DriveLog.event(
                "Connection type: " + when (type) {
                    androidx.car.app.connection.CarConnection.CONNECTION_TYPE_PROJECTION -> "Android Auto (projection)"
                    androidx.car.app.connection.CarConnection.CONNECTION_TYPE_NATIVE -> "Android Automotive (native)"
                    androidx.car.app.connection.CarConnection.CONNECTION_TYPE_NOT_CONNECTED -> "not connected"
                    else -> "type $type"
                },
            )
        }

        DashState.addListener(stateListener)

        // Native map surface (API 7+): a dashboard drawn into the map
        // canvas. Older hosts keep the plain list template and never get a
        // surface callback at all.
        DriveLog.setMeta(
            "Car screen",
            if (useSurface) "map template (custom drawing)" else "list (host API < 7)",
        )
        if (useSurface) {
            // A failure is logged and does not abort onCreate. The template is still the map
            // template.
            runCatching {
                carContext.getCarService(AppManager::class.java)
                    .setSurfaceCallback(surface)
            }.onFailure { DriveLog.event("Surface callback failed: $it") }
        }

        val missing = PERMISSIONS.filterNot {
            ContextCompat.checkSelfPermission(carContext, it) == PackageManager.PERMISSION_GRANTED
        }
        DriveLog.setMeta(
            "Missing permissions",
            missing.joinToString { it.substringAfterLast('.') }.ifEmpty { "none" },
        )
        // Start whatever is already granted right away; the request below
        // covers anything not yet granted and restarts the recorder after.
        recorder.start()
        // Only the missing permissions are requested. The recorder is started a second time so
        // that sources granted here are picked up.
        if (missing.isNotEmpty()) {
            carContext.requestPermissions(missing) { granted, _ ->
                DriveLog.event(
                    "Permissions granted on request: " +
                        granted.joinToString { it.substringAfterLast('.') },
                )
                recorder.start()
            }
        }

        // Start the once-a-second ticker.
        handler.post(ticker)
    }

    // Once-a-second driver: ticks state, the trip recorder and the alerts,
    // refreshes station prefetch and today's totals about once a minute, and
    // writes the per-second drive-log line.
    private val ticker: Runnable = object : Runnable {
        override fun run() {
            DashState.tick()
            TripRecorder.tick()
            DriveAlerts.tick(carContext, 1_000)
            // ticks reaches 1 on the first run. With % 60 == 5, the first refresh runs about 5 s
            // after opening, then at ticks 65, 125 and so on.
            ticks++
            // About once a minute: prefetch stations if fuel is low and
            // refresh today's totals in the background.
            if (ticks % 60 == 5) {
                prefetchStations()
                refreshToday()
            }
            DriveLog.secondTick(
                DashState.speed().first,
                DashState.freshCarSpeed(),
                DashState.freshGpsSpeed(),
            )
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        DriveLog.event("Dashboard visible on car screen")
        surface.underPanel = true
        if (useSurface) surface.start()
    }

    override fun onPause(owner: LifecycleOwner) = Unit

    override fun onResume(owner: LifecycleOwner) = Unit

    override fun onStop(owner: LifecycleOwner) {
        DriveLog.event("Dashboard hidden (another app on car screen)")
        surface.stop()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Drops the ticker, any queued repaint and the 4 s identification timeout, so none of them
        // runs after teardown.
        handler.removeCallbacksAndMessages(null)
        surface.stop()
        if (useSurface) {
            runCatching { carContext.getCarService(AppManager::class.java).setSurfaceCallback(null) }
        }
        recorder.stop()
        DriveAlerts.endSession()
        DashState.removeListener(stateListener)
        DashState.endSession()
        // In test mode, reload the saved state so this session's changes are dropped.
        if (TestMode.active) DashState.reload(carContext)
        TestMode.state = TestMode.State.IDLE
        // When the background service exists, it handles the disconnect. Otherwise the trip is
        // ended here directly.
        val service = TripService.instance

        if (service != null) {
            service.onCarDisconnected()
        } else {
            TripRecorder.end()
        }

        DriveLog.endSession()
    }

    // Decides once per session whether this is a desktop head unit (test
    // mode) or a real car; only the first call while pending counts.
    private fun identified(test: Boolean, what: String) {
        // Every call after the first decision is a no-op, so test mode and car mode are never both
        // entered in one session.
        if (TestMode.state != TestMode.State.PENDING) return
        if (test) {
            TestMode.state = TestMode.State.TEST
            DriveLog.setMeta("Mode", "TEST on desktop head unit ($what) · nothing recorded or saved")
            DriveLog.event("Test mode: desktop head unit detected — trips, trip meter, fuel log and calibration are not touched")
        } else {
            TestMode.state = TestMode.State.CAR
            // Persist once on real car hardware, in case onDestroy is skipped.
            DashState.persistNow()

            DriveStart.onDashboardOpened(carContext)

            // Real hardware confirmed: start recording and the background helper.
            TripRecorder.begin(carContext)
            // A non-null result is the failure reason. Recording has already begun either way.
            TripService.carConnected(carContext)?.let {
                DriveLog.setMeta("Background helper", "failed to start: $it")
            }

        }

    }

    private var lastConnectionType: Int? = null

    // On the map surface, repaint the panel at most every PANEL_MS and only
    // when its text changed; repaints are coalesced to one per second.
    private fun scheduleInvalidate() {
        if (invalidatePending) return
        if (useSurface) {
            val now = SystemClock.elapsedRealtime()
            // A change inside the window is not queued: it only shows once a later state change
            // arrives after the window. lastPanelAt starts at 0, so the first call passes once the
            // device has been up longer than PANEL_MS.
            if (now - lastPanelAt < PANEL_MS) return
            // The key format must match the one stored in onGetTemplate; otherwise an unchanged
            // panel never compares equal and is repainted every window.
            if (panelRows().map { "${it.title}|${it.lines.joinToString("|")}" } == lastPanel) return
        }
        invalidatePending = true
        handler.postDelayed({
            invalidatePending = false
            invalidate()
        }, 1000)
    }

    private fun icon(res: Int): CarIcon =
        CarIcon.Builder(IconCompat.createWithResource(carContext, res)).build()

    /**
     * One dashboard row: shared by the list template and the native map
     * panel. A row with an [onClick] becomes tappable.
     */
    class PanelRow(
        val title: String,
        val icon: Int,
        val lines: List<String>,
        val onClick: (() -> Unit)? = null,
    )

    private var ticks = 0

    /**
     * Written on the todayIo thread and read on the main thread.
     */
    @Volatile
    private var today: Today? = null

    private class Today(val meters: Double, val movingMs: Long, val drives: Int)

    private var lastPanel: List<String> = emptyList()

    private var lastPanelAt = 0L

    // Fetch nearby stations in the background once fuel gets low.
    internal fun prefetchStations() {
        val fuel = DashState.fuelPct ?: return
        // Prefetch at 30% or below, or when the car flags low fuel. An unknown percentage never
        // prefetches.
        if (fuel > 30f && DashState.lowFuel != true) return
        val fix = DashState.position() ?: return
        FuelStations.prefetch(fix.lat, fix.lon)
    }

    /** Which row(s) the smart swap shows right now. */
    private fun panelRows(): List<PanelRow> = listOf(smartRow())

    private fun smartRow(): PanelRow {
        // 1. Urgent fuel always outranks other suggestions.
        val fuel = DashState.fuelPct
        // Low when the car flags it or the reading is at most 15%. An unknown percentage relies on
        // the flag alone.
        val lowFuel = (DashState.lowFuel == true) || (fuel != null && fuel <= 15f)
        if (lowFuel) {
            // Whole km, truncated: 12,800 m gives " · 12 km range". An unknown range leaves the
            // suffix out.
            val km = DashState.rangeMeters?.let { " · ${(it / 1000f).toInt()} km range" } ?: ""
            return PanelRow("Fuel low$km", R.drawable.ic_fuel,
                listOf("≈6 L reserve · tap to find petrol pumps")) { searchPetrolPumps() }
        }
        // 2. Break is overdue or due within half an hour.
        val toBreak = DriveAlerts.minutesToBreak(carContext)
        if (toBreak != null && toBreak <= 30) {
            // Zero or negative minutes means the break is already overdue.
            return if (toBreak <= 0) PanelRow("Time for a break", R.drawable.ic_trip,
                listOf("${hm(DriveAlerts.getDrivingSinceBreakMs())} of driving"))
            else PanelRow("Break due in $toBreak min", R.drawable.ic_trip,
                listOf("${hm(DriveAlerts.getDrivingSinceBreakMs())} of driving"))
        }
        // 3. Upcoming break — only once the driving clock is meaningful.
        if (toBreak != null && DriveAlerts.getDrivingSinceBreakMs() >= BREAK_INFO_AFTER_MS)
            // Here toBreak is over 30, so 75 min reads "Next break in 1h 15m". BREAK_INFO_AFTER_MS
            // is 45 min of driving.
            return PanelRow("Next break in ${hm(toBreak * 60_000L)}", R.drawable.ic_trip,
                listOf("Driving ${hm(DriveAlerts.getDrivingSinceBreakMs())} since last stop"))
        // 4. Nothing's due — spend the space on today's totals.
        return todayRow()
    }

    /** Today's totals from the trip database, summed on a background thread. */
    internal fun refreshToday() {
        todayIo.execute {
            val zone = java.time.ZoneId.systemDefault()
            val midnight = java.time.LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli()
            // A failing database read counts as no trips. Only trips started since local midnight
            // count, so a drive begun before midnight is excluded.
            val trips = runCatching { TripDb.get(carContext).trips() }
                .getOrDefault(emptyList())
                .filter { it.startMs >= midnight }
            // A single assignment publishes distance, time and count together, never a mix of old
            // and new values.
            today = Today(trips.sumOf { it.distanceM }, trips.sumOf { it.movingMs }, trips.size)
        }
    }

    private fun todayRow(): PanelRow {
        val t = today ?: Today(0.0, 0L, 0)
        // A trip still recording counts as at least one drive, even before it is saved to the
        // database.
        val live = TripRecorder.recordingTripId?.let { 1 } ?: 0
        val drives = maxOf(t.drives, live)
        // For example, a single 600 m drive still reads "First drive today".
        if (drives <= 1 && t.meters < 1_000.0) {
            return PanelRow("First drive today", R.drawable.ic_trip,
                listOf("Have a good drive"))
        }
        val km = t.meters / 1000.0
        // Locale.US keeps the decimal point. For example, 12,345 m over 2 drives gives "Today ·
        // 12.3 km · 2 drives".
        val title = String.format(java.util.Locale.US, "Today · %.1f km · %d drive%s",
            km, drives, if (drives == 1) "" else "s")
        return PanelRow(title, R.drawable.ic_trip,
            listOf("${hm(t.movingMs)} driving"))
    }

    /** Opens a petrol pump search in the host's navigation app; failures are logged. */
    internal fun searchPetrolPumps() {
        // A geo URI at 0,0 with q asks the navigation app for a query search. Uri.encode turns the
        // space into %20.
        val uri = android.net.Uri.parse("geo:0,0?q=" + android.net.Uri.encode("petrol pump"))
        runCatching {
            carContext.startCarApp(
                android.content.Intent(androidx.car.app.CarContext.ACTION_NAVIGATE, uri),
            )
        }.onFailure { DriveLog.event("Petrol pump search failed: $it") }
    }

    /**
     * Whole minutes, seconds dropped: 135 min gives "2h 15m", 59 min gives "59m".
     */
    private fun hm(ms: Long): String {
        val min = ms / 60_000
        return if (min >= 60) "${min / 60}h ${min % 60}m" else "${min}m"
    }

    fun openFuel() {
        screenManager.push(
            FuelStationsScreen(carContext, surfaceIfUsed))
    }

    fun openTrips() {
        screenManager.push(CarTripsScreen(carContext, surfaceIfUsed))
    }

    private fun listRows(): List<PanelRow> = listOf(
            PanelRow("Speed", R.drawable.ic_speed,
                listOf(DashState.speedText(), DashState.speedSourceText())),
            PanelRow("Fuel", R.drawable.ic_fuel,
                listOf(DashState.fuelText(), DashState.fuelDetailText()), onClick = ::openFuel),
            PanelRow("Trip", R.drawable.ic_trip,
                listOf(DashState.tripText(), DashState.tripStatsText())),
            PanelRow("G-force", R.drawable.ic_gforce,
                listOf(GMeter.nowText(), GMeter.detailText())),
            PanelRow("Position", R.drawable.ic_compass,
                listOf(DashState.positionText(), DashState.positionSourceText())),
        )

    override fun onGetTemplate(): Template {
        // Native surface (API 7+): only the smart row goes in the panel,
        // and its text is remembered for scheduleInvalidate.
        val rows = if (useSurface) {
            panelRows()
        } else {
            listRows()
        }
        if (useSurface) {
            // Same key format as in scheduleInvalidate. Both rows and time are recorded here, so a
            // repaint from any cause restarts the PANEL_MS window.
            lastPanel = rows.map { "${it.title}|${it.lines.joinToString("|")}" }
            lastPanelAt = android.os.SystemClock.elapsedRealtime()
        }
        val list = ItemList.Builder()
        rows.forEach { r ->
            val row = Row.Builder()
                .setTitle(r.title)
                .setImage(icon(r.icon))
            r.lines.forEach { line ->
                if (line.startsWith("Low fuel")) {
                    row.addText(android.text.SpannableString(line).apply {
                        setSpan(
                            androidx.car.app.model.ForegroundCarColorSpan.create(
                                androidx.car.app.model.CarColor.RED
                            ),
                            0,
                            8,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    })
                } else {
                    row.addText(line)
                }
            }
            // Only rows that have an onClick become tappable.
            r.onClick?.let { action -> row.setOnClickListener { action() } }
            list.addItem(row.build())
        }
        val content = list.build()

        // Text titles are set only on the map template. The list template's strip shows icons
        // only.
        val fuelAction = Action.Builder()
            .apply { if (useSurface) setTitle("Fuel") }
            .setIcon(icon(R.drawable.ic_fuel))
            .setOnClickListener { openFuel() }
            .build()
        val tripsAction = Action.Builder()
            .apply { if (useSurface) setTitle("Trips") }
            .setIcon(icon(R.drawable.ic_trip))
            .setOnClickListener { openTrips() }
            .build()
        val strip = ActionStrip.Builder()
            .addAction(fuelAction)
            .addAction(tripsAction)
            .build()
        val title = carContext.getString(R.string.app_name)

        if (useSurface) {
            // The list becomes the panel inside the map template, and the action strip goes on the
            // outer template.
            val panel = ListTemplate.Builder()
                .setTitle(title)
                .setHeaderAction(Action.APP_ICON)
                .setSingleList(content)
                .build()

            return MapWithContentTemplate.Builder()
                .setContentTemplate(panel)
                .setActionStrip(strip)
                .build()
        }

        return ListTemplate.Builder()
            .setTitle(title)
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(content)
            .setActionStrip(strip)
            .build()
    }
}
