/*
 * Picks a launch route into the CarWith app on phones where it is installed. canLaunch checks only
 * the first installed package, while launch tries every installed package in list order. For each
 * package, launch tries each component in entries, then the settings action, then Launch.best. It
 * stops at the first call that returns true, and only then falls back to CarLifeSender.
 */
package com.elvaria.app

import android.content.Context

/**
 * 小米 CarWith — 小米/红米/POCO 手机，入口在「CarLife → 无线连接」。
 * 候选都点不开时回落到百度 CarLife 路径。
 */
object CarWithSender : Sender {
    override val id = "carwith"
    override val title = "小米 CarWith"
    override val packages = listOf(
        "com.miui.carlink",
        "com.miui.carwith",
        "com.xiaomi.carwith",
    )
    override val brandKeys = listOf("xiaomi", "redmi", "poco")
    override val hint = "在小米 CarWith 里进入「CarLife → 无线连接」"

    /**
     * Order matters because launch stops at the first component that opens.
     */
    private val entries = listOf(
        "com.carwith.launcher.settings.phone.UCarConnectInfoActivity",
        "com.carwith.launcher.settings.phone.UCarScreenSettingsActivity",
        "com.carwith.launcher.settings.phone.UCarSettingsActivity",
        "com.carwith.launcher.settings.phone.UCarMainActivity",
        "com.carwith.launcher.settings.phone.UCarConnectActivity",
        "com.carwith.launcher.settings.phone.UCarHomeActivity",
        "com.miui.carlink.castfwk.usb.CarlifeAdbActivity",
        "com.carwith.launcher.settings.phone.carlife.CarLifeWirelessConnectActivity",
        "com.carwith.launcher.settings.phone.carlife.CarLifeWlanConnectActivity",
        "com.carwith.launcher.settings.phone.carlife.CarLifeConnectActivity",
    )
    private val homeAction = "miui.intent.action.UCAR_APP_SETTINGS"

    override fun isInstalled(context: Context) =
        packages.any { Launch.installed(context, it) }

    override fun canLaunch(context: Context): Boolean {
        if (!isInstalled(context)) return false
        val pkg = packages.firstOrNull { Launch.installed(context, it) } ?: return false
        // The match ignores case, so four names pass: CarlifeAdbActivity and the three classes
        // under the carlife subpackage.
        val carlifeEntries = entries.filter { it.contains("carlife", true) }
        return Launch.hasAnyActivity(context, pkg, carlifeEntries) ||
            Launch.launcherIntent(context, pkg) != null ||
            Launch.launcherActivities(context, pkg).isNotEmpty()
    }

    override fun launch(context: Context, size: Pair<Int, Int>?, log: (String) -> Unit): Boolean {
        val installed = packages.filter { Launch.installed(context, it) }
        // The log names only the first package, even though all three were checked.
        if (installed.isEmpty()) { log("[SENDER] 小米 CarWith（${packages.first()}）未安装"); return false }
        for (pkg in installed) {
            for (entry in entries) {
                if (Launch.component(context, pkg, entry, size, log)) return true
            }
            // Reached only after all ten components failed for this package.
            if (Launch.action(context, pkg, homeAction, size, log)) return true
            if (Launch.best(context, pkg, size, log)) return true
        }
        // 兜底：尝试百度 CarLife 组件
        if (CarLifeSender.launch(context, size, log)) {
            log("[SENDER] 已退回百度 CarLife 组件")
            return true
        }
        // Returned only after every installed package and the CarLife fallback have failed.
        return false
    }
}
