/*
 * Collects per-field telemetry statistics, once-per-second speed totals and a capped event
 * timeline for one Android Auto session, and renders them all into a plain-text report.
 * startSession resets every piece of shared state and must come first, because update() and
 * secondTick() ignore input unless a session is active. Every change goes through scheduleSave,
 * which keeps at most one delayed write pending on the main looper, while endSession writes at
 * once. The file helpers at the end list, join and delete the reports kept in the drivelogs
 * directory.
 */
package com.lanvevio.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Drive/test logger. Records what the car reports between session start and end
 * and aggregates a whole trip into one readable report.
 *
 * Field updates arrive through num()/text(); secondTick() carries the speed figures
 * once per second. The report is written to session_<stamp>.txt in internal storage,
 * at most every 5 s after a change.
 */
object DriveLog {
    /**
     * Per-field accumulator. A timestamp of 0 means "not yet", and at() prints nothing for it. min
     * and max are only set for numeric updates, so the report uses min != null to tell numeric
     * readouts from enumerated text.
     */
    class Stat(val group: String, val label: String, val unit: String) {
        var updates = 0
        val statusCounts = LinkedHashMap<String, Int>()
        /**
         * Starts as a status no real update carries, so the first update always counts as a
         * change; update() then suppresses that first transition event.
         */
        var lastStatus = "never received"
        /**
         * "—" marks no SUCCESS text yet. A SUCCESS update with a null value also stores "—", so
         * the next real value on a timeline field is logged as a first value again.
         */
        var lastText = "—"
        var firstText: String? = null
        var firstAt = 0L
        var min: Double? = null
        var minAt = 0L
        var max: Double? = null
        var maxAt = 0L
        val distinct = LinkedHashSet<String>()
        var distinctOverflow = false
        var lastUpdateAt = 0L
        var longestGapMs = 0L
        var longestGapEndAt = 0L
    }

    /**
     * Past this cap, events are only counted in eventsDropped and reported as a tail line.
     */
    private const val MAX_EVENTS = 1500
    // Distinct text values kept per field. Enough for real churn, small enough that a
    // free-running continuous variable can't grow memory without bound all trip.
    private const val MAX_DISTINCT = 25
    private const val SAVE_EVERY_MS = 5000L

    // Fields whose value changes are trip-meaningful: each transition is logged with
    // the trip distance so events can be located.
    private val TIMELINE_FIELDS = setOf(
        "Fuel & range/fuel", "Fuel & range/range", "Fuel & range/low fuel", "Fuel & range/battery",
        "Odometer/odometer", "Toll card/state", "Car/make", "Car/model", "Car/year",
        "Fuel type/fuel",
    )

    // A new formatter on each access.
    private val timeFmt get() = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val dateTimeFmt get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private val stats = LinkedHashMap<String, Stat>()
    private val meta = LinkedHashMap<String, String>()
    private val events = ArrayList<String>()
    private var eventsDropped = 0

    /**
     * Labels line up index by index with bandSeconds and with the km/h thresholds in secondTick.
     */
    private val bandNames = listOf("0", "1–20", "20–40", "40–60", "60–80", "80–100", "100+")

    private var sessionStart = 0L
    private var sessionEnd = 0L            // 0 = still running
    /**
     * Each tick adds the chosen speed in m/s, which gives metres on the assumption of one tick per
     * second.
     */
    private var sessionMeters = 0.0
    private var sessionMovingSec = 0L
    private val bandSeconds = LongArray(bandNames.size)

    // Car vs phone-GPS speed comparison
    private var cmpSeconds = 0L
    private var cmpAbsDiffSum = 0.0
    private var cmpMaxDiff = 0.0
    private var cmpMaxDiffAt = 0L
    private var carZeroWhileGpsMoving = 0L
    private var gpsOnlySeconds = 0L
    private var carOnlySeconds = 0L
    private var neitherSeconds = 0L

    /**
     * Set only in startSession. saveNow never touches it directly and relies on file being
     * non-null instead.
     */
    private lateinit var dir: File
    private var file: File? = null
    /**
     * Guards against posting a second delayed save while one is still pending.
     */
    private var saveScheduled = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * False before the first startSession, because sessionStart is still 0.
     */
    val active get() = sessionStart != 0L && sessionEnd == 0L

    /**
     * The report file is set before the opening event, so the save that event schedules already
     * has a target. Calling this while a session is running starts a new file without writing the
     * old one first.
     */
    fun startSession(context: Context) {
        val appCtx = context.applicationContext
        dir = File(appCtx.filesDir, "drivelogs").apply { mkdirs() }
        stats.clear(); meta.clear(); events.clear(); eventsDropped = 0
        bandSeconds.fill(0)
        cmpSeconds = 0; cmpAbsDiffSum = 0.0; cmpMaxDiff = 0.0; cmpMaxDiffAt = 0
        carZeroWhileGpsMoving = 0; gpsOnlySeconds = 0; carOnlySeconds = 0; neitherSeconds = 0
        sessionStart = System.currentTimeMillis(); sessionEnd = 0
        sessionMeters = 0.0; sessionMovingSec = 0
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(sessionStart))
        file = File(dir, "session_$stamp.txt")
        RawLog.start(context, sessionStart)
        event("Session started (Android Auto connected)")
    }

    /**
     * The guard stops a second call from adding a duplicate end event. A delayed save that is
     * still pending fires later and rewrites the same file, because file and sessionStart are
     * kept.
     */
    fun endSession() {
        if (!active) return
        event("Session ended (Android Auto disconnected / app closed)")
        sessionEnd = System.currentTimeMillis()
        saveNow()
        RawLog.stop()
    }

    /**
     * Repeating an unchanged value does not trigger a save.
     */
    fun setMeta(key: String, value: String) {
        if (meta[key] == value) return
        meta[key] = value
        scheduleSave()
    }

    /**
     * Not gated on active, so events logged after endSession still land in the ended report
     * through the next scheduled save.
     */
    fun event(text: String) {
        if (events.size >= MAX_EVENTS) { eventsDropped++; return }
        events.add("${timeFmt.format(Date())}  $text")
        scheduleSave()
    }

    /** Register a field before any data arrives. */
    fun declare(group: String, label: String, unit: String = "") {
        // startSession clears stats, so a declaration only shows in the report if it is made after
        // the session starts. An existing Stat is kept, so its unit stays the one from the first
        // registration.
        stats.getOrPut(key = "$group/$label") { Stat(group, label, unit) }
    }

    fun num(group: String, label: String, unit: String, status: String, value: Double?) {
        // Examples: 42.0 with "km/h" becomes "42 km/h", 3.456 with no unit becomes "3.46", and
        // null becomes "—".
        update(group, label, unit, status,
            value?.let { "${fmt(it)}${if (unit.isNotEmpty()) " $unit" else ""}" } ?: "—", value)
    }

    fun text(group: String, label: String, status: String, value: String?) =
        update(group, label, "", status, value ?: "—", null)

    private fun update(group: String, label: String, unit: String, status: String, text: String, num: Double?) {
        if (!active) return
        val key = "$group/$label"
        val s = stats.getOrPut(key) { Stat(group, label, unit) }
        val now = System.currentTimeMillis()
        // The first update is skipped because lastUpdateAt is still 0. Updates at 10 s and 25 s
        // record a 15 s gap ending at 25 s.
        if (s.lastUpdateAt != 0L && now - s.lastUpdateAt > s.longestGapMs) {
            s.longestGapMs = now - s.lastUpdateAt
            s.longestGapEndAt = now
        }
        s.lastUpdateAt = now
        s.updates++
        s.statusCounts[status] = (s.statusCounts[status] ?: 0) + 1
        if (status != s.lastStatus) {
            if (s.updates > 1) event("$key status ${s.lastStatus} → $status")  // first appearance isn't news; gaps are
            s.lastStatus = status
        }
        // Only SUCCESS updates touch values. Any other status is only counted and timed.
        if (status == "SUCCESS") {
            if (s.firstText == null) { s.firstText = text; s.firstAt = now }
            // For example, fuel going from "40 %" to "38 %" logs that transition along with the
            // current trip distance.
            if (key in TIMELINE_FIELDS && text != s.lastText && s.lastText != "—")
                event("$key ${s.lastText} → $text  (trip ${tripKm()})")
            else if (key in TIMELINE_FIELDS && s.lastText == "—")
                event("$key first value $text")
            s.lastText = text
            if (num != null) {
                // Strict comparisons mean that on a tie, the earliest time is kept.
                if (s.min == null || num < s.min!!) { s.min = num; s.minAt = now }
                if (s.max == null || num > s.max!!) { s.max = num; s.maxAt = now }
            }
            // Once 25 values are held, a new one is not stored and only sets distinctOverflow.
            if (text !in s.distinct) {
                if (s.distinct.size < MAX_DISTINCT) s.distinct.add(text) else s.distinctOverflow = true
            }
        }
        scheduleSave()
    }

    /** Called once per second with the chosen, car and phone-GPS speeds in m/s. */
    fun secondTick(chosenMps: Float?, carMps: Float?, gpsMps: Float?) {
        if (!active) return
        if (chosenMps != null) {
            // Below 0.5 m/s the tick adds no distance or moving time. A tick at 13.9 m/s adds 13.9
            // m and 1 moving second.
            if (chosenMps > 0.5f) { sessionMeters += chosenMps; sessionMovingSec += 1 }
            val kmh = chosenMps * 3.6
            // 13.9 m/s is 50.04 km/h, which lands in index 3, "40–60". Ticks between 0.28 and 0.5
            // m/s fall into "1–20" without counting as moving.
            bandSeconds[when {
                kmh < 1 -> 0; kmh < 20 -> 1; kmh < 40 -> 2; kmh < 60 -> 3
                kmh < 80 -> 4; kmh < 100 -> 5; else -> 6
            }] += 1
        }
        // Each tick increments exactly one of cmpSeconds, carOnlySeconds, gpsOnlySeconds or
        // neitherSeconds.
        if (carMps != null && gpsMps != null) {
            val c = carMps * 3.6; val g = gpsMps * 3.6
            cmpSeconds++
            val d = abs(c - g)
            cmpAbsDiffSum += d
            if (d > cmpMaxDiff) { cmpMaxDiff = d; cmpMaxDiffAt = System.currentTimeMillis() }
            if (c < 1.0 && g > 10.0) carZeroWhileGpsMoving++
        } else if (carMps != null) carOnlySeconds++
        else if (gpsMps != null) gpsOnlySeconds++
        else neitherSeconds++
    }

    private fun tripKm() = "%.1f km".format(Locale.US, sessionMeters / 1000.0)
    private fun fmt(v: Double): String =
        if (abs(v - v.roundToInt()) < 1e-9) v.roundToInt().toString()
        else "%.2f".format(Locale.US, v)
    /**
     * Truncates rather than rounds: 3 725 000 ms is 3725 s and prints "1h 2m", while 125 000 ms
     * prints "2m 5s".
     */
    private fun dur(ms: Long): String {
        val s = ms / 1000
        return when {
            s >= 3600 -> "${s / 3600}h ${s % 3600 / 60}m"
            s >= 60 -> "${s / 60}m ${s % 60}s"
            else -> "${s}s"
        }
    }
    private fun at(t: Long) = if (t == 0L) "" else " @${timeFmt.format(Date(t))}"

    fun buildReport(): String = buildString {
        // While the session is running, the report is measured up to the current time.
        val end = if (sessionEnd != 0L) sessionEnd else System.currentTimeMillis()
        appendLine("=========== DRIVE LOG ===========")
        appendLine("Session: ${dateTimeFmt.format(Date(sessionStart))} → ${timeFmt.format(Date(end))}  (${dur(end - sessionStart)})${if (sessionEnd == 0L) "  [still running]" else ""}")
        meta.forEach { (k, v) -> appendLine("  $k: $v") }
        appendLine()
        appendLine("== Summary ==")
        val km = sessionMeters / 1000.0
        val ms = sessionMovingSec * 1000L
        // For example, 30 km over 1800 moving seconds gives 30 / 0.5 = 60 km/h. With no moving
        // time it gives 0 instead of dividing by zero.
        val avg = if (ms > 0) km / (ms / 3_600_000.0) else 0.0
        appendLine("  Distance (speed-integrated): ${"%.1f km".format(Locale.US, km)}, moving ${dur(ms)}, avg ${"%.0f".format(Locale.US, avg)} km/h")
        appendLine("  Seconds per speed band (km/h): " +
            bandNames.indices.joinToString("  ") { "${bandNames[it]}=${bandSeconds[it]}" })
        appendLine("  Car vs phone-GPS speed:")
        if (cmpSeconds > 0) {
            appendLine("    compared ${cmpSeconds} s · mean |diff| ${"%.1f".format(Locale.US, cmpAbsDiffSum / cmpSeconds)} km/h · max diff ${"%.1f".format(Locale.US, cmpMaxDiff)} km/h${at(cmpMaxDiffAt)}")
        } else appendLine("    never had both at the same time")
        appendLine("    car ≈0 while GPS >10 km/h: $carZeroWhileGpsMoving s · car only: $carOnlySeconds s · GPS only: $gpsOnlySeconds s · neither: $neitherSeconds s")
        appendLine("  Car speed correction (learned from car GPS): ×${"%.3f".format(Locale.US, DashState.speedFactor)}")
        append(GMeter.reportLines())
        // Fuel economy: the app's trip figure and the car's own estimate.
        val tank = DashState.tankLitres.roundToInt()
        val trip = DashState.tripKmPerLitre()
            ?.let { "≈${"%.1f".format(Locale.US, it)} km/L" }
            ?: "n/a — ${DashState.econProgressText()}"
        val carEst = DashState.carEstimateKmPerLitre()?.let { "%.1f km/L".format(Locale.US, it) } ?: "n/a"
        appendLine("  Fuel economy (tank $tank L): trip $trip · car's own estimate $carEst")
        appendLine()
        appendLine("== Fields ==")
        val grouped = stats.values.groupBy { it.group }
        for ((group, list) in grouped) {
            appendLine("[$group]")
            for (s in list) {
                // A field that was declared but never updated has no counts and shows "never
                // received".
                val counts = if (s.statusCounts.isEmpty()) "never received"
                else s.statusCounts.entries.joinToString(" ") { "${it.key}×${it.value}" }
                appendLine("  ${s.label}: $counts")
                if (s.firstText != null) {
                    val u = if (s.unit.isNotEmpty()) " ${s.unit}" else ""
                    // Here max is non-null because update() always sets min and max together.
                    val range = s.min?.let { "  min ${fmt(it)}$u${at(s.minAt)}  max ${fmt(s.max!!)}$u${at(s.maxAt)}" } ?: ""
                    appendLine("      first ${s.firstText}${at(s.firstAt)}  last ${s.lastText}$range")
                    // Enumerated values only when they're few AND not a numeric readout;
                    // numeric fields already show their min/max range.
                    val n = s.distinct.size
                    // Non-numeric fields list their values only when there are 2 to 25 of them. A
                    // single value already shows as first and last.
                    if (n in 2..MAX_DISTINCT && s.min == null)
                        appendLine("      values: ${s.distinct.joinToString(" | ") + if (s.distinctOverflow) " …" else ""}")
                    else if (s.min != null)
                        appendLine("      distinct values: ${s.distinct.size}${if (s.distinctOverflow) "+" else ""}")
                }
                if (s.updates > 1)
                    appendLine("      updates ${s.updates} · longest gap ${dur(s.longestGapMs)}${at(s.longestGapEndAt)}")
            }
        }
        appendLine()
        append(RawLog.schemaReport())
        appendLine()
        appendLine("== Timeline ==")
        events.forEach { appendLine("  $it") }
        if (eventsDropped > 0) appendLine("  … $eventsDropped more events not recorded")
        appendLine()
    }

    /**
     * The first change posts a write 5 s later, and any further changes before it fires are
     * carried by that same write.
     */
    private fun scheduleSave() {
        if (saveScheduled) return
        saveScheduled = true
        main.postDelayed({ saveScheduled = false; saveNow() }, SAVE_EVERY_MS)
    }

    fun saveNow() {
        // file is null before the first session, so this does nothing until then.
        val f = file ?: return
        if (sessionStart == 0L) return
        // A failed write is silently dropped, and RawLog.flush still runs.
        runCatching { f.writeText(buildReport()) }
        RawLog.flush()
    }

    // ---- file access ----

    private fun logDir(context: Context) = File(context.applicationContext.filesDir, "drivelogs")
    /**
     * The yyyyMMdd_HHmmss stamp makes name order the same as chronological order.
     */
    fun savedLogs(context: Context): List<File> =
        logDir(context).listFiles { f -> f.name.startsWith("session_") }?.sortedBy { it.name }.orEmpty()

    /** Raw logs on disk, sorted by name. */
    fun rawLogs(context: Context): List<File> =
        logDir(context).listFiles { f -> f.name.startsWith("raw_") }?.sortedBy { it.name }.orEmpty()

    /** All saved session reports, including the live one, joined with newlines. */
    fun allLogsText(context: Context): String {
        if (active) saveNow()   // make sure the live session is on disk first
        val files = savedLogs(context)
        if (files.isEmpty()) return ""
        // Reports are concatenated oldest first.
        return files.joinToString("\n") { it.readText() }
    }

    /** Delete all saved reports and raw logs, except the currently recording session. */
    fun clearLogs(context: Context) {
        val current = file
        // When no session is active, every report is deleted, including the most recently ended
        // one.
        savedLogs(context).forEach { if (!active || it != current) it.delete() }
        // The matching raw log is found by turning session_<stamp>.txt into raw_<stamp>.jsonl.
        val currentRaw = current?.name?.replace("session_", "raw_")?.replace(".txt", ".jsonl")
        rawLogs(context).forEach { if (!active || it.name != currentRaw) it.delete() }
    }
}
