package com.elvaria.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Honor CarLife / CarLink: `com.hihonor.auto` family, plus the Honor-skinned
 * Baidu CarLife ( `com.baidu.carlife.honor` ).
 */
object HonorSender : Sender {
    override val id = "honor"

    override val title = "荣耀车联"

    override val packages =
        listOf("com.hihonor.auto", "com.baidu.carlife.honor", "com.hihonor.carlink", "com.hihonor.carplus", "com.honor.carlink")

    override val brandKeys = listOf("honor", "hihonor")

    override val hint = "在荣耀车联里点「开始连接」，等出桌面再返回"

    /**
     * True if any of the five listed packages is present. launch only targets com.hihonor.auto and
     * com.baidu.carlife.honor by name.
     */
    override fun isInstalled(context: Context) = packages.any { Launch.installed(context, it) }

    override fun launch(context: Context, size: Pair<Int, Int>?, log: (String) -> Unit): Boolean {
        // Order is the WLAN guide, then the manager view action, then SupportCarList, then the
        // Baidu Honor variant, then plain launches.
        if (Launch.installed(context, "com.hihonor.auto")) {
            // The WLAN connect guide page is tried first.
            if (Launch.component(context, "com.hihonor.auto", "com.hihonor.auto.carlifeplus.connect.wlan.WlanGuideActivity", size, log)) return true

            // Then the manager page via its view action.
            val intent = Intent("com.hihonor.auto.action.CAR_LIFE_MANAGER_VIEW")
                .setComponent(ComponentName("com.hihonor.auto", "com.hihonor.auto.settings.ManagerActivity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // Size extras are added only when a size is given.
            if (size != null) Launch.putSize(intent, size.first, size.second)
            // runCatching turns a refused or unresolved start into false, so the next page is
            // tried instead of crashing.
            val ok = runCatching { context.startActivity(intent) }.isSuccess
            if (ok) {
                log("[SENDER] 已打开荣耀车联连接页")
                return true
            }
            log("[SENDER] 荣耀车联连接页被拒，改试 SupportCarList")

            if (Launch.component(context, "com.hihonor.auto", "com.hihonor.auto.SupportCarListActivity", size, log)) return true
        }

        // Honor-skinned Baidu CarLife: its main activity only shows the welcome page.
        if (Launch.installed(context, "com.baidu.carlife.honor")) {
            if (Launch.component(context, "com.baidu.carlife.honor", "com.baidu.carlife.CarlifeActivity", size, log)) {
                // Still reports success, since the app did open, but logs that no picture will
                // appear this way.
                log("[SENDER] 注意：CarLife+ 荣耀版直接启动只有欢迎页，出画面要从荣耀车联进")
                return true
            }
        }
        // Final fallback: a plain launch of either package.
        return Launch.best(context, "com.hihonor.auto", size, log)
            || Launch.best(context, "com.baidu.carlife.honor", size, log)
    }
}
