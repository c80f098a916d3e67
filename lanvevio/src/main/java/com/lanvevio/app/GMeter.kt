package com.lanvevio.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Horizontal g-meter: total, longitudinal and lateral acceleration in g, with
 * trip and session peaks. Uses the accelerometer plus the speed feed.
 *
 * The car's axes are self-learned while driving:
 *  - longitudinal g = the horizontal axis whose reading correlates with
 *    d(speed)/dt, with sign (forward vs braking);
 *  - lateral g = |a| on the other horizontal axis.
 */
object GMeter {

    private const val G = 9.80665
    private const val MIN_SAMPLES = 300
    private const val MIN_R = 0.5            // correlation threshold

    /** Current filtered horizontal acceleration magnitude in g. */
    var nowG = 0.0
        private set

    /** Low-pass filtered horizontal components (m/s²). */
    private var fx = 0.0
    private var fy = 0.0
    private var lastAccelAt = 0L
    /** True when an accelerometer sample arrived within the last 3 s. */
    val fresh: Boolean get() = lastAccelAt != 0L && SystemClock.elapsedRealtime() - lastAccelAt < 3000

    /** Live values or null when no fresh data. */
    val nowGOrNull: Double? get() = if (fresh) nowG else null
    /**
     * Positive means forward acceleration, negative means braking, after the learned sign is
     * applied.
     */
    val nowLongG: Double? get() = if (longAxis >= 0 && fresh) longSign * (if (longAxis == 0) fx else fy) / G else null
    val nowLatG: Double?  get() = if (longAxis >= 0 && fresh) kotlin.math.abs(if (longAxis == 0) fy else fx) / G else null
    val nowLatSignedG: Double? get() = if (longAxis >= 0 && fresh) (if (longAxis == 0) fy else fx) / G else null
    val nowRawG: Pair<Double, Double>? get() = if (fresh) Pair(fx / G, fy / G) else null

    class Peaks {
        var total = 0.0; var totalAt = 0L
        var brake = 0.0; var brakeAt = 0L   // magnitude of max deceleration
        var accel = 0.0; var accelAt = 0L
        var corner = 0.0; var cornerAt = 0L // lateral g
        fun reset() { total = 0.0; brake = 0.0; accel = 0.0; corner = 0.0
            totalAt = 0; brakeAt = 0; accelAt = 0; cornerAt = 0 }
    }
    val trip = Peaks()
    val session = Peaks()

    /** Learned longitudinal axis (0 = x, 1 = y) and its forward sign, or -1/unknown. */
    var longAxis = -1; private set
    private var longSign = 1.0
    private var learnedR = 0.0           // correlation when learned (0 if unknown)
    // Online correlation accumulators (axis 0,1).
    private val sampleCount = LongArray(2)
    private val sumA = DoubleArray(2); private val sumD = DoubleArray(2)
    private val sumAD = DoubleArray(2); private val sumAA = DoubleArray(2); private val sumDD = DoubleArray(2)
    /** d(speed)/dt from the speed history, null when it spans less than 700 ms. */
    private var speedDeriv: Double? = null
    private val speedHist = ArrayDeque<Pair<Long, Float>>()   // (t, speed) for smoothed derivative
    private var lastSpeed = 0f
    // Slow-moving bias estimate taken while (nearly) stopped; subtracting it
    // makes the resting phone read ~0.
    private var biasX = 0.0; private var biasY = 0.0; private var biasInit = false
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        // Idempotent: later calls are ignored until reload clears prefs.
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences("gmeter", Context.MODE_PRIVATE)
        longAxis = p.getInt("longAxis", -1)
        longSign = p.getFloat("longSign", 1f).toDouble()
        learnedR = p.getFloat("r", 0f).toDouble()
        trip.total = p.getFloat("tripTotal", 0f).toDouble()
        trip.brake = p.getFloat("tripBrake", 0f).toDouble()
        trip.accel = p.getFloat("tripAccel", 0f).toDouble()
        trip.corner = p.getFloat("tripCorner", 0f).toDouble()
        prefs = p
    }

    fun reload(ctx: Context) {
        // Clearing prefs forces init to re-read stored axes and trip peaks; session peaks are not
        // persisted.
        prefs = null
        for (i in 0..1) { sampleCount[i] = 0; sumA[i] = 0.0; sumD[i] = 0.0; sumAD[i] = 0.0; sumAA[i] = 0.0; sumDD[i] = 0.0 }
        init(ctx)
    }

    fun startSession() { session.reset(); speedHist.clear(); speedDeriv = null }

    fun resetTrip() { trip.reset(); save() }

    fun forgetAxes() {
        longAxis = -1; longSign = 1.0; learnedR = 0.0
        for (i in 0..1) { sampleCount[i] = 0; sumA[i] = 0.0; sumD[i] = 0.0; sumAD[i] = 0.0; sumAA[i] = 0.0; sumDD[i] = 0.0 }
        // These peaks belong to the old axis choice; total is kept since it does not depend on
        // axes.
        trip.brake = 0.0; trip.accel = 0.0; trip.corner = 0.0
        prefs?.edit()?.remove("longAxis")?.remove("longSign")?.remove("r")?.apply()
        save()
    }

    fun save() {
        // Peaks are written only when TestMode.writesAllowed; stored as floats, so precision drops
        // on reload.
        val p = if (TestMode.writesAllowed) prefs else null
        p?.edit()
            ?.putFloat("tripTotal", trip.total.toFloat())?.putFloat("tripBrake", trip.brake.toFloat())
            ?.putFloat("tripAccel", trip.accel.toFloat())?.putFloat("tripCorner", trip.corner.toFloat())
            ?.apply()
    }

    // --- sensor feeds ----------------------------------------------------
    fun onSpeed(mps: Float) {
        val now = SystemClock.elapsedRealtime()
        lastSpeed = mps
        speedHist.addLast(now to mps)
        // Keep roughly 1.5 s of history but never drop the newest entry, so first() always exists
        // below.
        while (speedHist.size > 1 && now - speedHist.first().first > 1500) speedHist.removeFirst()
        val (t0, v0) = speedHist.first()
        // Needs at least 700 ms of span to damp speed jitter. Example: 10 → 12 m/s over 1000 ms
        // gives 2 m/s².
        speedDeriv = if (now - t0 >= 700) ((mps - v0) / ((now - t0) / 1000.0)) else null
    }

    fun onAccel(x: Float, y: Float) {
        lastAccelAt = SystemClock.elapsedRealtime()
        // Adaptive baseline: slowly track the bias while (nearly) stationary so
        // the resting phone reads ~0 g. Only updates when moving very slowly.
        if (lastSpeed < 0.3f) {
            // The first stationary sample seeds the bias directly; after that a 5% moving average
            // follows slow drift.
            if (!biasInit) { biasX = x.toDouble(); biasY = y.toDouble(); biasInit = true }
            else { val k = 0.05; biasX += k * (x - biasX); biasY += k * (y - biasY) }
        }
        // Bias stays frozen while moving, so real acceleration is not absorbed into it.
        val cax = x - biasX; val cay = y - biasY
        // Low-pass so a single vibration spike doesn't read as a huge g.
        val k = 0.4
        // 40% step per sample: a one-off 1 g spike shows as 0.4 g on that sample.
        fx += k * (cax - fx); fy += k * (cay - fy)
        nowG = hypot(fx, fy) / G
        val dv = speedDeriv
        // Learn only while axes are unknown, a derivative exists and speed exceeds 2 m/s;
        // unfiltered values are paired with the derivative.
        if (longAxis < 0 && dv != null && lastSpeed > 2f) {
            accumulate(0, cax.toDouble(), dv)
            accumulate(1, cay.toDouble(), dv)
            tryResolve()
        }
        // Below 1 m/s readings are mostly handling and vibration, not driving.
        if (lastSpeed > 1f) updatePeaks()
    }

    private fun accumulate(i: Int, a: Double, d: Double) {
        sampleCount[i]++; sumA[i] += a; sumD[i] += d; sumAD[i] += a * d; sumAA[i] += a * a; sumDD[i] += d * d
    }

    /**
     * Pearson correlation from the running sums, using n·Σad − Σa·Σd forms so no sample history is
     * stored; returns 0 below 2 samples.
     */
    private fun correlation(i: Int): Double {
        val n = sampleCount[i].toDouble(); if (n < 2) return 0.0
        val cov = sumAD[i] * n - sumA[i] * sumD[i]
        val va = sumAA[i] * n - sumA[i] * sumA[i]
        val vd = sumDD[i] * n - sumD[i] * sumD[i]
        val den = sqrt(va * vd)
        // A zero denominator means one series never varied (e.g. constant speed throughout), so no
        // correlation is reported instead of dividing by zero.
        return if (den > 0) cov / den else 0.0
    }

    private fun tryResolve() {
        // Both axes are always accumulated together, so the axis-0 count stands for both.
        if (sampleCount[0] < MIN_SAMPLES) return
        val r0 = correlation(0); val r1 = correlation(1)
        // Example: r0=0.8, r1=0.4 is accepted (0.4 < 0.48); r0=0.8, r1=0.5 is rejected as
        // cross-talk and learning keeps accumulating.
        val (axis, best, other) = if (kotlin.math.abs(r0) >= kotlin.math.abs(r1))
            Triple(0, r0, r1) else Triple(1, r1, r0)
        // Accept only when one axis clearly dominates (low cross-talk).
        if (kotlin.math.abs(best) >= MIN_R && kotlin.math.abs(other) < kotlin.math.abs(best) * 0.6) {
            longAxis = axis
            longSign = if (best > 0) 1.0 else -1.0
            learnedR = best
            val p = if (TestMode.writesAllowed) prefs else null
            p?.edit()?.putInt("longAxis", axis)?.putFloat("longSign", longSign.toFloat())
                ?.putFloat("r", best.toFloat())?.apply()
            DriveLog.event("G-meter learned car axes: forward = %s%s (r=%.2f, other axis r=%.2f, n=%d)"
                .format(Locale.US, if (longSign > 0) "+" else "-", if (axis == 0) "x" else "y",
                    best, other, sampleCount[0]))
        }
    }

    private fun updatePeaks() {
        // Wall-clock time, because peak times are shown as time of day; freshness uses
        // elapsedRealtime instead.
        val now = System.currentTimeMillis()
        for (p in listOf(trip, session)) {
            if (nowG > p.total) { p.total = nowG; p.totalAt = now }
            // Total g is axis-independent; the other peaks need a learned axis.
            if (longAxis < 0) continue
            val long = longSign * (if (longAxis == 0) fx else fy) / G
            val lat = kotlin.math.abs(if (longAxis == 0) fy else fx) / G
            if (-long > p.brake) { p.brake = -long; p.brakeAt = now }
            if (long > p.accel) { p.accel = long; p.accelAt = now }
            if (lat > p.corner) { p.corner = lat; p.cornerAt = now }
        }
    }

    // --- display strings --------------------------------------------------
    fun nowText(): String = if (fresh)
        "now %.2f g · peak %.2f g".format(Locale.US, nowG, trip.total)
    else "no accelerometer data · peak %.2f g".format(Locale.US, trip.total)

    /**
     * Progress is capped at 99% because reaching the sample count does not guarantee an axis
     * passes the acceptance test. Example: 150 samples shows 50%.
     */
    fun detailText(): String = if (longAxis >= 0)
        "brake %.2f · accel %.2f · corner %.2f g".format(Locale.US, trip.brake, trip.accel, trip.corner)
    else "learning car axes… ${(sampleCount[0] * 100 / MIN_SAMPLES).coerceAtMost(99)}%"

    /** Axis-learning + session-peak detail for the diagnostic report. */
    fun reportLines(): String {
        val sb = StringBuilder()
        val fmt = java.text.SimpleDateFormat("HH:mm:ss", Locale.US)
        if (longAxis >= 0) sb.appendLine("  G axes: forward = %s%s (learned r=%.2f)"
            .format(Locale.US, if (longSign > 0) "+" else "-", if (longAxis == 0) "x" else "y", learnedR))
        else sb.appendLine("  G axes: not learned yet (samples %d, r_x=%.2f, r_y=%.2f)"
            .format(Locale.US, sampleCount[0], correlation(0), correlation(1)))
        sb.appendLine("  Session peak g: total %.2f%s · brake %.2f%s · accel %.2f%s · corner %.2f%s"
            .format(Locale.US,
                session.total, at(fmt, session.totalAt), session.brake, at(fmt, session.brakeAt),
                session.accel, at(fmt, session.accelAt), session.corner, at(fmt, session.cornerAt)))
        return sb.toString()
    }

    /**
     * A zero timestamp means the peak was never set, so no time is printed.
     */
    private fun at(fmt: java.text.SimpleDateFormat, t: Long) = if (t == 0L) "" else " @${fmt.format(java.util.Date(t))}"
}
