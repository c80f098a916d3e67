/*
 * Keeps driving trips in an on-device SQLite database behind one shared helper that get returns,
 * with four tables: trip summaries, time-ordered samples, events and fuel fills. A caller inserts
 * a Trip first and uses the id it gets back as the tripId of later Sample, Event and Fill rows.
 * updateTrip rewrites the whole summary row by that id. Readers turn cursor rows back into the
 * data classes through the private Cursor extensions, and the trip-set queries take id lists to
 * build summaries across several trips. Schema upgrades run in version order: version 2 recomputes
 * burned fuel and refuel events from stored samples, and version 3 turns those refuel events into
 * fill rows.
 */
package com.lanvevio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import java.io.File
import java.io.IOException

/**
 * On-device SQLite store for trips: trip summaries, samples, events and fuel fills.
 */
class TripDb private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * Mutable summary row for one trip. id stays 0 until insertTrip or a read fills it in, and
     * updateTrip depends on it. Nullable fields mark readings that may never have arrived.
     */
    data class Trip(
        var id: Long = 0, var startMs: Long = 0, var endMs: Long? = null,
        var distanceM: Double = 0.0, var movingMs: Long = 0, var maxKmh: Double = 0.0,
        var fuelStart: Float? = null, var fuelEnd: Float? = null,
        var rangeStartKm: Float? = null, var rangeEndKm: Float? = null,
        var peakBrake: Double = 0.0, var peakAccel: Double = 0.0, var peakCorner: Double = 0.0, var peakG: Double = 0.0,
        var altMin: Double? = null, var altMax: Double? = null, var hardEvents: Int = 0,
        /** Tank capacity in L. */
        var tankL: Float = 40f,
        /**
         * Fuel burned in %, accumulated from fill-level drops so refuels don't cancel it.
         * Null falls back to fuelStart−fuelEnd.
         */
        var fuelUsedAcc: Float? = null,
    ) {
        /**
         * While endMs is null the trip is treated as open, so the duration keeps growing with the
         * current clock.
         */
        val durationMs get() = (endMs ?: System.currentTimeMillis()) - startMs
        /**
         * Clamped so idle time never goes below zero.
         */
        val idleMs get() = (durationMs - movingMs).coerceAtLeast(0L)
        /**
         * Metres per moving second times 3.6 gives km/h. For example, 15 000 m over 900 000 ms is
         * 900 s, which is 16.67 m/s or 60 km/h.
         */
        val avgMovingKmh get() = if (movingMs > 0) (distanceM / (movingMs / 1000.0)) * 3.6 else 0.0

        /** Fuel burned: the accumulated total when present, else the endpoint difference
         *  when it is not negative. */
        val fuelUsedPct: Float?
            get() = fuelUsedAcc ?: run {
                // The properties are copied into locals so the null checks smart-cast. For
                // example, start 60 and end 45 give 15, while start 30 and end 70 give -40, which
                // is dropped to null.
                val s = fuelStart; val e = fuelEnd
                if (s == null || e == null) null else (s - e).takeIf { it >= 0f }
            }
        /**
         * Percent of the given capacity in litres: 25% of a 40 L tank is 10 L. The capacity is
         * passed in rather than read from tankL.
         */
        fun fuelUsedL(capacityL: Float): Double? = fuelUsedPct?.let { it / 100.0 * capacityL }

        /**
         * km per litre from fuel used over distance traveled; null unless the trip burned
         * at least 3% and covered at least 15 km.
         */
        fun kmPerL(capacityL: Float): Double? {
            val pct = fuelUsedPct ?: return null
            if (pct < 3f || distanceM < 15_000) return null
            // Worked example: 10% of a 40 L tank is 4 L, and 60 000 m over 4 L gives 15 km/L. At
            // 2.9% or 14.9 km the method returns null instead.
            val usedLitres = pct / 100.0 * capacityL.toDouble()
            return (distanceM / 1000.0) / usedLitres
        }
    }

    /**
     * One timestamped reading of a trip. Every sensor value is nullable, so a row may carry only
     * speed, only position or only fuel. src is stored and read back as a plain int.
     */
    data class Sample(
        val tripId: Long, val tMs: Long, val kmh: Float?, val src: Int,
        val lat: Double?, val lon: Double?, val acc: Float?, val alt: Double?,
        val heading: Float?, val fuel: Float?, val rangeKm: Float?,
        val gLong: Float?, val gLat: Float?, val gTotal: Float?,
    )

    /**
     * A timestamped trip event. value is optional, and kind is the string the queries filter on,
     * such as 'refuel', 'hard_brake', 'hard_accel' and 'sharp_turn'.
     */
    data class Event(val tripId: Long, val tMs: Long, val kind: String, val value: Double?, val text: String)

    /**
     * A fuel fill. [pctBefore]/[pctAfter] may be null; then [pctAdded] is null too.
     */
    data class Fill(
        var id: Long = 0,
        var tMs: Long = 0,
        var tripId: Long? = null,
        var lat: Double? = null, var lon: Double? = null,
        var pctBefore: Float? = null, var pctAfter: Float? = null,
        var litres: Double? = null,
        var pricePerL: Double? = null,
        var cost: Double? = null,
        var fullTank: Boolean = false,
        var auto: Boolean = true,
        var note: String? = null,
    ) {
        /**
         * Not clamped: before 20 and after 80 give 60, and after below before gives a negative
         * value.
         */
        val pctAdded: Float? get() = if (pctBefore != null && pctAfter != null) pctAfter!! - pctBefore!! else null
        /**
         * A recorded litres value wins. Otherwise the percent added is scaled by capacity, so 60%
         * of 40 L estimates 24 L, and null percentages give null.
         */
        fun litresOrEstimate(capacityL: Float): Double? =
            litres ?: pctAdded?.let { it / 100.0 * capacityL }
        /**
         * Depends only on cost being present, not on litres or pricePerL.
         */
        val priced: Boolean get() = cost != null
    }

    /**
     * A fresh install builds the newest schema directly, including fuel_used and fills, so no
     * backfill step ever runs for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE trips(
                id INTEGER PRIMARY KEY AUTOINCREMENT, start_ms INTEGER NOT NULL, end_ms INTEGER,
                distance_m REAL, moving_ms INTEGER, max_kmh REAL,
                fuel_start REAL, fuel_end REAL, range_start REAL, range_end REAL,
                peak_brake REAL, peak_accel REAL, peak_corner REAL, peak_g REAL,
                alt_min REAL, alt_max REAL, hard_events INTEGER, tank_l REAL, fuel_used REAL)""")
        db.execSQL("""CREATE TABLE samples(
                trip_id INTEGER NOT NULL, t_ms INTEGER NOT NULL, kmh REAL, src INTEGER,
                lat REAL, lon REAL, acc REAL, alt REAL, heading REAL,
                fuel REAL, range_km REAL, g_long REAL, g_lat REAL, g_total REAL)""")
        // Composite index matching the per-trip queries, which filter by trip_id and sort by t_ms.
        db.execSQL("CREATE INDEX samples_trip ON samples(trip_id, t_ms)")
        db.execSQL("""CREATE TABLE events(
                trip_id INTEGER NOT NULL, t_ms INTEGER NOT NULL, kind TEXT, value REAL, text TEXT)""")
        db.execSQL("CREATE INDEX events_trip ON events(trip_id, t_ms)")
        // The same builder is used by the version 3 upgrade, so new and upgraded databases end up
        // with identical fills tables.
        createFills(db)
    }

    private fun createFills(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE fills(
                id INTEGER PRIMARY KEY AUTOINCREMENT, t_ms INTEGER NOT NULL, trip_id INTEGER,
                lat REAL, lon REAL, pct_before REAL, pct_after REAL,
                litres REAL, price_l REAL, cost REAL, full INTEGER, auto INTEGER, note TEXT)""")
    }

    /**
     * The steps are cumulative, so a version 1 database runs both. Order matters: backfillFillsV3
     * reads the refuel events that backfillV2 has just deleted and re-derived.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Add the accumulated fuel column, then walk existing samples to backfill it and
            // re-derive the refuel events.
            db.execSQL("ALTER TABLE trips ADD COLUMN fuel_used REAL")
            backfillV2(db)
        }
        if (oldVersion < 3) {
            // New fills table, backfilled from the refuel events.
            createFills(db)
            backfillFillsV3(db)
        }
    }

    /** v3 fill backfill: one fills row per refuel event, located at the trip's nearest sample.
     *  Litres and price stay unknown. */
    private fun backfillFillsV3(db: SQLiteDatabase) {
        // Must match the text that refuelText writes. Changing either format leaves this regex
        // without matches, and the fills are then created with no percentages.
        val re = Regex("""Refuel (\d+)% → (\d+)%""")
        // All matching events are loaded into a list first, so this cursor is closed before any
        // fills are inserted.
        val events = db.rawQuery("SELECT trip_id, t_ms, value, text FROM events WHERE kind='refuel' ORDER BY t_ms", null).use { c ->
            buildList { while (c.moveToNext()) add(Event(c.getLong(0), c.getLong(1), "refuel", if (c.isNull(2)) null else c.getDouble(2), c.getString(3) ?: "")) }
        }
        for (e in events) {
            val m = re.find(e.text)
            // Without a match, before and after both stay null, and the fill is still inserted
            // with unknown percentages.
            val before = m?.groupValues?.get(1)?.toFloatOrNull()
            val after = m?.groupValues?.get(2)?.toFloatOrNull() ?: before?.let { b -> e.value?.let { v -> v.toFloat() + b } }
            // Picks the positioned sample closest in time on either side. For an event at 100 000
            // ms with samples at 98 000 and 103 000, the one at 98 000 wins. With no positioned
            // sample, lat and lon are null.
            val (lat, lon) = db.rawQuery(
                "SELECT lat, lon FROM samples WHERE trip_id=? AND lat IS NOT NULL ORDER BY ABS(t_ms - ?) LIMIT 1",
                arrayOf(e.tripId.toString(), e.tMs.toString())
            ).use { c -> if (c.moveToFirst()) (c.getDouble(0) to c.getDouble(1)) else (null to null) }
            // The remaining Fill defaults apply: auto is true, fullTank is false, and litres,
            // price, cost and note are null.
            db.insert("fills", null, Fill(tMs = e.tMs, tripId = e.tripId, lat = lat, lon = lon,
                pctBefore = before, pctAfter = after).toValues())
        }
    }

    /**
     * Version 2 backfill. It replays each trip's fuel readings to total the burned percentage and
     * to rebuild refuel events, then prunes weak driving events and recounts hard_events.
     */
    private fun backfillV2(db: SQLiteDatabase) {
        // Trip ids are collected up front so the cursor is closed before rows are deleted,
        // inserted and updated.
        val ids = db.rawQuery("SELECT id FROM trips", null).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        // Removes refuel events for every trip at once, since the loop below inserts fresh ones.
        db.delete("events", "kind='refuel'", null)  // old refuel events are re-derived below
        for (id in ids) {
            // Per-trip replay state. used sums counted drops, prevFuel is the previous reading,
            // settleUntil ends the current ignore window, and the r-prefixed values track an open
            // refuel.
            var used = 0f
            var prevFuel: Float? = null
            var anyFuel = false
            var lastT = 0L
            var settleUntil = 0L
            var refueling = false
            var rStart = 0f
            var rPeak = 0f
            var rStartT = 0L
            var rLastRise = 0L
            // Records the refuel at the time of its first rising sample, with value peak minus
            // start, and closes it so a later rise can open a new one.
            fun emitRefuel() {
                insertEventRaw(db, Event(id, rStartT, "refuel", (rPeak - rStart).toDouble(), refuelText(rStart, rPeak)))
                refueling = false
            }
            // Only samples that have a fuel reading take part, in time order.
            db.rawQuery("SELECT t_ms, fuel FROM samples WHERE trip_id=? AND fuel IS NOT NULL ORDER BY t_ms", arrayOf(id.toString())).use { c ->
                while (c.moveToNext()) {
                    val t = c.getLong(0); val f = c.getFloat(1)
                    anyFuel = true
                    // The first sample, or one arriving more than 10 s after the previous one,
                    // opens a 5 s window. A reading at 30 000 ms after a gap ignores drops until
                    // 35 000 ms.
                    if (lastT == 0L || t - lastT > GAP_MS) settleUntil = t + SETTLE_MS
                    lastT = t
                    val p = prevFuel
                    // Drops count only outside the settle window and outside a refuel. Readings
                    // 50, 49, 47 taken after the window add 1 and then 2, so used becomes 3.
                    if (p != null && f < p && t > settleUntil && !refueling) used += p - f
                    // A rise of at least 2% starts a refuel; it ends a minute after the last rise.
                    if (!refueling && p != null && f >= p + 2f) {
                        // The refuel starts from the previous reading, not the current one, so a
                        // jump from 20 to 45 records rStart 20 and rPeak 45.
                        refueling = true; rStart = p; rPeak = f; rStartT = t; rLastRise = t
                    } else if (refueling && f > rPeak) {
                        // Any later higher reading raises the peak and pushes back the end of the
                        // refuel.
                        rPeak = f; rLastRise = t
                    }
                    // The refuel closes on the first sample more than 60 s after the last rise.
                    // Readings 20, 45 and 46 at 0, 5 and 10 s, with the next one at 71 s, emit
                    // "Refuel 20% → 46% (+26%)".
                    if (refueling && t - rLastRise > 60_000L) emitRefuel()
                    prevFuel = f
                }
            }
            // A refuel still open at the trip's last reading is emitted as well.
            if (refueling) emitRefuel()
            // Only trips with fuel readings get fuel_used. Others keep NULL, so fuelUsedPct falls
            // back to the endpoint difference.
            if (anyFuel) db.execSQL("UPDATE trips SET fuel_used=? WHERE id=?", arrayOf<Any>(used, id))
        }
        // Drop brake/corner/accel events under the thresholds, and recount every trip's
        // hard_events from what survived.
        db.execSQL("DELETE FROM events WHERE kind IN ('hard_brake','sharp_turn') AND value < 0.40")
        db.execSQL("DELETE FROM events WHERE kind = 'hard_accel' AND value < 0.30")
        // Trips whose events were all deleted get 0, since COUNT(*) over no rows is 0.
        db.execSQL("UPDATE trips SET hard_events = (SELECT COUNT(*) FROM events e WHERE e.trip_id = trips.id AND e.kind IN ('hard_brake','hard_accel','sharp_turn'))")
    }

    /**
     * Used during upgrade, where the helper's writableDatabase cannot be opened recursively, so
     * the db handed to onUpgrade is written to directly.
     */
    private fun insertEventRaw(db: SQLiteDatabase, e: Event) {
        db.insert("events", null, ContentValues().apply {
            put("trip_id", e.tripId); put("t_ms", e.tMs); put("kind", e.kind); put("value", e.value); put("text", e.text)
        })
    }

    // --- trips ---

    fun insertTrip(t: Trip): Long {
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that value
        // is stored on the trip.
        val id = writableDatabase.insert("trips", null, t.toValues())
        t.id = id
        return id
    }

    fun updateTrip(t: Trip) {
        // Every column is rewritten from the object, matched by t.id, so a Trip with id 0 matches
        // no row.
        writableDatabase.update("trips", t.toValues(), "id=?", arrayOf(t.id.toString()))
    }

    /**
     * Newest trip first.
     */
    fun trips(): List<Trip> = readableDatabase.rawQuery(
        "SELECT * FROM trips ORDER BY start_ms DESC", null
    ).use { c -> buildList { while (c.moveToNext()) add(c.toTrip()) } }

    /**
     * Null when no row has this id.
     */
    fun trip(id: Long): Trip? = readableDatabase.rawQuery(
        "SELECT * FROM trips WHERE id=?", arrayOf(id.toString())
    ).use { c -> if (c.moveToFirst()) c.toTrip() else null }

    /** Newest recorded trip. */
    fun lastTrip(): Trip? = readableDatabase.rawQuery(
        "SELECT * FROM trips ORDER BY start_ms DESC LIMIT 1", null
    ).use { c -> if (c.moveToFirst()) c.toTrip() else null }

    /** Timestamp of the newest recorded sample of a trip. */
    fun lastSampleTime(tripId: Long): Long? = readableDatabase.rawQuery(
        "SELECT MAX(t_ms) FROM samples WHERE trip_id=?", arrayOf(tripId.toString())
    ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

    // --- trip-set queries ---
    private fun inList(ids: List<Long>) = ids.joinToString(",")

    /**
     * All samples of the listed trips sorted only by time, so samples from different trips
     * interleave by timestamp. An empty list returns early instead of building "IN ()".
     */
    fun samplesFor(ids: List<Long>): List<Sample> {
        if (ids.isEmpty()) return emptyList()
        return readableDatabase.rawQuery(
            "SELECT * FROM samples WHERE trip_id IN (${inList(ids)}) ORDER BY t_ms", null
        ).use { c ->
            val iTrip = c.getColumnIndexOrThrow("trip_id")
            // Three column indexes are resolved once before the loop. The read helpers look up the
            // other columns by name on every row.
            val iT = c.getColumnIndexOrThrow("t_ms")
            val iSrc = c.getColumnIndexOrThrow("src")
            buildList {
                while (c.moveToNext()) add(
                    Sample(c.getLong(iTrip), c.getLong(iT), c.readFloat("kmh"), c.getInt(iSrc),
                        c.readDouble("lat"), c.readDouble("lon"), c.readFloat("acc"), c.readDouble("alt"),
                        c.readFloat("heading"), c.readFloat("fuel"), c.readFloat("range_km"),
                        c.readFloat("g_long"), c.readFloat("g_lat"), c.readFloat("g_total"))
                )
            }
        }
    }

    /**
     * Same time ordering across trips as samplesFor. value comes back null when the column is
     * NULL.
     */
    fun eventsFor(ids: List<Long>): List<Event> {
        if (ids.isEmpty()) return emptyList()
        return readableDatabase.rawQuery(
            "SELECT * FROM events WHERE trip_id IN (${inList(ids)}) ORDER BY t_ms", null
        ).use { c -> buildList { while (c.moveToNext()) add(
            Event(c.getLong(c.getColumnIndexOrThrow("trip_id")), c.getLong(c.getColumnIndexOrThrow("t_ms")),
                c.getString(c.getColumnIndexOrThrow("kind")), c.readDouble("value"),
                c.getString(c.getColumnIndexOrThrow("text")))
        ) } }
    }

    /** First and last fuel readings across a trip set. */
    fun firstLastFuel(ids: List<Long>): Pair<Float?, Float?> {
        // With no ids there is nothing to query, so both ends are null.
        if (ids.isEmpty()) return null to null
        fun one(order: String): Float? =
            readableDatabase.rawQuery(
                "SELECT fuel FROM samples WHERE trip_id IN (${inList(ids)}) AND fuel IS NOT NULL ORDER BY t_ms $order LIMIT 1", null
            ).use { c -> if (c.moveToFirst()) c.getFloat(0) else null }
        // Two queries: the earliest reading across all listed trips and the latest one, each null
        // if no sample has fuel.
        return one("ASC") to one("DESC")
    }

    /** Refuel event count and the sum of their values for a trip set. */
    fun refuelTotals(ids: List<Long>): Pair<Int, Double> {
        if (ids.isEmpty()) return 0 to 0.0
        // COUNT(*) always yields a row. COALESCE turns the NULL sum of zero matching events into
        // 0.
        return readableDatabase.rawQuery(
            "SELECT COUNT(*), COALESCE(SUM(value), 0) FROM events WHERE kind='refuel' AND trip_id IN (${inList(ids)})", null
        ).use { c -> if (c.moveToFirst()) c.getInt(0) to c.getDouble(1) else 0 to 0.0 }
    }

    /**
     * Decimated route polylines for a trip set — one GPS polyline per trip.
     * [maxPoints] roughly bounds the total across all trips; each trip keeps its last point.
     * Noisy fixes (acc > 50 m) are skipped.
     */
    fun routeShape(ids: List<Long>, maxPoints: Int = 400): List<List<Pair<Double, Double>>> {
        if (ids.isEmpty()) return emptyList()
        // The LinkedHashMap keeps trips in the order of their first sample, and within each trip
        // points stay in time order.
        val perTrip = LinkedHashMap<Long, ArrayList<Pair<Double, Double>>>()
        var total = 0
        readableDatabase.rawQuery(
            "SELECT trip_id, lat, lon FROM samples WHERE trip_id IN (${inList(ids)}) AND lat IS NOT NULL " +
                "AND (acc IS NULL OR acc <= 50) ORDER BY t_ms", null
        ).use { c ->
            while (c.moveToNext()) {
                perTrip.getOrPut(c.getLong(0)) { ArrayList() }.add(c.getDouble(1) to c.getDouble(2))
                total++
            }
        }
        // Integer division: 1 000 points with maxPoints 400 give step 2, while 799 points give
        // step 1 and keep everything.
        val step = maxOf(1, total / maxPoints)
        // The index counts within each trip, so every trip keeps its first point, every step-th
        // point and its last point. That is why the total only roughly respects maxPoints.
        return perTrip.values.map { pts -> pts.filterIndexed { i, _ -> i % step == 0 || i == pts.lastIndex } }
    }

    /** Latest event kind for a trip. */
    fun lastEventKind(tripId: Long): String? = readableDatabase.rawQuery(
        "SELECT kind FROM events WHERE trip_id=? ORDER BY t_ms DESC LIMIT 1", arrayOf(tripId.toString())
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /** Latest valid position for a trip. */
    fun lastPosition(tripId: Long): Pair<Double, Double>? = readableDatabase.rawQuery(
        "SELECT lat, lon FROM samples WHERE trip_id=? AND lat IS NOT NULL AND (acc IS NULL OR acc <= 50) " +
            "ORDER BY t_ms DESC LIMIT 1", arrayOf(tripId.toString())
    ).use { c -> if (c.moveToFirst()) c.getDouble(0) to c.getDouble(1) else null }

    /**
     * Removes the trip's samples, its events and then its row inside one transaction, so either
     * all three deletes commit or none do.
     */
    fun deleteTrip(id: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val a = arrayOf(id.toString())
            db.delete("samples", "trip_id=?", a)
            db.delete("events", "trip_id=?", a)
            db.delete("trips", "id=?", a)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // --- samples & events ---

    fun insertSamples(list: List<Sample>) {
        // Nothing is opened for an empty batch.
        if (list.isEmpty()) return
        val db = writableDatabase
        // One transaction for the whole batch, so the rows are committed together rather than one
        // by one.
        db.beginTransaction()
        try {
            for (s in list) db.insert("samples", null, ContentValues().apply {
                put("trip_id", s.tripId); put("t_ms", s.tMs); put("kmh", s.kmh); put("src", s.src)
                put("lat", s.lat); put("lon", s.lon); put("acc", s.acc); put("alt", s.alt)
                put("heading", s.heading); put("fuel", s.fuel); put("range_km", s.rangeKm)
                put("g_long", s.gLong); put("g_lat", s.gLat); put("g_total", s.gTotal)
            })
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * tripId comes from the parameter rather than the column, since every row shares it.
     */
    fun samples(tripId: Long): List<Sample> = readableDatabase.rawQuery(
        "SELECT * FROM samples WHERE trip_id=? ORDER BY t_ms", arrayOf(tripId.toString())
    ).use { c ->
        val iT = c.getColumnIndexOrThrow("t_ms")
        buildList {
            while (c.moveToNext()) add(
                Sample(tripId, c.getLong(iT), c.readFloat("kmh"), c.getInt(c.getColumnIndexOrThrow("src")),
                    c.readDouble("lat"), c.readDouble("lon"), c.readFloat("acc"), c.readDouble("alt"),
                    c.readFloat("heading"), c.readFloat("fuel"), c.readFloat("range_km"),
                    c.readFloat("g_long"), c.readFloat("g_lat"), c.readFloat("g_total"))
            )
        }
    }

    /**
     * Same columns as insertEventRaw, but it goes through the helper's writable database for
     * normal use outside an upgrade.
     */
    fun insertEvent(e: Event) {
        writableDatabase.insert("events", null, ContentValues().apply {
            put("trip_id", e.tripId); put("t_ms", e.tMs); put("kind", e.kind); put("value", e.value); put("text", e.text)
        })
    }

    /**
     * Events of one trip, oldest first.
     */
    fun events(tripId: Long): List<Event> = readableDatabase.rawQuery(
        "SELECT * FROM events WHERE trip_id=? ORDER BY t_ms", arrayOf(tripId.toString())
    ).use { c -> buildList {
        while (c.moveToNext()) add(Event(tripId, c.getLong(c.getColumnIndexOrThrow("t_ms")),
            c.getString(c.getColumnIndexOrThrow("kind")), c.readDouble("value"), c.getString(c.getColumnIndexOrThrow("text"))))
    } }

    // --- fills ---

    fun insertFill(f: Fill): Long {
        // The new row id, or -1 on failure, is written back onto the fill so updateFill can find
        // it later.
        val id = writableDatabase.insert("fills", null, f.toValues())
        f.id = id
        return id
    }

    fun updateFill(f: Fill) {
        // Rewrites all columns of the row matched by f.id.
        writableDatabase.update("fills", f.toValues(), "id=?", arrayOf(f.id.toString()))
    }

    fun deleteFill(id: Long) {
        // Deletes only the fill row. Trips and their events are left as they are.
        writableDatabase.delete("fills", "id=?", arrayOf(id.toString()))
    }

    /** All fills, newest first. */
    fun fills(): List<Fill> = readableDatabase.rawQuery(
        "SELECT * FROM fills ORDER BY t_ms DESC", null
    ).use { c -> buildList { while (c.moveToNext()) add(c.toFill()) } }

    /** Fills linked to a trip set. */
    fun fillsFor(tripIds: List<Long>): List<Fill> {
        // Oldest first, unlike fills().
        if (tripIds.isEmpty()) return emptyList()
        return readableDatabase.rawQuery(
            "SELECT * FROM fills WHERE trip_id IN (${inList(tripIds)}) ORDER BY t_ms", null
        ).use { c -> buildList { while (c.moveToNext()) add(c.toFill()) } }
    }

    // --- backup ---

    /**
     * Write a copy of the whole database to [dest], replacing it. API 30+ uses
     * `VACUUM INTO`; below that a full WAL checkpoint is forced and the file copied.
     */
    @Throws(IOException::class)
    fun copyTo(dest: File) {
        // VACUUM INTO needs the target to be missing or empty, so any old file is removed first.
        // The fallback copy also overwrites.
        dest.delete()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            writableDatabase.execSQL("VACUUM INTO ?", arrayOf(dest.absolutePath))
        } else {
            // Checkpoint via a cursor (PRAGMA returns a row).
            writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            // Copies the main database file at its current path after the checkpoint.
            File(writableDatabase.path).copyTo(dest, overwrite = true)
        }
    }

    /**
     * Booleans are stored as 1 or 0. id is left out, so inserts get a new autoincrement id and
     * updates keep the existing one.
     */
    private fun Fill.toValues() = ContentValues().apply {
        put("t_ms", tMs); put("trip_id", tripId); put("lat", lat); put("lon", lon)
        put("pct_before", pctBefore); put("pct_after", pctAfter)
        put("litres", litres); put("price_l", pricePerL); put("cost", cost)
        put("full", if (fullTank) 1 else 0); put("auto", if (auto) 1 else 0); put("note", note)
    }

    /**
     * NULL full reads as false and NULL auto reads as true, the same defaults the Fill constructor
     * uses.
     */
    private fun Cursor.toFill() = Fill(
        id = getLong(getColumnIndexOrThrow("id")),
        tMs = getLong(getColumnIndexOrThrow("t_ms")),
        tripId = readLong("trip_id"),
        lat = readDouble("lat"), lon = readDouble("lon"),
        pctBefore = readFloat("pct_before"), pctAfter = readFloat("pct_after"),
        litres = readDouble("litres"), pricePerL = readDouble("price_l"), cost = readDouble("cost"),
        fullTank = (readLong("full") ?: 0L) == 1L,
        auto = (readLong("auto") ?: 1L) == 1L,
        note = getColumnIndexOrThrow("note").let { i -> if (isNull(i)) null else getString(i) },
    )

    /**
     * id is left out as in Fill.toValues. A null fuelUsedAcc writes NULL, which keeps the endpoint
     * fallback in fuelUsedPct.
     */
    private fun Trip.toValues() = ContentValues().apply {
        put("start_ms", startMs); put("end_ms", endMs); put("distance_m", distanceM)
        put("moving_ms", movingMs); put("max_kmh", maxKmh)
        put("fuel_start", fuelStart); put("fuel_end", fuelEnd)
        put("range_start", rangeStartKm); put("range_end", rangeEndKm)
        put("peak_brake", peakBrake); put("peak_accel", peakAccel)
        put("peak_corner", peakCorner); put("peak_g", peakG)
        put("alt_min", altMin); put("alt_max", altMax); put("hard_events", hardEvents)
        put("tank_l", tankL); put("fuel_used", fuelUsedAcc)
    }

    /**
     * NULL numeric columns fall back to the Trip constructor defaults: 0 for totals and peaks, 40
     * L for tank_l. Nullable fields stay null.
     */
    private fun Cursor.toTrip() = Trip(
        id = getLong(getColumnIndexOrThrow("id")),
        startMs = getLong(getColumnIndexOrThrow("start_ms")),
        endMs = readLong("end_ms"),
        distanceM = readDouble("distance_m") ?: 0.0,
        movingMs = readLong("moving_ms") ?: 0L,
        maxKmh = readDouble("max_kmh") ?: 0.0,
        fuelStart = readFloat("fuel_start"), fuelEnd = readFloat("fuel_end"),
        rangeStartKm = readFloat("range_start"), rangeEndKm = readFloat("range_end"),
        peakBrake = readDouble("peak_brake") ?: 0.0, peakAccel = readDouble("peak_accel") ?: 0.0,
        peakCorner = readDouble("peak_corner") ?: 0.0, peakG = readDouble("peak_g") ?: 0.0,
        altMin = readDouble("alt_min"), altMax = readDouble("alt_max"),
        hardEvents = (readLong("hard_events") ?: 0L).toInt(),
        tankL = readFloat("tank_l") ?: 40f,
        fuelUsedAcc = readFloat("fuel_used"),
    )

    // Nullable column readers: null when the column value is NULL.
    private fun Cursor.readDouble(col: String): Double? =
        getColumnIndexOrThrow(col).let { if (isNull(it)) null else getDouble(it) }
    private fun Cursor.readFloat(col: String): Float? =
        getColumnIndexOrThrow(col).let { if (isNull(it)) null else getFloat(it) }
    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the named column,
     * so every query feeding these helpers selects those columns.
     */
    private fun Cursor.readLong(col: String): Long? =
        getColumnIndexOrThrow(col).let { if (isNull(it)) null else getLong(it) }

    companion object {
        const val DB_NAME = "trips.db"
        /**
         * Raising this makes onUpgrade run with the old version, so each new step goes after the
         * existing ones, guarded by its own version check.
         */
        const val DB_VERSION = 3
        private const val GAP_MS = 10_000L         // recording gap that restarts the settle window
        private const val SETTLE_MS = 5_000L       // fuel drops right after a gap are not counted
        /** The exact text format we write — the backfill parses it back. */
        fun refuelText(startPct: Float, peakPct: Float) =
            "Refuel ${startPct.toInt()}% → ${peakPct.toInt()}% (+${(peakPct - startPct).toInt()}%)"

        /**
         * Volatile so a thread reading outside the lock sees a fully built instance.
         */
        @Volatile private var instance: TripDb? = null

        /**
         * Double-checked locking: the fast path skips the lock once an instance exists, and the
         * second check inside stops two threads from both creating one.
         */
        fun get(context: Context): TripDb = instance ?: synchronized(this) {
            instance ?: TripDb(context).also { instance = it }
        }

        /**
         * Close and drop the process-wide instance; the next [get] opens a new one.
         */
        fun closeShared() = synchronized(this) { instance?.close(); instance = null }
    }
}
