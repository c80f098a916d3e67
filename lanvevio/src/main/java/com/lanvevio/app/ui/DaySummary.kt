package com.lanvevio.app.ui

import com.lanvevio.app.data.TripDb
import java.time.LocalDate

/** Un día agregado a partir de sus viajes. */
class DaySummary(
    val date: LocalDate,
    val trips: List<TripDb.Trip>,
    val gaugeFuelPct: Float?,        // inicio − fin + recargas; nulo sin lecturas o si sale negativo
    val refuels: Int,
    val refuelPct: Double
) {
    val distanceM = trips.sumOf { it.distanceM }
    val movingMs = trips.sumOf { it.movingMs }
    val engineOnMs = trips.sumOf { it.durationMs }
    /**
     * trips must not be empty: minOf and maxOf throw on an empty list. load never builds an empty
     * group.
     */
    val firstStart = trips.minOf { it.startMs }
    /**
     * A trip still open, with no endMs, counts as ending now.
     */
    val lastEnd = trips.maxOf { it.endMs ?: System.currentTimeMillis() }
    val maxKmh = trips.maxOf { it.maxKmh }
    val recordedFuelPct = trips.mapNotNull { it.fuelUsedPct }.let { if (it.isEmpty()) null else it.sum() }
    val fuelUsedPct: Float? get() = gaugeFuelPct ?: recordedFuelPct
    val fuelFromGauge get() = gaugeFuelPct != null
    /**
     * Metres per second times 3.6 gives km/h: 10000 m in 600000 ms is 60 km/h.
     */
    val avgMovingKmh = if (movingMs > 0) distanceM / (movingMs / 1000.0) * 3.6 else 0.0
    val hardEvents = trips.sumOf { it.hardEvents }

    fun fuelUsedL(capacityL: Float): Double? = fuelUsedPct?.let { it / 100.0 * capacityL }

    /** Km/l a partir del gastado registrado por viaje, sobre los km de los viajes con datos de
     *  combustible; nulo por debajo de un gasto y un kilometraje mínimos. */
    fun kmPerL(capacityL: Float): Double? {
        val pct = recordedFuelPct ?: return null
        val km = trips.filter { it.fuelUsedPct != null }.sumOf { it.distanceM } / 1000.0
        // Example: 30 km on 5% of a 50 L tank is 30 / 2.5 = 12 km/l.
        return if (pct < 3f || km < 15.0) null else km / (pct / 100.0 * capacityL)
    }

    companion object {
        /** Bloques de día, más reciente primero; dentro de cada día, viajes del más reciente
         *  al más antiguo. */
        fun load(db: TripDb, trips: List<TripDb.Trip>): List<DaySummary> =
            trips.groupBy { Days.dateOf(it.startMs) }
                .toSortedMap(compareByDescending { it })
                .map { (date, ts) -> build(db, date, ts.sortedByDescending { it.startMs }) }

        fun build(db: TripDb, date: LocalDate, trips: List<TripDb.Trip>): DaySummary {
            val ids = trips.map { it.id }
            val (first, last) = db.firstLastFuel(ids)
            val (count, pctAdded) = db.refuelTotals(ids)
            // Example: the gauge goes from 80% to 40% with 30% refuelled, giving 70%.
            val gauge = if (first != null && last != null)
                (first - last + pctAdded.toFloat()).takeIf { it >= 0f } else null
            return DaySummary(date, trips, gauge, count, pctAdded)
        }
    }
}
