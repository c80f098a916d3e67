package com.lanvevio.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nearest fuel (gas) stations from OpenStreetMap's Overpass API.
 * Fetched in the background and cached on disk, so the nearest station can be shown
 * from cached data. Only one query runs at a time; failures are logged and otherwise
 * just leave less data. Tries two public endpoints in turn.
 */
object FuelStations {
    class Station(val name: String, val lat: Double, val lon: Double)
    // One fetched set + where it was centred, kept in memory and persisted to disk.
    private class Cache(val lat: Double, val lon: Double, val at: Long, val list: List<Station>)

    /** Nearest station: one straight-line ahead if there is one, else the closest overall. */
    class Nearest(val station: Station, val distanceM: Double, val ahead: Boolean)

    private const val RADIUS_M = 15000      // search/display radius
    private const val FRESH_MS = 72 * 60 * 60 * 1000L  // 72 h
    private const val REFETCH_MOVE_M = 6000.0  // refetch this far away from the fetch centre
    /**
     * 9000 m. If here is 9 km from the fetch centre, the 15 km query still covered everything
     * within 6 km of here.
     */
    private const val COVER_M = RADIUS_M - REFETCH_MOVE_M // cached data valid this far from centre

    // Public Overpass endpoints, tried in order.
    private val ENDPOINTS = listOf(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter"
    )

    /**
     * One thread serialises fetches and cache file reads and writes, so the startup read always
     * runs before any fetch queued after init.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var cache: Cache? = null
    @Volatile var fetching = false
        private set
    private var file: File? = null
    // "overpass_url" in these prefs, when set, replaces the public endpoints.
    private var prefs: android.content.SharedPreferences? = null

    /** Loads the persisted cache off the main thread; later calls are ignored. */
    fun init(c: Context) {
        prefs = c.applicationContext.getSharedPreferences("fuel_stations", Context.MODE_PRIVATE)
        if (file != null) return
        file = File(c.applicationContext.filesDir, "fuel_stations.json")
        // A missing or unreadable file leaves cache null, which prefetch treats as stale and
        // fetches.
        io.execute { cache = runCatching { readCache() }.getOrNull() }
    }

    /** Cached stations if they're fresh AND still centred near (lat,lon), else null. */
    fun cached(lat: Double, lon: Double): List<Station>? {
        val c = cache ?: return null
        val fresh = System.currentTimeMillis() - c.at < FRESH_MS &&
            distanceM(c.lat, c.lon, lat, lon) < COVER_M
        return if (fresh) c.list else null
    }

    /** If the cache is stale/far, kick off a background refresh
     * (no callback, no UI error). Cheap guard — bails unless needed and idle. */
    fun prefetch(lat: Double, lon: Double) {
        val c = cache
        // Refetch after 6 km of movement while cached() keeps serving until 9 km, leaving 3 km for
        // the fetch to finish.
        if (c != null && System.currentTimeMillis() - c.at < FRESH_MS &&
            distanceM(c.lat, c.lon, lat, lon) < REFETCH_MOVE_M) return
        // Only prefetch checks this; find() queues its fetch behind any running one on the single
        // io thread.
        if (fetching) return
        fetchAsync(lat, lon, null)
    }

    /** Explicit on-demand lookup: cached data if usable, else a fetch whose result is
     * delivered on the main thread. */
    fun find(lat: Double, lon: Double, done: (Result<List<Station>>) -> Unit) {
        cached(lat, lon)?.let { done(Result.success(it)); return }
        fetchAsync(lat, lon, done)
    }

    private fun fetchAsync(lat: Double, lon: Double, done: ((Result<List<Station>>) -> Unit)?) {
        // Set on the caller's thread before queueing, so a second prefetch straight after this one
        // bails.
        fetching = true
        io.execute {
            val r = runCatching { fetch(lat, lon) }
            if (r.isSuccess) {
                val c = Cache(lat, lon, System.currentTimeMillis(), r.getOrThrow())
                cache = c
                // A failed write is ignored; the in-memory cache still serves this run.
                runCatching { writeCache(c) }
            }
            fetching = false
            r.exceptionOrNull()?.let { e -> DriveLog.event("Fuel stations lookup failed: $e") }
            // Callers get success or failure on the main thread; prefetch passes no callback, so
            // its errors only reach the log.
            done?.let { cb -> main.post { cb(r) } }
        }
    }

    private fun writeCache(c: Cache) {
        val arr = JSONArray()
        for (s in c.list) arr.put(JSONObject().put("n", s.name).put("la", s.lat).put("lo", s.lon))
        file?.writeText(JSONObject().put("lat", c.lat).put("lon", c.lon).put("at", c.at)
            .put("s", arr).toString())
    }

    private fun readCache(): Cache? {
        val f = file?.takeIf { it.exists() } ?: return null
        val o = JSONObject(f.readText())
        val arr = o.getJSONArray("s")
        val list = (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i)
            Station(j.getString("n"), j.getDouble("la"), j.getDouble("lo"))
        }
        return Cache(o.getDouble("lat"), o.getDouble("lon"), o.getLong("at"), list)
    }

    private fun fetch(lat: Double, lon: Double): List<Station> {
        // nwr ⇒ node/way/relation (fuel mapped as a point or an area); `out center` gives
        // a centre point for ways/relations.
        val q = "[out:json][timeout:40];nwr[\"amenity\"=\"fuel\"](around:%d,%.5f,%.5f);out center 400;"
            .format(Locale.US, RADIUS_M, lat, lon)
        var lastErr: Exception? = null
        for (ep in prefs?.getString("overpass_url", null)?.let(::listOf) ?: ENDPOINTS) {
            try {
                val conn = (URL(ep).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 10000; readTimeout = 45000
                    setRequestProperty("User-Agent", "CarDashboard/1.0 (personal car dashboard)")
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                conn.outputStream.use { it.write(("data=" + URLEncoder.encode(q, "UTF-8")).toByteArray()) }
                // Any non-200 status counts as a failure and the next endpoint is tried.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
                return parse(conn.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) { lastErr = e }
        }
        // Only the last endpoint's error is reported.
        throw lastErr ?: IllegalStateException("no endpoint")
    }

    private fun parse(body: String): List<Station> {
        // A body without an elements array yields an empty list, which is cached like any other
        // success.
        val els = JSONObject(body).optJSONArray("elements") ?: return emptyList()
        val out = ArrayList<Station>()
        for (i in 0 until els.length()) {
            val el = els.getJSONObject(i)
            val center = el.optJSONObject("center")
            // Nodes carry lat/lon directly; ways and relations use the centre from out center. An
            // element with no lat and no center object is skipped.
            val sLat = if (el.has("lat")) el.getDouble("lat") else center?.optDouble("lat") ?: continue
            val sLon = if (el.has("lon")) el.getDouble("lon") else center?.optDouble("lon") ?: continue
            val tags = el.optJSONObject("tags")
            val brand = tags?.optString("brand")?.takeIf { it.isNotBlank() }
            val name = tags?.optString("name")?.takeIf { it.isNotBlank() }
            val label = when {
                // Brand and name are joined unless the name already contains the brand, ignoring
                // case: brand "B" with name "B North" gives just "B".
                brand != null && name != null && !name.contains(brand, true) -> "$brand · $name"
                brand != null -> brand
                name != null -> name
                tags?.optString("operator")?.isNotBlank() == true -> tags.optString("operator")
                else -> "Fuel station"
            }
            out.add(Station(label, sLat, sLon))
        }
        return out
    }

    /** For display: the nearest station that's roughly ahead (within ~60° of travel heading,
     * inside the screen radius); else the overall nearest. `heading` null ⇒ just nearest.
     * Built from already-cached data so it's instant. */
    fun nearest(lat: Double, lon: Double, heading: Float?): Nearest? {
        val c = cached(lat, lon) ?: return null
        val all = c.map { s ->
            val d = distanceM(lat, lon, s.lat, s.lon)
            val ahead = heading != null && run {
                val b = bearingDeg(lat, lon, s.lat, s.lon)
                // Folds the difference into -180..180: bearing 10, heading 350 gives
                // (10-350+540)%360-180 = 20, so ahead.
                abs(((b - heading + 540) % 360) - 180) <= 60   // deviation from heading ≤ 60°
            }
            Nearest(s, d, ahead)
        }
        // The fallback below ignores both RADIUS_M and the heading.
        val cone = all.filter { it.ahead && it.distanceM < RADIUS_M }.minByOrNull { it.distanceM }
        return cone ?: all.minByOrNull { it.distanceM }
    }

    /** Human distance: metres (rounded) under 1 km, else km to 1 dp. */
    fun distanceText(m: Double): String =
        if (m < 1000) "${(m / 10).roundToInt() * 10} m" else "%.1f km".format(Locale.US, m / 1000)

    /** Great-circle distance, metres. */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1)
        val h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // Haversine on a sphere of radius 6371 km.
        return 2 * r * asin(sqrt(h))
    }

    /** Initial bearing from point 1 to point 2, degrees 0–360 (0 = north). */
    fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 returns -180..180; adding 360 then taking mod 360 maps -90 to 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }
}
