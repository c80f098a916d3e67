package com.lanvevio.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.SystemClock
import com.lanvevio.app.data.TripDb
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Shared live state for the dashboard + foreground service.
 *
 * Speed comes from the CAR where possible; phone GPS stands in before the car
 * source has proven itself or while the car isn't streaming data.
 */
object DashState {

    const val LOW_FUEL_LITRES = 6f
    const val LOW_FUEL_TEXT = "Low fuel"
    private const val DEFAULT_CAPACITY_L = 35f
    private const val DEFAULT_LOW_AT_PCT = 5f
    private const val MOVING_MPS = 0.5f

    var sessionActive = false
        private set
    var engineOff = false
        private set

    /**
     * Car-reported speed (m/s) and when it last arrived. Only preferred as the
     * actual speed once it has ever read above 0.
     */
    var carSpeedMps: Float? = null
        private set
    private var carSpeedAt = 0L
    var carSpeedLive = false          // has this source been seen above 0?
        private set
    var carSpeedStatus = "not started"

    /** Phone-GPS speed + fix time (system clock), for the column readout. */
    var gpsSpeedMps: Float? = null
        private set
    private var gpsAt = 0L

    /**
     * Car↔GPS speed calibration: running sums of car and GPS speed, halved
     * once 3600 samples have piled up so newer driving keeps its weight.
     */
    private var calCar = 0.0
    private var calGps = 0.0
    private var calN = 0
    var speedFactor = 1.0f
        private set

    var lowFuel: Boolean? = null            // tri-state: null = unknown yet
        private set
    var fuelPct: Float? = null              // fuel level, %
        private set
    var rangeMeters: Float? = null          // car-reported range
        private set
    var energyStatus = "not started"

    // Last phone-GPS position + altitude.
    private var phonePos: Pos? = null
    private var phoneAltitude: Double? = null

    // Position + altitude from the CAR's GNSS, stored separately from the
    // phone's fix.
    private var carPos: Pos? = null
    private var carAltitude: Double? = null
    private var carGpsAt = 0L
    var headingDeg: Float? = null           // car bearing
        private set
    // Reference for speed calibration (from the car GNSS fixes)
    private var carGpsSpeed: Float? = null
    private var carGpsAccuracy = 0f

    private var gpsBearing: Float? = null

    private var gpsAccuracy = 0f
    var gpsStatus = "not started"

    fun persistNow() { saveTrip(); lastFuel?.let { store()?.edit()?.putFloat("lastFuel", it)?.apply() } }

    var lowFuelAtPct: Float = DEFAULT_LOW_AT_PCT
        private set
    var tankLitres: Float = DEFAULT_CAPACITY_L
        private set

    private var prefs: SharedPreferences? = null

    fun reload(context: Context) {
        prefs = null
        GMeter.reload(context)
        init(context)
    }

    /**
     * When TestMode.writesAllowed is false, every write that goes through store() is skipped.
     * setTankLitres writes via prefs directly.
     */
    private fun store() = if (!TestMode.writesAllowed) null else prefs

    fun init(context: Context) {
        GMeter.init(context)
        // GMeter.init runs on every call, but the prefs are read only once. reload() nulls prefs
        // to force a re-read.
        if (prefs != null) return
        val app = context.applicationContext
        prefs = app.getSharedPreferences("trip", Context.MODE_PRIVATE).also { p->
            tripMeters = p.getFloat("meters", 0f).toDouble()
            tripMovingMs = p.getLong("movingMs", 0L)
            tripMaxMps = p.getFloat("maxMps", 0f)
            tripStartedAtWall = p.getLong("startedAt", System.currentTimeMillis())
            tankLitres = p.getFloat("tankLitres", DEFAULT_CAPACITY_L)
            lowFuelAtPct = p.getFloat("lowFuelAtPct", DEFAULT_LOW_AT_PCT)
            // -1 marks "never stored", because SharedPreferences has no nullable float.
            val lf = p.getFloat("lastFuel", -1f); lastFuel = if (lf >= 0f) lf else null
            speedFactor = p.getFloat("speedFactor", 1f)
            calCar = p.getFloat("calCar", 0f).toDouble()
            calGps = p.getFloat("calGps", 0f).toDouble()
            calN = p.getInt("calN", 0)
            val ecs = p.getFloat("econStartFuel", -1f); econStartFuel = if (ecs >= 0f) ecs else null
            econStartMeters = p.getFloat("econStartMeters", 0f).toDouble()
        }
    }

    fun startSession() {
        // A fresh ignition cycle starts with empty readings: old values stay
        // blank until THIS session's data arrives.
        sessionActive = true
        carSpeedLive = false; carSpeedMps = null; carSpeedAt = 0
        gpsSpeedMps = null; gpsAt = 0
        engineOff = false
        fuelPct = null; rangeMeters = null; lowFuel = null
        lastTickAt = 0L
        GMeter.startSession()
        changed()
    }
    fun endSession() {
        // A refuel still settling at session end is completed, so it is logged and sets the
        // economy baseline.
        if (refueling) finishRefuel()
        sessionActive = false; saveTrip(); changed()
    }

    // Persisted odometry (meters + moving-ms + max speed). Save every ~10 ticks.
    var tripMeters = 0.0; private set
    var tripMovingMs = 0L; private set
    var tripMaxMps = 0f; private set
    var tripStartedAtWall = 0L; private set

    fun litresInTank(pct: Float) = (pct / 100f * tankLitres).coerceAtLeast(0f)

    fun setTankLitres(l: Float) { tankLitres = l; prefs?.edit()?.putFloat("tankLitres", l)?.apply(); changed() }

    fun onCarSpeed(mps: Float) {
        carSpeedMps = mps
        carSpeedAt = android.os.SystemClock.elapsedRealtime()
        // carSpeedLive latches true and is reset only by startSession(). Readings at or below 0.5
        // m/s never set it.
        if (mps > MOVING_MPS) carSpeedLive = true   // sees that the source works at all
        carSpeedStatus = if (carSpeedLive) "live"
                         else "receiving, only 0 so far"
        GMeter.onSpeed(mps)
        changed()
    }

    fun onEnergy(fuel: Float?, range: Float?, low: Boolean?) {
        // A fuel reading above 100 % means the engine is off.
        if (fuel != null && fuel > 100f) {
            if (!engineOff) {
                engineOff = true
                DriveLog.event("Engine off detected (fuel reads ${fuel.roundToInt()}%)")
                TripRecorder.event("engine_off", null, "Engine off")
                saveTrip()
                GMeter.save()
            }
            changed()
            return
        }
        if (fuel != null && fuel >= 0f) {
            engineOff = false
            val now = SystemClock.elapsedRealtime()
            val prev = lastFuel
            // A refuel starts when the level rises by at least 2 points over the previous reading,
            // for example 20 % → 22 %. Each new peak restarts the settle timer, and tick()
            // finishes the fill once 60 s pass without a rise.
            if (!refueling && prev != null && fuel >= prev + REFUEL_RISE_PCT) {
                refueling = true
                refuelStart = prev
                refuelPeak = fuel
                refuelLastRiseAt = now
                DriveLog.event("Refuel started at ${prev.roundToInt()}%")
            } else if (refueling && fuel > refuelPeak) {
                refuelPeak = fuel
                refuelLastRiseAt = now
            }
            // The first valid reading with no stored baseline becomes the start of the economy
            // run.
            if (econStartFuel == null) setEconBaseline(fuel)
            lastFuel = fuel
            store()?.edit()?.putFloat("lastFuel", fuel)?.apply()
            fuelPct = fuel
        }
        // Range readings of 2 000 km or more, or negative, are ignored and the last good value
        // stays.
        if (range != null && range >= 0f && range < 2_000_000f) rangeMeters = range
        // Remember the level at which the car's own low-fuel warning switched on.
        if (low == true && lowFuel == false && fuel != null && fuel in 0f..30f && !engineOff) {
            lowFuelAtPct = fuel
            store()?.edit()?.putFloat("lowFuelAtPct", fuel)?.apply()
            DriveLog.event("Low-fuel warning came on at ${fuel.roundToInt()}% (≈ 6.0 L left per the manual)")
        }
        if (low != null) lowFuel = low
        energyStatus = "ok"
        changed()
    }

    // Refuel detection and fuel-economy baseline (persisted in the "trip" prefs,
    // same store as odometry).
    private val FRESH_MS = 3_000L                  // readings older than this count as stale
    private var refueling = false
    private var refuelStart = 0f
    private var refuelPeak = 0f
    private var refuelLastRiseAt = 0L
    private var econStartFuel: Float? = null       // fuel% at start of current run
    private var econStartMeters = 0.0              // odometer at start of current run

    private var lastFuel: Float? = null
    private var lastTickAt = 0L
    private var ticksSinceSave = 0

    // Refuel detection ------------------------------------------------------
    private val REFUEL_RISE_PCT = 2f               // fuel must jump this much...
    private val REFUEL_SETTLE_MS = 60_000L         // ...and stop rising this long before the fill counts as done

    // Minimum fuel used and distance before a trip economy figure is shown.
    private val ECON_MIN_PCT = 3f; private val ECON_MIN_KM = 15.0

    private fun finishRefuel() {
        refueling = false
        val added = refuelPeak - refuelStart
        val litres = added / 100f * tankLitres
        val text = TripDb.refuelText(refuelStart, refuelPeak)
        DriveLog.event("%s ≈ %.1f L".format(Locale.US, text, litres))
        TripRecorder.event("refuel", added.toDouble(), text)
        TripRecorder.recordFill(refuelStart, refuelPeak)
        setEconBaseline(refuelPeak)
    }

    private fun setEconBaseline(fuel: Float) {
        econStartFuel = fuel
        econStartMeters = tripMeters
        store()?.edit()?.putFloat("econStartFuel", fuel)
            ?.putFloat("econStartMeters", tripMeters.toFloat())?.apply()
    }

    // ---- Headline getters (car first, fresh; GPS fallback) ----
    data class Pos(val lat: Double, val lon: Double, val acc: Float)
    enum class SpeedSource { CAR, GPS, NONE }

    fun position(now: Long = android.os.SystemClock.elapsedRealtime()): Pos? =
        when {
            carPos != null && now - carGpsAt < FRESH_MS -> carPos
            phonePos != null && now - gpsAt < FRESH_MS -> phonePos
            else -> null
        }

    fun altitude(now: Long = android.os.SystemClock.elapsedRealtime()): Double? =
        when { now - carGpsAt < FRESH_MS && carAltitude != null -> carAltitude
               // A fresh car fix without altitude falls through to the phone's value. The phone
               // altitude itself may be null even when its fix is fresh.
               now - gpsAt < FRESH_MS -> phoneAltitude; else -> null }

    /** Position, heading and altitude from the car's GNSS. */
    fun onCarLocation(loc: Location) {
        carGpsAt = SystemClock.elapsedRealtime()
        carGpsAccuracy = loc.accuracy
        carPos = Pos(loc.latitude, loc.longitude, loc.accuracy)
        // Below 1.5 m/s the previous heading is kept rather than overwritten.
        if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1.5f) headingDeg = loc.bearing
        carAltitude = if (loc.hasAltitude()) loc.altitude else null
        carGpsSpeed = if (loc.hasSpeed()) loc.speed else null
    }

    /** Called from the phone GNSS listener. */
    fun onGps(loc: android.location.Location) {
        gpsSpeedMps = if (loc.hasSpeed()) loc.speed else null
        gpsAt = android.os.SystemClock.elapsedRealtime()
        gpsAccuracy = loc.accuracy
        phonePos = Pos(loc.latitude, loc.longitude, loc.accuracy)
        phoneAltitude = if (android.os.Build.VERSION.SDK_INT >= 34 && loc.hasMslAltitude()) loc.mslAltitudeMeters
                        else if (loc.hasAltitude()) loc.altitude else null
        if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1.5f) gpsBearing = loc.bearing
        gpsStatus = "fix ±%.0f m".format(Locale.US, loc.accuracy)
        changed()
    }


    fun speed(now: Long = android.os.SystemClock.elapsedRealtime()): Pair<Float?, SpeedSource> {
        val carFresh = carSpeedMps != null && now - carSpeedAt < FRESH_MS
        val gpsFresh = gpsSpeedMps != null && now - gpsAt < FRESH_MS
        // Car speed scaled by the calibrated car↔GPS ratio.
        val car = carSpeedMps?.let { it * speedFactor }
        return when {
            // The order matters. A car source that has read above 0 wins even while the phone has
            // a fix. A car source that has only ever read 0 loses to fresh GPS and is used only
            // when GPS is stale.
            carFresh && carSpeedLive -> car to SpeedSource.CAR        // only once the source has proven it works
            gpsFresh -> gpsSpeedMps to SpeedSource.GPS                // car source not proven yet → phone GPS
            carFresh -> car to SpeedSource.CAR                        // car alive but never above 0
            else -> null to SpeedSource.NONE
        }
    }

    fun freshCarSpeed(now: Long = android.os.SystemClock.elapsedRealtime()): Float? =
        carSpeedMps.takeIf { now - carSpeedAt < FRESH_MS }

    fun freshGpsSpeed(now: Long = android.os.SystemClock.elapsedRealtime()): Float? =
        gpsSpeedMps.takeIf { now - gpsAt < FRESH_MS }

    /**
     * Periodic update: accumulates odometry from the best available speed,
     * finishes refuels once the level settles and calibrates car speed.
     */
    fun tick() {
        val now = android.os.SystemClock.elapsedRealtime()
        // The first tick after startSession() adds no distance, because lastTickAt is reset to 0
        // there. Gaps are capped at 5 s, so a stalled tick can't book a long pause at the current
        // speed. For example, 20 m/s over a 1 000 ms tick adds 20 m.
        val dt = if (lastTickAt == 0L) 0L else (now - lastTickAt).coerceAtMost(5_000L)
        lastTickAt = now

        if (refueling && now - refuelLastRiseAt > REFUEL_SETTLE_MS) finishRefuel()

        calibrateSpeed(now)
        val sp = speed(now).first

        if (sp != null) {
            // Distance and moving time accrue only above 0.5 m/s.
            if (sp > MOVING_MPS) { tripMeters += sp * dt / 1000.0; tripMovingMs += dt }
            if (sp > tripMaxMps) tripMaxMps = sp
        }

        // Periodic persist
        if (++ticksSinceSave >= 10) { saveTrip(); GMeter.save() }
        changed()
    }

    // ---------- Car↔GPS speed calibration ----------

    /**
     * Samples only at cruising speed with a good car GPS fix and a plausible
     * ratio, so cornering, poor fixes and tunnels are ignored.
     */
    private fun calibrateSpeed(now: Long) {
        val car = carSpeedMps ?: return
        val gps = carGpsSpeed ?: return
        // both readings fresh and the car source proven
        if (!(carSpeedLive && now - carSpeedAt <= FRESH_MS && now - carGpsAt <= FRESH_MS)) return
        // Samples need a car GNSS accuracy of 10 m or better, and both speeds at or above 5.5 m/s
        // (about 20 km/h).
        if (carGpsAccuracy > 10f || car < 5.5f || gps < 5.5f) return
        val r = gps / car
        // Samples where GPS and car speed differ by more than about 20–25 % are dropped rather
        // than averaged in.
        if (r !in 0.80f..1.25f) return
        calCar += car; calGps += gps; calN++
        if (calN >= 300) speedFactor = (calGps / calCar).toFloat().coerceIn(0.90f, 1.15f)
        // Halving both sums keeps the ratio unchanged while giving old samples half the weight.
        // calN drops from 3600 to 1800, and 1800 is a multiple of 60, so the save below also runs
        // at that point.
        if (calN >= 3_600) { calCar /= 2; calGps /= 2; calN /= 2 }
        if (calN % 60 == 0) store()?.edit()?.putFloat("speedFactor", speedFactor)
            ?.putFloat("calCar", calCar.toFloat())?.putFloat("calGps", calGps.toFloat())
            ?.putInt("calN", calN)?.apply()
    }

    fun resetTrip() {
        tripMeters = 0.0; tripMovingMs = 0L; tripMaxMps = 0f
        tripStartedAtWall = System.currentTimeMillis()
        // With no current fuel reading, the baseline is cleared, so economy waits for the next
        // reading to set a new one.
        fuelPct?.let { setEconBaseline(it) } ?: run { econStartFuel = null; store()?.edit()?.remove("econStartFuel")?.apply() }
        GMeter.resetTrip()
        saveTrip(); changed()
    }

    fun saveTrip() {
        ticksSinceSave = 0
        store()?.edit()
            ?.putFloat("meters", tripMeters.toFloat())
            ?.putLong("movingMs", tripMovingMs)
            ?.putFloat("maxMps", tripMaxMps)
            ?.putLong("startedAt", tripStartedAtWall)
            ?.apply()
    }

    /** K/L since the economy baseline (null until enough fuel is used and distance driven). */
    fun tripKmPerLitre(): Double? {
        val s = econStartFuel ?: return null
        val f = fuelPct ?: return null
        val usedPct = s - f
        val km = (tripMeters - econStartMeters) / 1000.0
        if (usedPct < ECON_MIN_PCT || km < ECON_MIN_KM) return null
        // For example, with a 60 % start, 50 % now and a 35 L tank, 3.5 L are used. Over 70 km
        // that gives 20.0 km/L.
        return km / (usedPct / 100.0 * tankLitres)
    }

    /** Car's own consumption estimate: range ÷ fuel-left. */
    fun carEstimateKmPerLitre(): Double? {
        val p = fuelPct ?: return null
        val r = rangeMeters ?: return null
        if (p < ECON_MIN_PCT) return null
        // For example, a 300 km range with 40 % of 35 L (14 L) left gives about 21.4 km/L.
        return (r / 1000.0) / (p / 100.0 * tankLitres)
    }

    fun econProgressText(): String {
        val s = econStartFuel ?: return "waiting for fuel data"
        val f = fuelPct ?: s
        val used = (s - f).coerceAtLeast(0f)
        val km = (tripMeters - econStartMeters) / 1000.0
        return "used %.0f%% over %.1f km (needs %.0f%% & %.0f km)".format(Locale.US, used, km, ECON_MIN_PCT, ECON_MIN_KM)
    }

    fun kmh(mps: Float) = (mps * 3.6f).roundToInt()

    // ---- Display strings ----
    fun speedText(): String {
        val (mps, _) = speed()
        return if (mps != null) "${kmh(mps)} km/h" else "— km/h"
    }

    fun speedSourceText(): String {
        val src = when (speed().second) {
            SpeedSource.CAR -> if (carSpeedLive) "from car"
                               else "from car (not yet seen above 0)"
            SpeedSource.GPS -> "from phone GPS"
            SpeedSource.NONE -> "waiting for speed…"
        }
        return headingText()?.let { "$src · heading $it" } ?: src
    }

    fun headingText(): String? {
        val now = android.os.SystemClock.elapsedRealtime()
        // Neither bearing is cleared when fixes stop, so the last known heading keeps showing. The
        // car's bearing is preferred only while its fix is fresh.
        val h = if (now - carGpsAt < FRESH_MS) (headingDeg ?: gpsBearing) else (gpsBearing ?: headingDeg)
        h ?: return null
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // h is first normalised into 0–360, and the 22.5° offset centres each 45° sector on its
        // direction. For example, 350° gives 372.5/45 = 8, and 8 % 8 = 0, so "N". 100° gives
        // 122.5/45 = 2, so "E".
        return dirs[(((h % 360f + 360f) % 360f + 22.5f) / 45f).toInt() % 8]
    }

    fun fuelText(): String {
        val pctTxt = fuelPct?.let { "${it.roundToInt()}%" } ?: "—%"
        val rangeTxt = rangeMeters?.let { "${(it / 1000f).roundToInt()} km range" } ?: "range —"
        val litres = fuelPct?.let { " · ≈${litresInTank(it).roundToInt()} L" } ?: ""
        return "$pctTxt$litres · $rangeTxt"
    }

    fun fuelDetailText(): String {
        if (engineOff) return "Engine off"
        val low = when (lowFuel) { true -> LOW_FUEL_TEXT; false -> "OK"; null -> "waiting…" }
        val perTrip = tripKmPerLitre()?.let { " · ≈%.1f km/L trip".format(Locale.US, it) } ?: ""
        val perCar = carEstimateKmPerLitre()?.let { " · car est %.1f km/L".format(Locale.US, it) } ?: ""
        return "$low$perTrip$perCar"
    }

    fun tripText(): String {
        TripRecorder.currentDistanceM?.let { m ->
            val km = "%.1f km".format(Locale.US, m / 1000.0)
            val moving = duration(TripRecorder.currentMovingMs ?: 0L)
            return "This drive: $km · $moving"
        }
        return "This drive: —"
    }

    fun tripStatsText(): String {
        // The average uses moving time only, so stops don't lower it. It is 0 until any moving
        // time accumulates.
        val avg = if (tripMovingMs > 0) ((tripMeters / (tripMovingMs / 1000.0)) * 3.6).roundToInt() else 0
        val km = "%.1f km".format(Locale.US, tripMeters / 1000.0)
        return "Since reset: $km · avg $avg · max ${kmh(tripMaxMps)}"
    }

    fun positionText(): String {
        val h = headingText()?.let { "Heading $it" } ?: "Heading —"
        val alt = altitude()?.let { " · ${it.roundToInt()} m altitude" } ?: ""
        return "$h$alt"
    }

    fun positionSourceText(): String {
        val now = android.os.SystemClock.elapsedRealtime()
        return when {
            now - carGpsAt < FRESH_MS -> "car GPS ±%.0f m".format(Locale.US, carGpsAccuracy)
            now - gpsAt < FRESH_MS -> "phone GPS ±%.0f m".format(Locale.US, gpsAccuracy)
            else -> "no GPS fix"
        }
    }

    private fun duration(ms: Long): String {
        val min = ms / 60000
        // For example, 125 min gives "2h 5m", and 59 min gives "59m".
        if (min >= 60) return "${min / 60}h ${min % 60}m"
        return "${min}m"
    }

    // ---- listeners (UI + service) ----
    private val listeners = mutableSetOf<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Iterating over a copy lets a listener add or remove listeners during dispatch without a
     * ConcurrentModificationException.
     */
    private fun changed() { listeners.toList().forEach { it() } }
}
