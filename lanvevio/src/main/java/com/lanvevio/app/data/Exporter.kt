/*
 * Exports stored trips and fuel fill-ups from TripDb into a document chosen by Uri, either as GPX
 * XML or as comma-separated rows. Each function reads its data through TripDb.get(c), then opens
 * the Uri in "wt" mode so any earlier content is truncated. It writes through a buffered writer
 * that use closes when done. Numbers are formatted with Locale.US so decimals always use a dot.
 * The shared local formatter supplies every human-readable time column, while iso and xml serve
 * only the GPX writer.
 */
package com.lanvevio.app.data

import android.content.Context
import android.net.Uri
import com.lanvevio.app.Brand
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Writes trip and fuel data out as files. All functions stream into a `Uri`
 * opened through the content resolver.
 *
 * GPX timestamps are ISO UTC, the other human-readable timestamps are local.
 */
object Exporter {

    /** Writes the given trips as GPX 1.1 tracks. */
    fun gpx(c: Context, uri: Uri, tripIds: List<Long>, name: String) {
        val db = TripDb.get(c)
        // The !! throws NullPointerException if the resolver returns no stream, in which case
        // nothing is written.
        c.contentResolver.openOutputStream(uri, "wt")!!.bufferedWriter().use { w ->
            w.write("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n")
            w.write("""<gpx version="1.1" creator="${xml(Brand.name(c))}" xmlns="http://www.topografix.com/GPX/1/1">""" + "\n")
            w.write("<metadata><name>${xml(name)}</name></metadata>\n")
            for (id in tripIds) {
                // Ids with no stored trip are skipped, so the file can hold fewer tracks than ids
                // given; an empty list still yields a valid gpx element with only metadata.
                val trip = db.trip(id) ?: continue
                w.write("<trk><name>${xml("Drive ${local.format(Date(trip.startMs))}")}</name><trkseg>\n")
                // Zero means no point has been written yet for this trip, so the first kept point
                // never opens a new segment.
                var prevT = 0L
                for (s in db.samples(id)) {
                    // Samples lacking either coordinate are dropped, and a null accuracy passes
                    // the check below as 0.
                    val lat = s.lat ?: continue
                    val lon = s.lon ?: continue
                    // skip imprecise fixes
                    if ((s.acc ?: 0f) > 50f) continue
                    // gaps of more than a minute start a new segment
                    if (prevT != 0L && s.tMs - prevT > 60_000) w.write("</trkseg><trkseg>\n")
                    // Updated only for written points, so a gap is measured from the last kept
                    // point; e.g. 90,000 ms after it splits the segment, exactly 60,000 ms does
                    // not.
                    prevT = s.tMs
                    w.write(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\">", lat, lon))
                    s.alt?.let { w.write(String.format(Locale.US, "<ele>%.1f</ele>", it)) }
                    w.write("<time>${iso.format(Date(s.tMs))}</time></trkpt>\n")
                }
                w.write("</trkseg></trk>\n")
            }
            w.write("</gpx>\n")
        }
    }

    /** Writes one CSV row per trip, oldest first. */
    fun tripsCsv(c: Context, uri: Uri, capacityL: Float) {
        val trips = TripDb.get(c).trips().sortedBy { it.startMs }
        c.contentResolver.openOutputStream(uri, "wt")!!.bufferedWriter().use { w ->
            w.write("start,end,distance_km,moving_min,engine_on_min,avg_moving_kmh,max_kmh,fuel_used_pct,fuel_used_l,km_per_l,hard_events,peak_brake_g,peak_corner_g\n")
            for (t in trips) {
                w.write(listOf(
                    local.format(Date(t.startMs)),
                    t.endMs?.let { local.format(Date(it)) } ?: "",
                    "%.2f".format(Locale.US, t.distanceM / 1000),
                    "${t.movingMs / 60_000}",
                    "${t.durationMs / 60_000}",
                    "%.1f".format(Locale.US, t.avgMovingKmh),
                    "%.0f".format(Locale.US, t.maxKmh),
                    t.fuelUsedPct?.let { "%.1f".format(Locale.US, it) } ?: "",
                    t.fuelUsedL(capacityL)?.let { "%.2f".format(Locale.US, it) } ?: "",
                    t.kmPerL(capacityL)?.let { "%.1f".format(Locale.US, it) } ?: "",
                    "${t.hardEvents}",
                    "%.2f".format(Locale.US, t.peakBrake),
                    "%.2f".format(Locale.US, t.peakCorner)
                ).joinToString(",") + "\n")
            }
        }
    }

    /** Writes the fuel fill-up log as CSV, oldest first. */
    fun fuelCsv(c: Context, uri: Uri) {
        val fills = TripDb.get(c).fills().sortedBy { it.tMs }
        c.contentResolver.openOutputStream(uri, "wt")!!.bufferedWriter().use { w ->
            w.write("time,litres,price_per_l,total,full_tank,gauge_before_pct,gauge_after_pct,lat,lon,source\n")
            for (f in fills) {
                w.write(listOf(
                    local.format(Date(f.tMs)),
                    f.litres?.let { "%.2f".format(Locale.US, it) } ?: "",
                    f.pricePerL?.let { "%.2f".format(Locale.US, it) } ?: "",
                    f.cost?.let { "%.2f".format(Locale.US, it) } ?: "",
                    if (f.fullTank) "yes" else "no",
                    f.pctBefore?.let { "%.0f".format(Locale.US, it.toDouble()) } ?: "",
                    f.pctAfter?.let { "%.0f".format(Locale.US, it.toDouble()) } ?: "",
                    f.lat?.let { "%.6f".format(Locale.US, it) } ?: "",
                    f.lon?.let { "%.6f".format(Locale.US, it) } ?: "",
                    if (f.auto) "detected" else "manual"
                ).joinToString(",") + "\n")
            }
        }
    }

    /**
     * Pinned to UTC so the literal Z suffix is true.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Uses the device's default time zone, so the same trip can export different clock times on
     * different devices.
     */
    internal val local = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    /**
     * "&" must be replaced first, otherwise the "&lt;" produced next would become "&amp;lt;".
     */
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
