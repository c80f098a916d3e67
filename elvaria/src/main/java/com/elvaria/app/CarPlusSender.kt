/*
 * Starts an OPPO-family car-link app by walking its candidate packages in list order and, for each
 * installed one, trying a cascade of Launch calls until one reports success. The order is the
 * CarLife and drive-mode activities together, then Launch.app, then the entry screens (two of them
 * with extras), then Launch.best. The optional size is passed to every attempt.
 */
package com.elvaria.app

import android.content.Context

object CarPlusSender : Sender {
    override val id = "carplus"
    override val title = "OPPO 智慧车载（Car+）"
    override val packages = listOf(
        "com.oplus.ocar",   // 系统自带车联，内部调用 CarLife 内核
        "com.coloros.ocar","com.oppo.ocar",
        "com.oplus.car","com.heytap.carplus","com.oplus.carplus","com.coloros.ocs.carlink",
        "com.oplus.ocs.carlink","com.heytap.opluscarlink","com.oplus.carwith"
    )
    override val brandKeys = listOf("oppo", "oneplus", "realme", "oplus")
    override val hint = "在智慧车载（Car+）里连接，并把自定义分辨率设成仪表尺寸"
    /**
     * Suffixes are appended to the package name, so com.coloros.ocar gives
     * com.coloros.ocar.CarlifeActivity.
     */
    private val bootSuffix = ".CarlifeActivity"
    private val uiSuffix = ".smartdrive.shell.DriveModeActivity"
    private val entrySuffixes = listOf(
        ".smartdrive.bluetoothmanager.CarBluetoothActivity",
        ".carmode.CarModeActivity",
        ".settings.connect.WirelessConnectGuideActivity",
        ".settings.connect.ConnectTypeRouteActivity",
        ".settings.XGuiPreferenceActivity"
    )
    override fun isInstalled(context: Context) = packages.any { Launch.installed(context, it) }

    override fun launch(context: Context, size: Pair<Int, Int>?, log: (String) -> Unit): Boolean {
        // List order sets priority, so com.oplus.ocar is tried before the older package names.
        for (p in packages) {
            if (!Launch.installed(context, p)) continue
            val boot = p + bootSuffix
            // Both activities are always started; either one succeeding is enough
            if (Launch.component(context, p, boot, size, log)
                or Launch.component(context, p, p + uiSuffix, size, log)) return true
            // Reached only when neither activity above reported success.
            if (Launch.app(context, p, size, log)) return true
            for (suffix in entrySuffixes) {
                // Only the two connect screens receive extras, and every other suffix starts
                // without any.
                val extras = when (suffix) {
                    ".settings.connect.WirelessConnectGuideActivity" -> mapOf("type" to 3, "connect_type" to 1)
                    ".settings.connect.ConnectTypeRouteActivity" -> mapOf("protocol_type" to 3, "connect_type" to 1)
                    else -> emptyMap()
                }
                val ok = if (extras.isEmpty()) Launch.component(context, p, p + suffix, size, log)
                                       else Launch.componentExtras(context, p, p + suffix, extras, size, log)
                if (ok) return true
            }
            // This is the last attempt for this package, and if it fails the loop moves on to the
            // next installed package.
            if (Launch.best(context, p, size, log)) return true
        }
        // Reached when no listed package is installed or every attempt on each installed one
        // failed.
        log("[SENDER] 没有可启动的智慧车载（Car+）"); return false
    }
}
