package com.elvaria.app.carlife

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * Opens the OEM car-connect app for a given mode.
 *
 * Each mode id maps to a [Vendor] with the OEM package, its connect activities
 * and its settings pages, tried in order before the plain launcher intent. A
 * component that is unexported, disabled, or behind a permission we do not hold
 * is skipped silently so the next candidate in the list gets tried instead.
 */
object CarPlusLauncher {

    const val PKG_CAR_PLUS = "com.oplus.ocar"
    const val ACTIVITY_CARLIFE = "com.oplus.ocar.CarlifeActivity"
    const val PKG_CARLIFE_OPPO = "com.baidu.carlife.oppo"

    /** Mode ids: 0 = Car+, 2 = CarWith, 3 = Jovi InCar, 4 = Honor; 1 has no vendor entry. */
    private const val M_PLUS = 0
    private const val M_PEER = 1
    private const val M_XIAOMI = 2
    private const val M_VIVO = 3
    private const val M_HONOR = 4

    data class Comp(
        val pkg: String,
        val cls: String,
        val extras: Array<Pair<String, Int>> = emptyArray(),
        val action: String? = null
    )

    data class Vendor(
        val name: String,
        val pkg: String,
        val launch: List<Comp>,
        val settings: List<Comp>,
        val alsoPkgs: List<String> = emptyList()
    ) {
        /**
         * Callers may pass a non-Activity context such as the application context, and starting an
         * activity from one needs FLAG_ACTIVITY_NEW_TASK. The action is set only when given, so
         * entries without one rely on the explicit component alone.
         */
        fun asIntent(c: Comp): Intent = Intent().apply {
            component = ComponentName(c.pkg, c.cls)
            if (c.action != null) this.action = c.action
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            for ((k, v) in c.extras) putExtra(k, v)
        }

        /** null if the package has no launcher intent */
        fun launchIntent(ctx: Context): Intent? =
            ctx.packageManager.getLaunchIntentForPackage(pkg)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private val VENDORS: Map<Int, Vendor> = mapOf(
        M_PLUS to Vendor(
            name = "Car+ 车联",
            pkg = PKG_CAR_PLUS,
            launch = listOf(Comp(PKG_CAR_PLUS, ACTIVITY_CARLIFE)),
            settings = listOf(
                Comp(
                    PKG_CAR_PLUS, "com.oplus.ocar.settings.connect.ConnectTypeRouteActivity",
                    extras = arrayOf("protocol_type" to 3, "connect_type" to 1)
                ),
                Comp(
                    PKG_CAR_PLUS, "com.oplus.ocar.settings.connect.WirelessConnectGuideActivity",
                    extras = arrayOf("type" to 3, "connect_type" to 1)
                )
            ),
            alsoPkgs = listOf(PKG_CARLIFE_OPPO)
        ),
        M_XIAOMI to Vendor(
            name = "CarWith",
            pkg = "com.miui.carlink",
            launch = listOf(
                Comp("com.miui.carlink", "com.miui.carlink.castfwk.usb.CarlifeAdbActivity")
            ),
            settings = listOf(
                Comp("com.carwith.launcher", "com.carwith.launcher.settings.phone.UCarScreenSettingsActivity")
            ),
            alsoPkgs = listOf("com.carwith.launcher")
        ),
        M_VIVO to Vendor(
            name = "Jovi InCar",
            pkg = "com.vivo.carlauncher",
            launch = listOf(
                Comp(
                    "com.vivo.carlauncher", "com.vivo.connectguide.activity.connect.CarLifeWlanConnectActivity",
                    action = "vivo.carlauncher.intent.action.CARLIFE_WLAN"
                )
            ),
            settings = listOf(
                Comp("com.vivo.carlauncher", "com.vivo.carlauncher.setting.phone.JoviInCarSettingActivity")
            ),
            alsoPkgs = listOf("com.vivo.car.networking")
        ),
        M_HONOR to Vendor(
            name = "荣耀车联",
            pkg = "com.hihonor.auto",
            launch = listOf(
                Comp("com.hihonor.auto", "com.hihonor.auto.settings.ManagerActivity"),
                Comp("com.hihonor.auto", "com.hihonor.auto.SupportCarListActivity")
            ),
            settings = listOf(
                Comp("com.hihonor.auto", "com.hihonor.auto.settings.ManagerActivity")
            ),
            alsoPkgs = listOf("com.baidu.carlife.honor")
        ),
    )

    /**
     * Holds the application context rather than the caller's, so storing it does not keep an
     * Activity alive. It stays null until attach runs, and killBackground returns false until
     * then.
     */
    @Volatile private var appCtx: Context? = null

    @JvmStatic
    fun attach(ctx: Context) {
        appCtx = ctx.applicationContext
    }

    @JvmStatic
    fun vendor(mode: Int): Vendor? = VENDORS[mode]

    /** Human-readable vendor name for the phone UI. */
    @JvmStatic
    fun vendorName(mode: Int): String = VENDORS[mode]?.name ?: "厂商互联 App"

    /** True when that mode's application is installed (any listed variant). */
    @JvmStatic
    fun hasVendor(ctx: Context, mode: Int): Boolean {
        val v = VENDORS[mode] ?: return false
        // Any one of the main package or an alsoPkgs entry counts, so this can be true while the
        // launch components in pkg are absent.
        return (listOf(v.pkg) + v.alsoPkgs).any { installed(ctx, it) }
    }

    /**
     * Any exception, not just a missing package, is reported as not installed.
     */
    private fun installed(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getApplicationInfo(pkg, 0)
        true
    } catch (_: Throwable) { false }

    /** True when [intent] resolves to a component we can actually start. */
    private fun canStart(ctx: Context, intent: Intent): Boolean = try {
        // A null permission means none is required. A null applicationInfo is treated as enabled,
        // which is why the checks compare against false.
        val a = intent.resolveActivityInfo(ctx.packageManager, 0)
        // a disabled/unexported component or one behind a runtime permission is
        // technically "resolvable" but fails at runtime with SecurityException
        a != null && a.enabled && a.exported &&
            a.applicationInfo?.enabled != false &&
            a.permission?.let { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } != false
    } catch (_: Throwable) { false }

    /**
     * Opens the vendor's connect page, falling back to its launcher intent.
     * Returns true if one was started.
     */
    @JvmStatic
    fun launchVendor(ctx: Context, mode: Int): Boolean {
        val v = VENDORS[mode] ?: return false
        // Explicit connect activities come first, in list order. The generic launcher intent is
        // only a last resort because it may open a different page.
        val candidates = buildList {
            for (c in v.launch) add(v.asIntent(c))
            v.launchIntent(ctx)?.let { add(it) }
        }
        for (intent in candidates) {
            if (!canStart(ctx, intent)) continue
            // Only unstartable candidates are skipped. Once startActivity is attempted, its result
            // ends the loop, and an exception returns false without trying later entries.
            return try {
                ctx.startActivity(intent)
                AppLog.i("Link", "Launched ${v.name} (${intent.component})")
                true
            } catch (t: Throwable) {
                AppLog.w("Link", "Failed to launch ${v.name}: ${t.javaClass.simpleName}")
                false
            }
        }
        // Logging the install state separates "not installed" from "installed but nothing
        // startable".
        AppLog.w("Link", "No startable ${v.name} component (installed=${hasVendor(ctx, mode)})")
        return false
    }

    /**
     * Opens the vendor's settings page, falling back to its launcher intent and
     * then to the system Settings.
     */
    @JvmStatic
    fun openVendorSettings(ctx: Context, mode: Int): Boolean {
        // An unknown mode still gets the system Settings fallback, so this can return true for a
        // mode with no vendor.
        val v = VENDORS[mode]
        val candidates = buildList {
            if (v != null) {
                for (c in v.settings) add(v.asIntent(c))
                v.launchIntent(ctx)?.let { add(it) }
            }
            add(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        for (intent in candidates) {
            if (!canStart(ctx, intent)) continue
            // Unlike launchVendor, a throwing candidate falls through to the next one.
            try {
                ctx.startActivity(intent)
                // vendorName is used here because v may be null.
                AppLog.i("Link", "Opened settings for ${vendorName(mode)} (${intent.component})")
                return true
            } catch (t: Throwable) {
                AppLog.w("Link", "Failed to open settings: ${t.javaClass.simpleName}")
            }
        }
        return false
    }

    /**
     * Kills the com.oplus.ocar background process so a fresh one is started the
     * next time the app is opened. Failures are logged and reported as false.
     * Best effort: returns whether the call went through.
     */
    @JvmStatic
    fun killBackground(reason: String): Boolean {
        // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and leaves
        // foreground processes alive. True only means the call returned without throwing.
        val ctx = appCtx ?: return false
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false
            am.killBackgroundProcesses(PKG_CAR_PLUS)
            AppLog.w(
                "Car+",
                "Killed the Car+ background process ($reason): it kept the previous session open " +
                    "and would not listen again until restarted"
            )
            true
        } catch (t: Throwable) {
            AppLog.w("Car+", "Could not kill Car+ ($reason): ${t.javaClass.simpleName} / ${t.message}")
            false
        }
    }

    @JvmStatic
    fun hasCarPlus(ctx: Context): Boolean = try {
        // This checks for the specific CarLife activity, not just the package, because launch
        // targets that component directly.
        ctx.packageManager.getActivityInfo(
            ComponentName(PKG_CAR_PLUS, ACTIVITY_CARLIFE), 0
        )
        true
    } catch (_: Throwable) {
        false
    }

    @JvmStatic
    fun launch(ctx: Context): Boolean {
        // Checked first so a missing component gets a specific log line instead of a generic start
        // failure.
        if (!hasCarPlus(ctx)) {
            AppLog.w("Car+", "Cannot find $PKG_CAR_PLUS/$ACTIVITY_CARLIFE (this path requires ColorOS with Car+)")
            return false
        }
        return try {
            val intent = Intent().apply {
                component = ComponentName(PKG_CAR_PLUS, ACTIVITY_CARLIFE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            AppLog.i("Car+", "Launched $ACTIVITY_CARLIFE (${describe(ctx)})")
            true
        } catch (t: Throwable) {
            AppLog.e("Car+", "Failed to launch Car+", t)
            false
        }
    }

    /** Versions of Car+ and its CarLife component, for the log. */
    @JvmStatic
    fun describe(ctx: Context): String {
        return "Car+ ${version(ctx, PKG_CAR_PLUS)} / 车联组件 ${version(ctx, PKG_CARLIFE_OPPO)}"
    }

    @JvmStatic
    fun version(ctx: Context, pkg: String): String = try {
        val pi = ctx.packageManager.getPackageInfo(pkg, 0)
        // versionCode is deprecated from API 28, so longVersionCode is used there. The result
        // looks like "5.1.0(501)", and a null versionName prints as "null".
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                   else pi.versionCode.toLong()
        "${pi.versionName}($code)"
    } catch (_: PackageManager.NameNotFoundException) {
        "未安装"
    } catch (_: Throwable) {
        "查询失败"
    }

    @JvmStatic
    fun carlifeActivityName(ctx: Context): String? = try {
        ctx.packageManager.getActivityInfo(
            ComponentName(PKG_CAR_PLUS, ACTIVITY_CARLIFE), 0
        ).name
    } catch (_: Throwable) {
        // Null covers both a missing component and any lookup error.
        null
    }
}
