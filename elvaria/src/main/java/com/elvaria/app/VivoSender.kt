/*
 * Describes the vivo/iQOO car-connection app by its package names and brand keys, and launches it
 * through a fixed chain of fallbacks. Each Launch helper reports success as true, and the first
 * success stops the chain.
 */
package com.elvaria.app

import android.content.Context

object VivoSender : Sender {
    override val id = "vivo"
    override val title = "vivo 智能车载"
    override val packages = listOf("com.vivo.car.networking", "com.vivo.carlauncher", "com.vivo.carlink")
    override val brandKeys = listOf("vivo", "iqoo")
    override val hint = "在 vivo 智能车载里开启无线连接"

    /**
     * The app counts as installed if any one of the three packages is present.
     */
    override fun isInstalled(context: Context): Boolean = packages.any { Launch.installed(context, it) }

    override fun launch(context: Context, size: Pair<Int, Int>?, log: (String) -> Unit): Boolean {
        // When carlauncher is present, four entries are tried in order: the deep-link URI, then
        // the CARLIFE_WLAN action, then the WLAN connect activity, then the launcher's main
        // activity.
        if (Launch.installed(context, "com.vivo.carlauncher")) {
            if (Launch.uri(context, "com.vivo.carlauncher", "carlauncher://com.vivo.carlauncher.settings/joviincar?from=8&usejoviincar=true", size, log)) return true
            if (Launch.action(context, "com.vivo.carlauncher", "vivo.carlauncher.intent.action.CARLIFE_WLAN", size, log)) return true
            if (Launch.component(context, "com.vivo.carlauncher", "com.vivo.connectguide.activity.connect.CarLifeWlanConnectActivity", size, log)) return true
            if (Launch.component(context, "com.vivo.carlauncher", "com.vivo.carlauncher.activity.CarLauncherActivity", size, log)) return true
        }
        if (Launch.installed(context, "com.vivo.car.networking") &&
            Launch.component(context, "com.vivo.car.networking", "com.vivo.car.networking.ui.MainActivity", size, log)) return true
        // The first installed package in list order is passed to Launch.best. If none is
        // installed, the method logs and returns false without trying CarLife.
        val vendor = packages.firstOrNull { Launch.installed(context, it) } ?: run {
            log("[SENDER] vivo 智能车载未安装")
            return false
        }
        if (Launch.best(context, vendor, size, log)) return true
        // Baidu CarLife is tried as the last resort, and only when some vivo package is installed.
        if (CarLifeSender.launch(context, size, log)) {
            log("[SENDER] 已退回百度 CarLife 组件")
            return true
        }
        return false
    }
}
