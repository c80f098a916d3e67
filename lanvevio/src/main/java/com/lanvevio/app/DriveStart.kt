package com.lanvevio.app

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Start a drive by getting in the car: every Bluetooth ACL connect is recorded, and when the
 * device is one the driver marked as the car, [DriveStartJob] is scheduled.
 *
 * With no car marked yet, the device that connected within [LEARN_WINDOW_MS] before the
 * dashboard opens is learned as the car.
 */
object DriveStart {
    /**
     * Falls back to the address when no name is stored, including for pruned devices.
     */
    fun knownName(c: Context, addr: String): String = prefs(c).getString("name_$addr", null) ?: addr

    /**
     * A fixed id, so each schedule() replaces any pending job with this id instead of stacking
     * another.
     */
    private const val JOB_ID = 4201
    private const val LEARN_WINDOW_MS = 15 * 60_000L // connect→dashboard-open window that implies "this was the car"

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("drive_start", Context.MODE_PRIVATE)

    fun enabled(c: Context): Boolean = prefs(c).getBoolean("enabled", true)
    fun setEnabled(c: Context, on: Boolean) { prefs(c).edit().putBoolean("enabled", on).apply() }

    /** Addresses of the devices marked as the car. */
    fun carDevices(c: Context): Set<String> = prefs(c).getStringSet("cars", emptySet())!!.toSet()
    fun setCarDevices(c: Context, addrs: Set<String>) { prefs(c).edit().putStringSet("cars", addrs).apply() }

    /** Context holds BLUETOOTH_CONNECT? Always true below API 31. */
    fun hasPermission(c: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** Bonded devices as (address, name) pairs, sorted by name; empty on any failure. */
    fun bondedDevices(c: Context): List<Pair<String, String>> {
        if (!hasPermission(c)) return emptyList()
        val adapter = c.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        return runCatching {
            // A device with no name is labelled by its address. Any exception here yields an empty
            // list.
            adapter.bondedDevices.map { it.address to (it.name ?: it.address) }
        }.getOrNull()?.sortedBy { it.second.lowercase() } ?: emptyList()
    }

    // -- Every ACL connect: persist (addr, name, time); schedule the start job if it's a marked car --

    fun onAclConnected(c: Context, addr: String, name: String?) {
        // Called on every connect but does its work only once, guarded by the "pruned" flag.
        pruneNames(c) // one-time retention cleanup
        prefs(c).edit()
            .putString("lastAddr", addr)
            .putLong("lastAt", System.currentTimeMillis())
            .also { e -> name?.let { e.putString("name_$addr", it) } }
            .apply()
        // The connect is recorded even when disabled or unmarked, so the learn loop can use it.
        if (enabled(c) && addr in carDevices(c)) schedule(c)
    }

    // Names exist to label the car picker, so only marked cars' names are kept.
    private fun pruneNames(c: Context) {
        val p = prefs(c)
        if (p.getBoolean("pruned", false)) return
        val keep = carDevices(c).map { "name_$it" }.toSet()
        val e = p.edit()
        // Names of marked cars are kept, and every other "name_" key goes in the same edit as the
        // flag.
        p.all.keys
            .filter { it.startsWith("name_") && it !in keep }.forEach { e.remove(it) }
        e.putBoolean("pruned", true).apply()
    }

    // -- Learn loop: no car marked yet → the device that connected shortly before the dashboard
    //    opened is the car. --

    fun onDashboardOpened(c: Context) {
        // Learning runs only while no car is marked. A marked car is never replaced here.
        if (carDevices(c).isNotEmpty()) return
        val p = prefs(c)
        val addr = p.getString("lastAddr", null) ?: return
        // A missing lastAt reads as 0 and is always outside the window. A connect 14 min before
        // opening is learned, but one 16 min before is not.
        if (System.currentTimeMillis() - p.getLong("lastAt", 0) > LEARN_WINDOW_MS) return
        setCarDevices(c, setOf(addr))
        DriveLog.event("Learned car Bluetooth: ${knownName(c, addr)}")
    }

    // -- Scheduling: prefer an expedited job (API 31+); if that isn't accepted, fall back to a
    //    job with a zero override deadline. --
    private fun schedule(c: Context) {
        val js = c.getSystemService(JobScheduler::class.java) ?: return
        val cn = ComponentName(c, DriveStartJob::class.java)
        // Below API 31, or if scheduling throws, this is null and the fallback below runs.
        val expedited = if (Build.VERSION.SDK_INT >= 31) runCatching {
            js.schedule(JobInfo.Builder(JOB_ID, cn)
                .setExpedited(true)
                .build())
        }.getOrNull() else null
        if (expedited != JobScheduler.RESULT_SUCCESS) {
            runCatching {
                js.schedule(JobInfo.Builder(JOB_ID, cn)
                    .setOverrideDeadline(0)
                    .build())
            }
        }
    }
}
