// Stand-in for the car's telemetry (CarHardwareManager, CarInfo, CarSensors), which Android Auto's
// host serves through androidx.car.app:app-projected (not available here). A run hands it values;
// it delivers them to the registered listeners on their executors, as the host would.
package com.lanvevio.app.stubs

import android.location.Location
import android.os.SystemClock
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.Accelerometer
import androidx.car.app.hardware.info.CarHardwareLocation
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.CarSensors
import androidx.car.app.hardware.info.Compass
import androidx.car.app.hardware.info.EnergyLevel
import androidx.car.app.hardware.info.EnergyProfile
import androidx.car.app.hardware.info.EvStatus
import androidx.car.app.hardware.info.Gyroscope
import androidx.car.app.hardware.info.Mileage
import androidx.car.app.hardware.info.Model
import androidx.car.app.hardware.info.Speed
import androidx.car.app.hardware.info.TollCard
import java.util.concurrent.Executor

class FakeCarHardware : CarHardwareManager, CarInfo, CarSensors {
    private class Sub<T>(val executor: Executor, val listener: OnCarDataAvailableListener<T>)
    private val subs = HashMap<Class<*>, MutableList<Sub<*>>>()
    private var model: Model? = null

    override fun getCarInfo(): CarInfo = this
    override fun getCarSensors(): CarSensors = this

    private fun <T> ok(v: T) = CarValue(v, SystemClock.elapsedRealtime(), CarValue.STATUS_SUCCESS)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> emit(type: Class<T>, value: T) =
        subs[type].orEmpty().toList().forEach { s -> (s as Sub<T>).let { it.executor.execute { it.listener.onCarDataAvailable(value) } } }

    private fun <T> add(type: Class<T>, e: Executor, l: OnCarDataAvailableListener<T>) { subs.getOrPut(type) { mutableListOf() } += Sub(e, l) }
    private fun remove(type: Class<*>, l: OnCarDataAvailableListener<*>) { subs[type]?.removeAll { it.listener === l } }

    // ---- values the run gives ----
    /** The head unit's make and model, answered to every fetchModel (pending and later ones). */
    fun model(maker: String, name: String) {
        model = Model.Builder().setManufacturer(ok(maker)).setName(ok(name)).build()
        emit(Model::class.java, model!!)
        subs.remove(Model::class.java)
    }
    fun speed(mps: Float) = emit(Speed::class.java, Speed.Builder().setRawSpeedMetersPerSecond(ok(mps)).build())
    fun energy(fuelPct: Float, rangeM: Float, low: Boolean) = emit(EnergyLevel::class.java,
        EnergyLevel.Builder().setFuelPercent(ok(fuelPct)).setRangeRemainingMeters(ok(rangeM)).setEnergyIsLow(ok(low)).build())
    fun location(lat: Double, lon: Double, mps: Float = 0f, bearing: Float = 0f) = emit(CarHardwareLocation::class.java,
        CarHardwareLocation(ok(Location("car").apply {
            latitude = lat; longitude = lon; accuracy = 5f; speed = mps; this.bearing = bearing
        })))
    fun accel(x: Float, y: Float) = emit(Accelerometer::class.java, Accelerometer(ok(listOf(x, y, 9.81f))))

    // ---- CarInfo ----
    override fun fetchModel(executor: Executor, listener: OnCarDataAvailableListener<Model>) {
        val m = model
        if (m != null) executor.execute { listener.onCarDataAvailable(m) } else add(Model::class.java, executor, listener)
    }
    /**
     * The listener is only stored. Nothing here emits EnergyProfile, so it is never answered,
     * unlike the real CarInfo, whose fetch delivers a result.
     */
    override fun fetchEnergyProfile(executor: Executor, listener: OnCarDataAvailableListener<EnergyProfile>) =
        add(EnergyProfile::class.java, executor, listener)
    override fun addTollListener(executor: Executor, listener: OnCarDataAvailableListener<TollCard>) = add(TollCard::class.java, executor, listener)
    override fun removeTollListener(listener: OnCarDataAvailableListener<TollCard>) = remove(TollCard::class.java, listener)
    override fun addEnergyLevelListener(executor: Executor, listener: OnCarDataAvailableListener<EnergyLevel>) = add(EnergyLevel::class.java, executor, listener)
    override fun removeEnergyLevelListener(listener: OnCarDataAvailableListener<EnergyLevel>) = remove(EnergyLevel::class.java, listener)
    override fun addSpeedListener(executor: Executor, listener: OnCarDataAvailableListener<Speed>) = add(Speed::class.java, executor, listener)
    override fun removeSpeedListener(listener: OnCarDataAvailableListener<Speed>) = remove(Speed::class.java, listener)
    override fun addMileageListener(executor: Executor, listener: OnCarDataAvailableListener<Mileage>) = add(Mileage::class.java, executor, listener)
    override fun removeMileageListener(listener: OnCarDataAvailableListener<Mileage>) = remove(Mileage::class.java, listener)
    override fun addEvStatusListener(executor: Executor, listener: OnCarDataAvailableListener<EvStatus>) = add(EvStatus::class.java, executor, listener)
    override fun removeEvStatusListener(listener: OnCarDataAvailableListener<EvStatus>) = remove(EvStatus::class.java, listener)

    // ---- CarSensors ----
    override fun addAccelerometerListener(rate: Int, executor: Executor, listener: OnCarDataAvailableListener<Accelerometer>) = add(Accelerometer::class.java, executor, listener)
    override fun removeAccelerometerListener(listener: OnCarDataAvailableListener<Accelerometer>) = remove(Accelerometer::class.java, listener)
    /**
     * The rate argument of every sensor listener is ignored, and gyroscope and compass listeners
     * are never called, since nothing here emits those types. The real host uses the rate to set
     * how often values arrive.
     */
    override fun addGyroscopeListener(rate: Int, executor: Executor, listener: OnCarDataAvailableListener<Gyroscope>) = add(Gyroscope::class.java, executor, listener)
    override fun removeGyroscopeListener(listener: OnCarDataAvailableListener<Gyroscope>) = remove(Gyroscope::class.java, listener)
    override fun addCompassListener(rate: Int, executor: Executor, listener: OnCarDataAvailableListener<Compass>) = add(Compass::class.java, executor, listener)
    override fun removeCompassListener(listener: OnCarDataAvailableListener<Compass>) = remove(Compass::class.java, listener)
    override fun addCarHardwareLocationListener(rate: Int, executor: Executor, listener: OnCarDataAvailableListener<CarHardwareLocation>) = add(CarHardwareLocation::class.java, executor, listener)
    override fun removeCarHardwareLocationListener(listener: OnCarDataAvailableListener<CarHardwareLocation>) = remove(CarHardwareLocation::class.java, listener)
}
