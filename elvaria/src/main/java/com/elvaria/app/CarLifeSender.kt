/*
 * Implements the Sender contract for the listed CarLife package variants. Both isInstalled and
 * launch check each package through Launch.installed. launch tries every installed variant in list
 * order with three successively broader launch strategies and stops at the first one that reports
 * success.
 */
package com.elvaria.app

import android.content.Context

/** Sender for 百度 CarLife+. */
object CarLifeSender : Sender {
    override val id = "carlife"
    override val title = "百度 CarLife+"
    override val packages = listOf(
        "com.baidu.carlife",
        "com.baidu.carlife.custom",
        "com.baidu.carlife.xiaomi",
        "com.baidu.carlife.vivo",
        "com.baidu.carlife.oppo",
        "com.baidu.carlife.honor",
    )
    override val brandKeys = emptyList<String>()
    override val hint = "打开百度 CarLife 并进入「车机互联」"

    override fun isInstalled(context: Context) = packages.any { Launch.installed(context, it) }

    override fun launch(
        context: Context,
        size: Pair<Int, Int>?,
        log: (String) -> Unit,
    ): Boolean {
        val installed = packages.filter { Launch.installed(context, it) }
        if (installed.isEmpty()) { log("[SENDER] 百度 CarLife 未安装"); return false }

        // If all three strategies fail for one package, the loop moves on to the next installed
        // variant, and false is returned only after every variant has been tried.
        for (pkg in installed) {
            // 1) Standard launcher launch first.
            if (Launch.app(context, pkg, size, log)) return true
            // 2) Explicit CarlifeActivity component.
            if (Launch.component(context, pkg, "com.baidu.carlife.CarlifeActivity", size, log)) return true
            // 3) Best-effort fallback launch.
            if (Launch.best(context, pkg, size, log)) return true
        }
        return false
    }
}
