package com.lanvevio.app

import android.content.Context
import androidx.car.app.hardware.common.CarValue
import java.io.BufferedWriter
import java.io.File
import java.lang.reflect.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Raw recorder for everything Android Auto delivers.
 *
 * Captures the ENTIRE payload of a callback by reflectively walking every getter, so nothing the
 * car/phone send is thrown away. It writes one file per session, and emits a line only when:
 *   - the callback's data CHANGES (or a heartbeat about every 60 s elapses); identical repeats are SKIPPED;
 *   - timestamps are STRIPPED when comparing, so a value that differs only in age does not defeat dedupe.
 * Plus a per-stream throttle [THROTTLE_MS] rate-caps the busiest streams.
 *
 * Writes one JSON object per line to `filesDir/drivelogs/raw_*.jsonl`; the reflective dump tolerates any
 * delivered type. [schemaReport] summarizes which fields were observed.
 */
object RawLog {
    private var writer: BufferedWriter? = null

    // Bookkeeping surfaced by schemaReport() as a diagnostic footer: how many raw lines were WRITTEN vs
    // skipped (because the payload repeated an already-recorded value, or a stream was rate-capped).
    private var lines = 0L
    private var skipped = 0L

    // Dedupe state: per type, the last recorded payload (with timestamps stripped) and the time it was written.
    private class Last(var key: String, var at: Long)
    private val last = HashMap<String, Last>()

    // Keep-alive ceiling — an unchanged payload is re-recorded at most this often.
    private const val HEARTBEAT_MS = 60_000L

    // Per-stream throttle: a changed payload is refused if fewer than this many ms have passed since the
    // last write for that stream. Types absent from this map are unthrottled.
    private val THROTTLE_MS = mapOf(
        "Accelerometer" to 5_000L,
        "Gyroscope" to 5_000L,
        "Compass" to 5_000L,
        "CarHardwareLocation" to 5_000L,
        "PhoneGps" to 5_000L,
        "Speed" to 1_000L,
    )

    fun start(context: Context, sessionStart: Long) {
        // Closes any earlier session's file first, so calling start twice never leaves two writers
        // open on different files.
        stop()
        val dir = File(context.applicationContext.filesDir, "drivelogs").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(sessionStart))
        writer = File(dir, "raw_$stamp.jsonl").bufferedWriter()
        last.clear()
        // Schema and counters are reset per session, so schemaReport describes only the current
        // file.
        schema.clear()
        lines = 0
        skipped = 0
    }

    fun stop() {
        // Errors on flush or close are swallowed, and the writer is cleared either way.
        runCatching { writer?.flush() }
        runCatching { writer?.close() }
        writer = null
    }

    fun flush() { runCatching { writer?.flush() } }

    /**
     * Record one callback's COMPLETE payload (every getter on [obj], recursively), gated:
     *  - not started → write nothing;
     *  - PER-STREAM RATE CAP → a changed payload is limited to one write per [THROTTLE_MS] entry;
     *  - IDENTICAL to the last recorded payload (timestamps stripped) → skip it (dedupe);
     *  - otherwise → write the full payload, refreshed at least as often as HEARTBEAT_MS.
     */
    fun record(type: String, obj: Any) {
        try {
            recordInternal(type, obj)
        } catch (_: Exception) {
            // Diagnostic only — never let raw logging affect the caller.
            skipped++
        }
    }

    private fun recordInternal(type: String, obj: Any) {
        // Before start() or after stop() there is no writer, so calls are dropped without counting
        // as skips.
        val w = writer ?: return

        // A payload whose dump throws is still deduped and written as a dumpError object, so a
        // repeating failure shows up at most once per heartbeat.
        val data = try {
            dump(obj, type, "")
        } catch (e: Exception) {
            JSONObject().put("dumpError", e.toString())
        }
        // Compare on the PAYLOAD ONLY (timestamps stripped) so a value that changed only in age never
        // defeats dedupe; the line WRITTEN below still carries the original, full payload.
        val key = stripTimestamps(data).toString()
        val now = System.currentTimeMillis()

        val prev = last[type]
        val throttle = THROTTLE_MS[type] ?: 0L
        // True when the stripped payload equals the last WRITTEN one for this type.
        val unchanged = prev != null && prev.key == key
        // Record this snapshot if it's a real change (rate-capped to the stream's THROTTLE_MS), or a
        // heartbeat to keep state fresh.
        val due = prev == null || (!unchanged && now - prev.at >= throttle) || now - prev.at >= HEARTBEAT_MS
        // Example for Speed (1 000 ms): written at 0, a change at 400 is skipped, a change at 1
        // 200 is written. An unchanged value is skipped until 60 000 ms after the last write, then
        // written with changed=false.
        if (!due) { skipped++; return }
        // Only written lines update the baseline, so a change refused by the throttle is compared
        // against the older value next time.
        last[type] = Last(key, now)

        val line = JSONObject()
            .put("t", now).put("type", type).put("changed", !unchanged).put("data", data)
        // A failed write must never propagate into the caller.
        runCatching {
            w.write(line.toString()); w.newLine()
            lines++
            // Persist in small batches to bound the loss on a process kill.
            if (lines % 50L == 0L) w.flush()
        }
    }

    // --- schema tracking ---------------------------------------------------------------------------------
    // type -> (access path -> set of observed "kind of value"). Paths use getter names, lists flattened to [].
    private val schema = LinkedHashMap<String, LinkedHashMap<String, LinkedHashSet<String>>>()

    /**
     * Reflectively dump every argument-less getter on [obj] into a JSON object. Feeds [schema] as it goes;
     * a getter that throws is recorded as "ERR".
     */
    private fun dump(obj: Any, type: String, path: String): JSONObject {
        val out = JSONObject()
        // Sorting fixes key order so an identical object serializes to an identical string, which
        // the dedupe comparison relies on.
        val getters = obj.javaClass.methods
            .filter { m ->
                m.parameterCount == 0 && !Modifier.isStatic(m.modifiers) &&
                    m.declaringClass != Any::class.java &&
                    (m.name.startsWith("get") || m.name.startsWith("is")) && m.name != "getClass"
            }
            .sortedBy { it.name }
        for (m in getters) {
            // getSpeed becomes speed and isMoving becomes moving; if getX and isX both exist, both
            // map to x and the later-sorted isX wins.
            val field = m.name.removePrefix("get").removePrefix("is")
                .replaceFirstChar { it.lowercase() }
            val p = if (path.isEmpty()) field else "$path.$field"
            val v = try {
                m.invoke(obj)
            } catch (e: Exception) {
                // Reflection wraps a getter's own exception, so its cause is logged when there is
                // one.
                out.put(field, "ERR ${e.cause ?: e}")
                continue
            }
            out.put(field, toJson(v, type, p))
        }
        return out
    }

    /** Serialize one observed value, recording its observed kind against [path] for the schema report. */
    private fun toJson(v: Any?, type: String, path: String): Any = when {
        v == null -> { mark(type, path, "null"); JSONObject.NULL }
        v is androidx.car.app.hardware.common.CarValue<*> -> {
            val st = statusName(v.status)
            mark(type, path, st)
            // The sample timestamp goes under "ts" so stripTimestamps can drop it when comparing.
            JSONObject().put("status", st).put("ts", v.timestampMillis)
                .put("value", v.value?.let { toJson(it, type, "$path.value") } ?: JSONObject.NULL)
        }
        v is android.location.Location -> {
            mark(type, path, "Location")
            JSONObject().put("provider", v.provider).put("accuracy", v.accuracy)
                .put("hasSpeed", v.hasSpeed()).put("speed", v.speed)
                .put("hasBearing", v.hasBearing()).put("bearing", v.bearing)
                .put("hasAltitude", v.hasAltitude()).put("altitude", if (v.hasAltitude()) v.altitude else JSONObject.NULL)
                .put("time", v.time)
        }
        // org.json rejects NaN and infinities, so those are stored as strings such as "NaN".
        v is Double -> { mark(type, path, "value"); if (v.isFinite()) v else v.toString() }
        v is Float -> { mark(type, path, "value"); if (v.isFinite()) v else v.toString() }
        v is Number || v is Boolean || v is String -> { mark(type, path, "value"); v }
        v is Collection<*> -> {
            mark(type, path, "list")
            // All elements share the path suffix [], so their kinds merge into one schema entry.
            JSONArray(v.map { toJson(it, type, "$path[]") })
        }
        v is Enum<*> -> { mark(type, path, "enum"); v.name }
        // Recurse into Car-API value/status types so enums + status codes are captured, not just toString'd.
        v.javaClass.name.startsWith("androidx.car.app") -> dump(v, type, path)
        else -> { mark(type, path, v.javaClass.name); v.toString() }
    }

    /**
     * Copy [o] with every "ts"/"time" (sample-timestamp) field removed — used ONLY for content comparison in
     * [record] so a value that changed solely because its age changed isn't counted as new. Works on a deep copy;
     * the original payload (still carrying timestamps) is what's written out.
     */
    private fun stripTimestamps(o: JSONObject): JSONObject {
        // Re-parsing gives a deep copy, so the payload that gets written keeps its timestamps.
        val copy = JSONObject(o.toString() ?: return JSONObject())
        fun strip(x: Any?) {
            when (x) {
                is JSONObject -> {
                    // Any key named ts or time is removed at every depth, including a Location's
                    // fix time, so a fix differing only in time counts as a repeat.
                    x.remove("ts"); x.remove("time")
                    for (k in x.keys().asSequence().toList()) strip(x.opt(k))
                }
                is JSONArray -> for (i in 0 until x.length()) strip(x.opt(i))
            }
        }
        strip(copy)
        return copy
    }

    private fun mark(type: String, path: String, what: String) {
        schema.getOrPut(type) { LinkedHashMap() }.getOrPut(path) { LinkedHashSet() }.add(what)
    }

    /**
     * Codes outside 0–3 keep their number, e.g. 7 becomes STATUS_7.
     */
    private fun statusName(s: Int) = when (s) {
        CarValue.STATUS_UNKNOWN -> "UNKNOWN"
        CarValue.STATUS_SUCCESS -> "SUCCESS"
        CarValue.STATUS_UNIMPLEMENTED -> "UNIMPLEMENTED"
        CarValue.STATUS_UNAVAILABLE -> "UNAVAILABLE"
        else -> "STATUS_$s"
    }

    /** Compact report of what fields the head-unit callbacks actually exposed once [RawLog.start] has been
     *  called and some callbacks have been recorded in this process. */
    fun schemaReport(): String = buildString {
        append("== Raw schema (every field Android Auto delivered) ==\n")
        append("  raw lines written: $lines · skipped as repeats/throttled: $skipped\n")
        // Types and paths appear in first-seen order because both maps are linked.
        for (type in schema) {
            append("  [${type.key}]\n")
            for (f in type.value) {
                append("    ${f.key}: ${f.value.joinToString("/")}\n")
            }
        }
    }
}
