package com.lanvevio.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Locale

/**
 * Long-drive and low-fuel alerts, computed from the car's own speed/engine-state stream.
 *
 * Low fuel: fires once per session when the car flags low fuel or reports less than
 * [LOW_RANGE_KM] of range; tapping the notification opens [FUEL_URI].
 *
 * Break reminder: the driver picks an interval; after that much cumulative moving time a
 * notification fires, repeating at most every 30 min while they keep driving. A stop of
 * 10 min or more resets the driving time.
 *
 * Driving time is persisted so it survives across sessions.
 */
object DriveAlerts {
    private const val LOW_RANGE_KM = 50f
    private const val BREAK_GAP_MS = 10 * 60_000L
    private const val REPEAT_MS = 30 * 60_000L
    /**
     * A null speed, a speed at or below this, or engine off counts as not moving.
     */
    private const val MOVING_MPS = 1.5f

    val FUEL_URI: Uri = Uri.parse("lanvevio://fuel")
    val INTERVAL_CHOICES = listOf(0, 90, 120, 150, 180) // minutes; 0 = off

    // ---- persisted state ----
    private lateinit var prefs: SharedPreferences
    private fun p(c: Context) = c.applicationContext.getSharedPreferences("break", Context.MODE_PRIVATE)

    fun intervalMin(c: Context) = p(c).getInt("intervalMin", 120) // default 2h
    fun setIntervalMin(c: Context, min: Int) { p(c).edit().putInt("intervalMin", min).apply() }
    /**
     * 90 gives "After 1h 30m of driving", and 120 gives "After 2h of driving".
     */
    fun intervalLabel(min: Int) =
        if (min == 0) "Off" else "After ${min / 60}h${if (min % 60 != 0) " ${min % 60}m" else ""} of driving"

    // ---- session state (driven by tick) ----
    private var drivingMs = 0L
    /**
     * Value of drivingMs at the last reminder. 0 means no reminder since the last reset.
     */
    private var remindedAtDriving = 0L
    private var lastMovingWall = 0L
    private var lowFuelNotified = false
    private var ticks = 0

    fun startSession(c: Context) {
        prefs = p(c)
        drivingMs = prefs.getLong("drivingMs", 0)
        // Restored, so a stop that spans sessions still resets the count on the first moving tick.
        lastMovingWall = prefs.getLong("lastMovingWall", 0)
        remindedAtDriving = prefs.getLong("remindedAt", 0)
        // Not persisted, so every session may raise one low-fuel alert.
        lowFuelNotified = false
    }
    fun endSession() { save() }

    private fun save() {
        if (!TestMode.writesAllowed) return
        // A save() before startSession() has set prefs does nothing.
        if (!this::prefs.isInitialized) return
        prefs.edit()
            .putLong("drivingMs", drivingMs)
            .putLong("lastMovingWall", lastMovingWall)
            .putLong("remindedAt", remindedAtDriving)
            .apply()
    }

    /** Adds [dtMs] of driving time while moving, then runs the break and fuel checks. */
    fun tick(c: Context, dtMs: Long) {
        val now = System.currentTimeMillis()
        val moving = (DashState.speed().first ?: 0f) > MOVING_MPS && !DashState.engineOff
        if (moving) {
            // A long stop resets "driven since break" — stopping IS the break being taken.
            if (lastMovingWall > 0 && now - lastMovingWall >= BREAK_GAP_MS) {
                drivingMs = 0
                remindedAtDriving = 0
            }
            // Only moving ticks add time, so stopped time never counts toward the interval.
            drivingMs += dtMs
            lastMovingWall = now
        }
        checkBreak(c)
        checkFuel(c)
        // Also saved on each reminder and at endSession(). Otherwise up to 29 ticks of driving
        // time can be lost.
        if (++ticks % 30 == 0) save()
    }

    private fun checkBreak(c: Context) {
        val interval = intervalMin(c) * 60_000L
        // An interval of 0 is off. 120 min is 7,200,000 ms.
        if (interval <= 0 || drivingMs < interval) return
        // With 120 min, reminders come at 120, 150, 180… minutes of driving.
        if (remindedAtDriving != 0L && drivingMs - remindedAtDriving < REPEAT_MS) return
        remindedAtDriving = drivingMs
        val msg = "${hm(drivingMs)} of driving · time for a short break?"
        TripService.postCarNotification(c, 3, msg, null)
        DriveLog.event("Break reminder: $msg")
        // Saved at once, so a restart doesn't repeat this reminder.
        save()
    }

    private fun checkFuel(c: Context) {
        if (lowFuelNotified || DashState.engineOff) return
        // Null when there is no range. Then only the car's low-fuel flag decides.
        val km = DashState.rangeMeters?.div(1000f)
        val low = DashState.lowFuel == true || (km != null && km < LOW_RANGE_KM)
        if (!low) return
        lowFuelNotified = true // one alert per session
        // 42,300 m shows as "42 km". toInt truncates.
        val detail = km?.let { " · car says ${it.toInt()} km" } ?: ""
        val body = "Low fuel · reserve ≈6 L$detail · tap for fuel stations nearby"
        TripService.postCarNotification(c, 4, body, FUEL_URI)
        DriveLog.event("Low-fuel alert: $body")
    }

    fun getDrivingSinceBreakMs() = drivingMs
    fun minutesToBreak(c: Context): Long? {
        val interval = intervalMin(c)
        // Goes negative once past the interval: 120 − 130 = −10.
        return if (interval <= 0) null else interval - drivingMs / 60_000
    }
    fun drivingText(): String? =
        if (drivingMs < 30 * 60_000L) null else "${hm(drivingMs)} since last break"
    private fun hm(ms: Long) = (ms / 60_000L).let { m ->
        if (m >= 60) String.format(Locale.US, "%dh %02dm", m / 60, m % 60) else "${m}m"
    }
}
