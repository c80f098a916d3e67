/*
 * Streams car info, car sensors and phone GPS into logs and live dashboard state. start() first
 * clears earlier subscriptions and declares every log row. It then asks for the car hardware
 * service; if that fails, it starts only phone GPS. Otherwise it makes one-shot fetches and adds
 * per-type listeners, each behind guard. Each listener records raw data, maps fields through num,
 * txt or axes into DriveLog, and passes some values on to DashState or GMeter. Every successful
 * subscription leaves an unsubscribe closure in removers, which stop() runs and clears.
 */
package com.lanvevio.app

import androidx.car.app.CarContext
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarUnit
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.Accelerometer
import androidx.car.app.hardware.info.CarHardwareLocation
import androidx.car.app.hardware.info.Compass
import androidx.car.app.hardware.info.EnergyLevel
import androidx.car.app.hardware.info.EnergyProfile
import androidx.car.app.hardware.info.Gyroscope
import androidx.car.app.hardware.info.Mileage
import androidx.car.app.hardware.info.Speed
import androidx.car.app.hardware.info.TollCard
import androidx.core.content.ContextCompat

/**
 * Subscribes to the CarHardwareManager info and sensor data types. Each stream is
 * subscribed independently, so one unsupported type can't stop the others, and its
 * raw data is recorded to RawLog while the individual fields go to DriveLog.
 * Speed, energy and the car's location are also fed into DashState.
 *
 * Phone GPS runs in parallel.
 */
class CarRecorder(private val carContext: CarContext) {

    /**
     * Car data callbacks are delivered through this main-thread executor, so the handlers run on
     * the main thread, like the phone GPS updates posted to the main Looper.
     */
    private val executor = ContextCompat.getMainExecutor(carContext)
    /**
     * One closure per subscription that was actually added, the phone GPS listener included; a
     * closure is appended only after its add call returned without throwing.
     */
    private val removers = mutableListOf<() -> Unit>()
    /**
     * stop() never clears this set, so after a restart a type that already failed does not log
     * handler errors again.
     */
    private val failed = HashSet<String>()   // types whose handler threw (dedupe event logging)

    fun start() {
        // Removes any listeners from an earlier start, so calling start twice does not register
        // every listener twice.
        stop()
        // Runs before the service lookup, so the rows exist even when car hardware is unavailable.
        declareAll()
        val mgr = try {
            carContext.getCarService(CarHardwareManager::class.java)
        } catch (e: Exception) {
            DriveLog.event("CarHardwareManager error: $e")
            DashState.carSpeedStatus = "error: ${e.javaClass.simpleName}"
            // Phone GPS still starts on this path; the return skips every car subscription below.
            startGps(); return
        }
        val info = mgr.getCarInfo()
        val sensors = mgr.getCarSensors()
        // The same rate argument is passed to every sensor listener below.
        val rate = 1

        // one-shot fetches
        guard("Model") { info.fetchModel(executor) { m ->
            RawLog.record("Model", m)
            txt("Car", "make", m.manufacturer)
            txt("Car", "model", m.name)
            txt("Car", "year", m.year)
            // Passes raw values whatever their status, so make or model can be null; the callback
            // is read when the fetch returns, so it can be assigned after start().
            onModel?.invoke(m.manufacturer.value, m.name.value)
        } }
        guard("EnergyProfile") { info.fetchEnergyProfile(executor) { p ->
            RawLog.record("EnergyProfile", p)
            // Each fuel or connector code becomes its constant name without the prefix, and the
            // names are joined with ", "; a code with no matching constant shows as its number.
            txt("Fuel type", "fuel", p.fuelTypes) { l -> l.joinToString { constName(EnergyProfile::class.java, "FUEL_TYPE_", it) } }
            txt("Fuel type", "EV plug", p.evConnectorTypes) { l -> l.joinToString { constName(EnergyProfile::class.java, "EVCONNECTOR_TYPE_", it) } }
        } }

        // live (listener) streams
        listen<Speed>("Speed", { info.addSpeedListener(executor, it) }, { info.removeSpeedListener(it) }) { s ->
            num("Speed", "display", "km/h", s.displaySpeedMetersPerSecond) { it * 3.6 }
            num("Speed", "raw", "km/h", s.rawSpeedMetersPerSecond) { it * 3.6 }
            txt("Speed", "unit", s.speedDisplayUnit) { unitName(it) }
            // Raw speed is preferred whenever its status is SUCCESS, otherwise display speed is
            // used; DashState gets the m/s value only if that choice is SUCCESS, non-null, finite
            // and not negative. Example: raw UNAVAILABLE, display 12.5 passes 12.5.
            val rawOk = s.rawSpeedMetersPerSecond.status == CarValue.STATUS_SUCCESS
            val cv = if (rawOk) s.rawSpeedMetersPerSecond else s.displaySpeedMetersPerSecond
            val v = cv.value
            if (cv.status == CarValue.STATUS_SUCCESS &&
                v != null && v.isFinite() && v >= 0f) DashState.onCarSpeed(v)
        }
        listen<EnergyLevel>("EnergyLevel", { info.addEnergyLevelListener(executor, it) }, { info.removeEnergyLevelListener(it) }) { e ->
            num("Fuel & range", "fuel", "%", e.fuelPercent) { it.toDouble() }
            // Metres divided by 1000, e.g. 45300 m becomes 45.3 km.
            num("Fuel & range", "range", "km", e.rangeRemainingMeters) { it / 1000.0 }
            txt("Fuel & range", "low fuel", e.energyIsLow)
            num("Fuel & range", "battery", "%", e.batteryPercent) { it.toDouble() }
            txt("Fuel & range", "unit", e.distanceDisplayUnit) { unitName(it) }
            // the car's own remaining-range estimate → live fuel/range status
            DashState.onEnergy(e.fuelPercent.ok()?.takeIf { it.isFinite() },
                e.rangeRemainingMeters.ok()?.takeIf { it.isFinite() }, e.energyIsLow.ok())
        }
        listen<Mileage>("Mileage", { info.addMileageListener(executor, it) }, { info.removeMileageListener(it) }) { m ->
            num("Odometer", "odometer", "km", m.odometerMeters) { it / 1000.0 }
            txt("Odometer", "unit", m.distanceDisplayUnit) { unitName(it) }
        }
        listen<TollCard>("TollCard", { info.addTollListener(executor, it) }, { info.removeTollListener(it) }) { t ->
            txt("Toll card", "state", t.cardState) { constName(TollCard::class.java, "TOLLCARD_STATE_", it) }
        }
        listen<CarHardwareLocation>("CarHardwareLocation", { sensors.addCarHardwareLocationListener(rate, executor, it) },
            { sensors.removeCarHardwareLocationListener(it) }) { l ->
            val loc = l.location
            // All three rows read the same Location; a missing speed or altitude becomes NaN,
            // which num logs as no value.
            num("Car GPS", "accuracy", "m", loc) { it.getAccuracy().toDouble() }
            num("Car GPS", "speed", "km/h", loc) { if (it.hasSpeed()) it.getSpeed() * 3.6 else Double.NaN }
            num("Car GPS", "altitude", "m", loc) { if (it.hasAltitude()) it.getAltitude() else Double.NaN }
            // DashState receives the car fix only when its status is SUCCESS.
            loc.ok()?.let(DashState::onCarLocation)   // car's own GPS fix
        }
        listen<Compass>("Compass", { sensors.addCompassListener(rate, executor, it) },
            { sensors.removeCompassListener(it) }) { c ->
            axes("Compass", listOf("azimuth", "pitch", "roll"), "\u00b0", c.orientations)
        }
        listen<Accelerometer>("Accelerometer", { sensors.addAccelerometerListener(rate, executor, it) },
            { sensors.removeAccelerometerListener(it) }) { a ->
            axes("Accelerometer", listOf("x", "y", "z"), "m/s\u00b2", a.forces)
            // Needs at least two finite values; a shorter list or a NaN in either axis skips the
            // update.
            a.forces.ok()?.let { if (it.size >= 2 && it[0].isFinite() && it[1].isFinite()) GMeter.onAccel(it[0], it[1]) }   // G-meter from the first two axes
        }
        listen<Gyroscope>("Gyroscope", { sensors.addGyroscopeListener(rate, executor, it) },
            { sensors.removeGyroscopeListener(it) }) { g ->
            axes("Gyroscope", listOf("x", "y", "z"), "rad/s", g.rotations)
        }

        // Phone GPS starts after the car subscriptions here and also on the early-return path, so
        // it runs whether or not the car service was obtained.
        startGps()
    }

    /** Called with the car's make and model once fetchModel returns. */
    var onModel: ((make: String?, model: String?) -> Unit)? = null

    /**
     * Each remover runs inside runCatching, so one failing removal does not stop the rest;
     * clearing makes a second stop do nothing.
     */
    fun stop() {
        removers.forEach { runCatching { it() } }
        removers.clear()
        // phone-GPS listener is in `removers` too
    }

    // ---- phone GPS ----

    private fun startGps() {
        try {
            // A null service throws at !!, which the generic catch reports as "error:
            // NullPointerException".
            val lm = carContext.getSystemService(android.location.LocationManager::class.java)!!
            val l = android.location.LocationListener { loc ->
                    RawLog.record("PhoneGps", loc)
                    // The status is always labelled SUCCESS for phone data; speed is null when the
                    // fix has none.
                    DriveLog.num("Phone GPS", "speed", "km/h", "SUCCESS", if (loc.hasSpeed()) loc.speed * 3.6 else null)
                    DriveLog.num("Phone GPS", "accuracy", "m", "SUCCESS", loc.accuracy.toDouble())
                    // MSL altitude is only available from API 34
                    if (android.os.Build.VERSION.SDK_INT >= 34 && loc.hasMslAltitude()) {
                        DriveLog.num("Phone GPS", "MSL altitude", "m", "SUCCESS", loc.mslAltitudeMeters)
                    }
                    DashState.onGps(loc)
                }
            // GPS provider, at least 1000 ms between updates and no minimum distance, delivered on
            // the main Looper.
            lm.requestLocationUpdates(
                android.location.LocationManager.GPS_PROVIDER, 1000L, 0f,
                l, android.os.Looper.getMainLooper())
            // Added only after the request succeeded, so stop() removes exactly this listener.
            removers += { lm.removeUpdates(l) }
            DashState.gpsStatus = "waiting for fix"
        } catch (e: SecurityException) {
            DashState.gpsStatus = "no location permission"
            DriveLog.event("Phone GPS: no permission")
        } catch (e: Exception) {
            DashState.gpsStatus = "error: ${e.javaClass.simpleName}"
            DriveLog.event("Phone GPS error: $e")
        }
    }

    // ---- plumbing ----

    /** Declares every known field up front, so each one gets a row. */
    private fun declareAll() {
        // These group and field names are the same strings passed to num, txt, axes and
        // DriveLog.num in this class.
        listOf(
            "Speed" to listOf("display", "raw", "unit"),
            "Fuel & range" to listOf("fuel", "range", "low fuel", "battery", "unit"),
            "Odometer" to listOf("odometer", "unit"),
            "Car" to listOf("make", "model", "year"),
            "Fuel type" to listOf("fuel", "EV plug"),
            "Toll card" to listOf("state"),
            "Car GPS" to listOf("accuracy", "speed", "altitude"),
            "Phone GPS" to listOf("speed", "accuracy", "MSL altitude"),
            "Compass" to listOf("azimuth", "pitch", "roll"),
            "Accelerometer" to listOf("x", "y", "z"),
            "Gyroscope" to listOf("x", "y", "z"),
        ).forEach { (g, fields) -> fields.forEach { DriveLog.declare(g, it) } }
    }

    /**
     * Wraps onData so the raw record is written before the handler runs and survives a handler
     * exception. failed.add returns true only the first time for a type, so each type logs one
     * handler error.
     */
    private fun <T> listen(type: String, add: (OnCarDataAvailableListener<T>) -> Unit,
                           remove: (OnCarDataAvailableListener<T>) -> Unit, onData: (T) -> Unit) {
        val l = OnCarDataAvailableListener<T> { data ->
            RawLog.record(type, data)
            try { onData(data) } catch (e: Exception) {
                if (failed.add(type)) DriveLog.event("$type handler error: $e")
            }
        }
        // If add throws, guard logs it and no remover is kept for this type.
        guard(type) { add(l); removers += { remove(l) } }
    }

    /**
     * Catches Exception only, so the caller continues with the next subscription.
     */
    private fun guard(type: String, block: () -> Unit) {
        try { block() } catch (e: Exception) {
            DriveLog.event("$type subscribe error: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Log one numeric field: status-labeled, unit-preconverted via `conv`. */
    private fun <T> num(group: String, field: String, unit: String, cv: CarValue<T>, conv: (T) -> Double) {
        // The value is converted before logging, and a NaN result becomes null; a null CarValue
        // value stays null.
        DriveLog.num(group, field, unit, statusName(cv.getStatus()), cv.getValue()?.let(conv)?.takeIf { !it.isNaN() })
    }

    /** Log one text/enum field via `describe` (status-labeled). */
    private fun <T> txt(group: String, field: String, cv: CarValue<T>, describe: (T) -> String = { it.toString() }) {
        // describe runs only on a non-null value.
        DriveLog.text(group, field, statusName(cv.getStatus()), cv.getValue()?.let(describe))
    }

    /** Log a 3-axis CarValue as one row per axis (x/y/z, azimuth/pitch/roll). */
    private fun axes(group: String, names: List<String>, unit: String, cv: CarValue<List<Float>>) {
        val status = statusName(cv.getStatus())
        val v = cv.getValue()
        // getOrNull gives null for axes the list lacks, e.g. [0.1, 9.8] logs z as no value.
        names.forEachIndexed { i, n -> DriveLog.num(group, n, unit, status, v?.getOrNull(i)?.toDouble()) }
    }

    /**
     * The value when the status is SUCCESS, otherwise null, whatever value the CarValue holds.
     */
    private fun <T> CarValue<T>.ok() = if (getStatus() == CarValue.STATUS_SUCCESS) getValue() else null

    companion object {
        /**
         * An unrecognised status code is shown with its number, e.g. 7 gives "STATUS_7".
         */
        fun statusName(s: Int) = when (s) {
            CarValue.STATUS_SUCCESS -> "SUCCESS"
            CarValue.STATUS_UNKNOWN -> "UNKNOWN"
            CarValue.STATUS_UNAVAILABLE -> "UNAVAILABLE"
            CarValue.STATUS_UNIMPLEMENTED -> "UNIMPLEMENTED"
            else -> "STATUS_$s"
        }
        // Finds the name of a static int constant with the given prefix and value by reflection,
        // falling back to the number itself.
        fun constName(cls: Class<*>, prefix: String, v: Int) =
            cls.fields.firstOrNull { field ->
                java.lang.reflect.Modifier.isStatic(field.modifiers) &&
                    field.type == Int::class.javaPrimitiveType &&
                    field.name.startsWith(prefix) && field.getInt(null) == v
            }?.name?.removePrefix(prefix) ?: v.toString()

        /**
         * The empty prefix matches any public static int field of CarUnit, so the first field
         * found whose value equals u names the unit.
         */
        fun unitName(u: Int) = constName(CarUnit::class.java, "", u)
    }
}
