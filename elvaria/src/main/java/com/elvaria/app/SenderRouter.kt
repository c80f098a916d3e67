/*
 * Picks which in-car projection sender app to start and starts it. ordered ranks the fixed ALL
 * list by device brand and launchability, and installed keeps the ones present, reusing that
 * result for 2 seconds. primary prefers a manually stored choice and otherwise falls back to
 * detection. launch starts the chosen sender and suppresses repeat launches for 5 seconds unless
 * forced. select writes the preference and clears the cache, so the next lookup scans again.
 */
package com.elvaria.app

import android.content.Context
import android.os.Build
import android.os.SystemClock

object SenderRouter {
    private const val PREFS = "carlife_source"
    private const val KEY = "package"
    /**
     * Elapsed-realtime of the last successful launch. A value of 0 means no launch yet, which
     * turns the 5-second suppression off.
     */
    private var lastLaunchAt = 0L
    @Volatile
    private var cachedInstalled: List<Sender>? = null
    @Volatile
    private var cachedAt = 0L

    // 固定偏好顺序：CarWith → 荣耀车联 → vivo 智能车载 → OPPO Car+ → 百度 CarLife+。
    val ALL: List<Sender> = listOf(CarWithSender, HonorSender, VivoSender, CarPlusSender, CarLifeSender)

    /** 按当前手机品牌排序：匹配品牌且可唤起的排最前，其次可唤起的，百度 CarLife+ 靠后；扫描范围不变。 */
    fun ordered(context: Context): List<Sender> {
        // Brand and manufacturer are joined and lowercased, so a brandKey can match either field
        // as a substring.
        val brand = (Build.BRAND + " " + Build.MANUFACTURER).lowercase()
        // Only the first matching sender in ALL order counts as preferred. If no key matches, this
        // is null and the first sort criterion is false for every sender.
        val preferred = ALL.firstOrNull { s -> s.brandKeys.any { brand.contains(it) } }
        // sortedWith is stable, so ties keep ALL order. For example, if nothing can launch,
        // CarLifeSender moves to the end and the rest stay in ALL order.
        return ALL.sortedWith(
            compareByDescending<Sender> { it == preferred && it.canLaunch(context) }
                .thenByDescending { it.canLaunch(context) }
                .thenByDescending { it.id != CarLifeSender.id }
        )
    }

    /** 探测为“已安装”的发送端，按品牌排序；2 秒短缓存避免高频轮询反复扫包。 */
    fun installed(context: Context): List<Sender> {
        val now = SystemClock.elapsedRealtime()
        // The cache is reused only within 2000 ms of the last scan. A null cache, as left by
        // invalidate, always forces a rescan.
        cachedInstalled?.let { if (now - cachedAt < 2_000L) return it }
        val fresh = ordered(context).filter { it.isInstalled(context) }
        cachedInstalled = fresh
        cachedAt = now
        return fresh
    }

    /** 清空缓存，强制重新探测。 */
    fun invalidate() {
        cachedInstalled = null
    }

    /** 自动检测：首选可唤起的；若都不可唤起但已安装，则退到首个已安装的。 */
    fun detect(context: Context): Sender? =
        installed(context).firstOrNull { it.canLaunch(context) } ?: installed(context).firstOrNull()

    fun selected(context: Context): Sender? {
        // The stored value may be a sender id or one of its package names. A missing key means
        // there is no manual choice.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        // If the stored choice is no longer installed, this returns null, so primary falls back to
        // detect.
        return installed(context).firstOrNull { it.id == stored || stored in it.packages }
    }

    fun select(context: Context, sender: Sender?) {
        // A null sender stores null, which removes the key and clears the manual choice.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, sender?.id).apply()
        invalidate()
    }

    fun primary(context: Context): Sender? = selected(context) ?: detect(context)

    fun describe(context: Context): String {
        val sel = selected(context)
        if (sel != null) return "手动 · ${sel.title}"
        val det = detect(context)
        return if (det != null) "自动 · ${det.title}" else "未检测到车联 App"
    }

    /**
     * size：传给发送端的尺寸（宽, 高），可为空。force=true 跳过 5 秒内重复拉起的抑制。
     */
    fun launch(context: Context, size: Pair<Int, Int>? = null, force: Boolean = false, log: (String) -> Unit): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: a launch at 10000 ms and a call at 13000 ms gives 3000 < 5000, so the call is
        // skipped but still reported as success.
        if (!force && lastLaunchAt != 0L && now - lastLaunchAt < 5_000L) {
            log("[SENDER] 发送端刚已拉起，跳过重复启动")
            return true
        }
        val sender = primary(context) ?: detect(context)
        if (sender == null) {
            log("[SENDER] 未安装车联 App：请安装小米 CarWith、荣耀车联、vivo 智能车载、OPPO Car+ 或百度 CarLife+")
            return false
        }
        log("[SENDER] 使用 ${sender.title}（${sender.id}）")
        val launched = sender.launch(context, size, log)
        // The timestamp is set only on success, so a failed attempt can be retried immediately.
        if (launched) lastLaunchAt = SystemClock.elapsedRealtime()
        return launched
    }

    /** 直接拉起首选发送端，不带尺寸。 */
    fun launchSelected(context: Context, log: (String) -> Unit): Boolean {
        // This skips the 5-second suppression and leaves lastLaunchAt unchanged.
        val sender = primary(context) ?: return false
        return sender.launch(context, null, log)
    }
}
