package com.lanvevio.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import com.lanvevio.app.data.Backup
import com.lanvevio.app.data.TripDb
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Records the current drive as a Trip. Samples are buffered and written in batches on a single
 * background executor so the caller never blocks on the database.
 */
object TripRecorder {
    private const val FLUSH_EVERY = 10            // samples buffered before a batch insert
    private const val EVENT_DEBOUNCE_MS = 8_000L  // min gap between repeats of a hard-driving event
    private const val HARD_BRAKE_G = 0.40         // longitudinal decel that counts as a hard brake
    private const val HARD_ACCEL_G = 0.30         // longitudinal accel that counts as a hard acceleration
    private const val SHARP_TURN_G = 0.40         // lateral g that counts as a sharp turn/corner
    // Gap bridging: a straight-line move shorter than GAP_MIN_M counts as "didn't move". The previous trip is
    // reopened if it ended within MERGE_MS, or within MERGE_NO_STOP_MS when its last event wasn't engine_off/parked.
    private const val GAP_MIN_M = 200.0
    private val MERGE_MS = 3L * 60_000L
    private val MERGE_NO_STOP_MS = 20L * 60_000L

    /**
     * A single thread runs every database write in submission order, so a trip update never lands
     * before the samples or events queued ahead of it.
     */
    private val io = Executors.newSingleThreadExecutor()
    private var appContext: Context? = null
    private var db: TripDb? = null
    private var trip: TripDb.Trip? = null

    /** Bumped whenever the recorder's state or the stored trips change, so observers can refresh. */
    val version = mutableIntStateOf(0)

    private val pending = ArrayList<TripDb.Sample>()
    private val lastEventAt = HashMap<String, Long>()
    private var lastTripFuel: Float? = null       // previous fuel %, for accumulating fuel used (drops only)
    private var lastTickAt: Long = 0L

    // ---- AA disconnect / resume bridging ------------------------------------
    var suspended: Boolean = false
        private set
    private var lastPos: DashState.Pos? = null     // last fix with accuracy <= 50 m
    private var lastPosWall: Long = 0L
    private var pendingGap: Gap? = null            // set when a trip resumes after a gap; resolved on the next fix

    private class Gap(val startWall: Long, val lat: Double?, val lon: Double?)

    /** In-progress trip's id and live totals for the UI. null when not recording. */
    val recordingTripId: Long? get() = trip?.id
    val currentDistanceM: Double? get() = trip?.distanceM
    val currentMovingMs: Long? get() = trip?.movingMs

    fun begin(context: Context) {
        appContext = context.applicationContext
        val d = TripDb.get(context); db = d
        val now = System.currentTimeMillis()
        // Already recording → either resume after an AA reconnect or just restart the tick clock.
        trip?.let {
            if (suspended) {
                // With no decent fix since the trip began, the gap is taken to start now.
                val cutWall = lastPosWall.takeIf { it > 0 } ?: now
                pendingGap = Gap(cutWall, lastPos?.lat, lastPos?.lon)
                suspended = false
                event("aa_resumed", null, "Android Auto reconnected")
            }
            // Resetting the tick clock makes the first tick after a reconnect use dt = 0, so the
            // disconnected time is not integrated as driving.
            lastTickAt = 0L; bump(); return
        }

        // If the last trip ended only a short while ago, reopen it and bridge the gap with a straight line;
        // otherwise close it (if still open) and start a fresh trip.
        var last = d.lastTrip()
        val lastEnd = last?.let { it.endMs ?: d.lastSampleTime(it.id) ?: it.startMs }
        val stopped = last != null && d.lastEventKind(last.id) in setOf("engine_off", "parked")
        // With no previous trip, the gap is Long.MAX_VALUE and never merges.
        val gap = if (lastEnd != null) now - lastEnd else Long.MAX_VALUE
        val mergeWindow = if (stopped) MERGE_MS else MERGE_NO_STOP_MS
        // A trip that ended with engine_off or parked reopens within 3 minutes; any other trip
        // reopens within 20 minutes.
        if (last != null && gap < mergeWindow) {
            val lp = d.lastPosition(last.id)
            // lastEnd is non-null here, because a null lastEnd makes the gap Long.MAX_VALUE.
            pendingGap = Gap(lastEnd!!, lp?.first, lp?.second)
            last.endMs = null            // reopen
            d.updateTrip(last)
        } else {
            // A stale trip that was left open is closed at its derived end time, not at now.
            if (last != null && last.endMs == null) { last.endMs = lastEnd; d.updateTrip(last) }
            pendingGap = null
            // A reopened trip keeps lastTripFuel, so a drop across the gap still counts as fuel
            // used.
            lastTripFuel = null          // fresh tank baseline for the new trip
            lastPos = null; lastPosWall = 0L   // a gap in the new trip never starts at the previous trip's fix
            last = TripDb.Trip(startMs = now, tankL = DashState.tankLitres)
            d.insertTrip(last)
        }
        // Debounce timers restart for each begin, so the first hard event of a trip is never
        // suppressed.
        trip = last; suspended = false; lastTickAt = 0L; lastEventAt.clear(); bump()
    }

    /** AA disconnected: flush what we have and keep the trip open (don't set endMs) so it can resume. */
    fun suspend() {
        if (trip == null) return
        flush()
        suspended = true
        event("aa_disconnected", null, "Android Auto disconnected")
        bump()
    }

    /** Close the open trip, ending it at [endAtWall] or now. */
    fun end(endAtWall: Long? = null) {
        val t = trip ?: return
        flush()
        t.endMs = endAtWall ?: System.currentTimeMillis()
        // The executor writes this snapshot, so later changes to the live trip cannot race the
        // write.
        val copy = t.copy()
        val ctx = appContext
        io.execute {
            db?.updateTrip(copy)
            // Runs on the same single-thread executor, after the closing trip update.
            if (ctx != null) Backup.autoBackupIfDue(ctx)
        }
        trip = null; suspended = false; pendingGap = null   // a new trip may start fresh after an explicit end
        bump()
    }

    /** Once a fix is available after a gap, attach the gap to the trip: if the car moved far enough in a
     *  straight line, add the estimated distance/time; either way record the gap as an event. */
    private fun resolveGap(t: TripDb.Trip, pos: DashState.Pos?, now: Long) {
        val g = pendingGap ?: return
        // The gap stays pending across ticks until a fix arrives.
        if (pos == null) return                                  // wait for the first fix to compute the jump
        pendingGap = null
        val gapMin = (now - g.startWall) / 60000.0
        if (g.lat != null && g.lon != null) {
            val air = straightLineM(g.lat, g.lon, pos.lat, pos.lon)
            if (air >= GAP_MIN_M) {
                // The whole gap counts as moving time. coerceAtLeast stops a wall clock that went
                // backwards from subtracting time.
                t.distanceM += air; t.movingMs += (now - g.startWall).coerceAtLeast(0)
                event("gap", air, "Not recorded for %.0f min · ≈%.1f km added (straight line, Android Auto disconnected)".format(Locale.US, gapMin, air / 1000))
            } else {
                event("gap", 0.0, "Not recorded for %.0f min · car didn't move".format(Locale.US, gapMin))
            }
        } else {
            event("gap", null, "Not recorded for %.0f min (Android Auto disconnected)".format(Locale.US, gapMin))
        }
    }

    private fun straightLineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dLat = p2 - p1; val dLon = Math.toRadians(lon2 - lon1)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // This is the haversine distance in metres on a sphere of radius 6 371 km. For example,
        // 0.01° of latitude is about 1 112 m.
        return 2 * R * Math.asin(Math.sqrt(h))
    }

    /** Call once per telemetry tick. Integrates distance/time and buffers a sample. No-op while suspended. */
    fun tick() {
        val t = trip ?: return
        // Don't accrue while the link is down; the gap is estimated when the trip resumes.
        if (suspended) return
        val now = System.currentTimeMillis()
        val nowEl = SystemClock.elapsedRealtime()
        // dt is capped at 5 s, so ticks 12 s apart add only 5 s of distance and time.
        val dt = if (lastTickAt == 0L) 0L else (nowEl - lastTickAt).coerceAtMost(5000L)
        lastTickAt = nowEl

        val (mps, src) = DashState.speed()
        mps?.let {
            // Distance is m/s × ms / 1000. For example, 20 m/s over 1000 ms adds 20 m. Speeds at
            // or below 0.5 m/s count as standing still.
            if (it > 0.5f) { t.distanceM += it * dt / 1000.0; t.movingMs += dt }
            t.maxKmh = maxOf(t.maxKmh, it * 3.6)
        }
        val fuel = DashState.fuelPct.takeIf { !DashState.engineOff }        // null while the engine is off
        val rangeKm = DashState.rangeMeters?.let { it / 1000f }.takeIf { !DashState.engineOff }
        // Fuel: honor refuels by summing only the *drops* between readings, never subtracting across a rise.
        fuel?.let {
            if (t.fuelStart == null) t.fuelStart = it
            t.fuelEnd = it
            val prev = lastTripFuel
            // For readings 50 → 48 → 90 → 88, the total is 2 + 2 = 4. The rise to 90 adds nothing.
            if (prev != null && it < prev) t.fuelUsedAcc = (t.fuelUsedAcc ?: 0f) + (prev - it)
            else if (t.fuelUsedAcc == null) t.fuelUsedAcc = 0f
            lastTripFuel = it
        }
        rangeKm?.let {
            if (t.rangeStartKm == null) t.rangeStartKm = it
            t.rangeEndKm = it
        }
        t.tankL = DashState.tankLitres
        val alt = DashState.altitude()
        alt?.let { a -> t.altMin = (t.altMin?.let { minOf(it, a) } ?: a); t.altMax = (t.altMax?.let { maxOf(it, a) } ?: a) }

        val lon = GMeter.nowLongG; val lat = GMeter.nowLatG; val total = GMeter.nowGOrNull
        total?.let { t.peakG = maxOf(t.peakG, it) }
        // Negative longitudinal g is deceleration, so peakBrake holds its magnitude.
        lon?.let { lng -> t.peakBrake = maxOf(t.peakBrake, -lng); t.peakAccel = maxOf(t.peakAccel, lng)
            // 2 m/s is 7.2 km/h.
            if ((mps ?: 0f) > 2f) {   // only count event-worthy inputs while moving
                if (-lng >= HARD_BRAKE_G) hardEvent("hard_brake", -lng, "Hard braking", now)
                if (lng >= HARD_ACCEL_G) hardEvent("hard_accel", lng, "Hard acceleration", now)
            }
        }
        lat?.let { la -> t.peakCorner = maxOf(t.peakCorner, la)
            if ((mps ?: 0f) > 2f && la >= SHARP_TURN_G) hardEvent("sharp_turn", la, "Sharp turn", now)
        }
        val pos = DashState.position()
        pos?.let { p ->
            resolveGap(t, p, now)                                  // close out any pending gap with this fix
            // Only fixes with accuracy of 50 m or better become the start point of a later gap.
            if (p.acc <= 50f) { lastPos = p; lastPosWall = now }  // track for future gaps (prefer decent fixes)
        }
        pending.add(TripDb.Sample(
            tripId = t.id, tMs = now, kmh = mps?.times(3.6f),
            src = when (src) { DashState.SpeedSource.CAR -> 1; DashState.SpeedSource.GPS -> 2; else -> 0 },
            lat = pos?.lat, lon = pos?.lon, acc = pos?.acc,
            alt = alt, heading = DashState.headingDeg,
            fuel = fuel, rangeKm = rangeKm,
            gLong = lon?.toFloat(), gLat = lat?.toFloat(), gTotal = total?.toFloat()))

        if (pending.size >= FLUSH_EVERY) flush()
    }

    /** Log a notable moment (e.g. "engine_off", "parked"). */
    fun event(kind: String, value: Double?, text: String) {
        val t = trip ?: return
        val e = TripDb.Event(t.id, System.currentTimeMillis(), kind, value, text)
        io.execute { db?.insertEvent(e) }
    }

    /** Log a refuel, linked to the current trip if any. No-op unless TestMode allows writes. */
    fun recordFill(pctBefore: Float, pctAfter: Float) {
        if (!TestMode.writesAllowed) return
        val pos = DashState.position() ?: lastPos
        val f = TripDb.Fill(tMs = System.currentTimeMillis(), tripId = trip?.id,
            lat = pos?.lat, lon = pos?.lon, pctBefore = pctBefore, pctAfter = pctAfter)
        io.execute { db?.insertFill(f) }
        bump()
    }

    /** Debounced hard-driving event + bump the trip's hard-event counter. */
    private fun hardEvent(kind: String, g: Double, label: String, now: Long) {
        val last = lastEventAt[kind] ?: 0L
        // The debounce is kept per kind. For example, a hard_brake 5 s after the last one is
        // dropped, but a hard_accel in the same moment is still logged.
        if (now - last < EVENT_DEBOUNCE_MS) return
        lastEventAt[kind] = now
        trip?.let { it.hardEvents += 1 }
        event(kind, g, "$label %.2f g".format(Locale.US, g))
        DriveLog.event("$label %.2f g".format(Locale.US, g))
    }

    private fun flush() {
        val t = trip ?: return
        // The buffer is copied and cleared before queuing, so the main thread can keep adding
        // samples while the batch is written.
        val batch = ArrayList(pending); pending.clear()
        val copy = t.copy()
        io.execute { db?.insertSamples(batch); db?.updateTrip(copy) }
        bump()
    }

    private fun bump() { version.intValue += 1 }

    fun deleteTrip(context: Context, id: Long, done: () -> Unit) {
        io.execute {
            TripDb.get(context).deleteTrip(id)
            // The delete runs first on the executor. Then bump and done are posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post { bump(); done() }
        }
    }
}
