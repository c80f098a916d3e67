/*
 * Holds a fixed table of known car-link packages, each tagged with a scheme kind, a usable flag
 * and a note, and checks which of them are installed through the package manager. detected keeps
 * table order and drops absent packages, usable narrows that list by the flag, and report turns
 * the detected list into one line per entry followed by a fixed explanation. Each call queries the
 * package manager again and nothing is cached, so results follow what is installed at call time.
 */
package com.elvaria.app

import android.content.Context

/**
 * 车联生态：把机身上已知的车联 App 枚举出来，
 * 统一说明"哪些可用、原因、后续怎么接"。**本应用对接的是 CarLife 的 HU 侧协议**——
 * 能否使用某车联 App，看它内部有没有 CarLife 内核；
 * 不带 CarLife 内核的（HiCar、纯 ICCOA）无法使用。
 */
object CarLinkEcosystem {

    /** 可用性：true=可用；false=不可用 */
    data class Entry(val packageName: String, val title: String, val kind: Kind, val usable: Boolean, val note: String)

    /**
     * 一个车联 App 所属的互联方案类型。真正可用与否只看它有没有
     * **CarLife 内核**（有 → 可用；无 → 不可用）。
     */
    enum class Kind(val title: String) {
        /**
         * Kind only labels report lines, because usability comes from each entry's own usable
         * flag: the table marks the ICCOA entry com.miui.carlink usable and the CARLIFE entry
         * com.baidu.carlife.oppo unusable.
         */
        CARLIFE("CarLife（百度）"),
        ICCOA("ICCOA CarLink"),
        HICAR("HiCar（华为）"),       // 华为私有协议
        OTHER("其它")
    }

    /** 已知车联包名及其可用性。 */
    private val KNOWN = listOf(
        Entry("com.oplus.ocar", "OPPO 智慧车载（Car+，系统自带）", Kind.CARLIFE, true,
            "可用。系统自带车联，内部调用 CarLife 内核；分辨率在「智慧车载（Car+）→ 自定义分辨率」里设成车机尺寸"),
        Entry("com.coloros.ocar", "OPPO 智慧车载（Car+，ColorOS）", Kind.CARLIFE, true,
            "可用。与 com.oplus.ocar 同源，入口相同"),
        Entry("com.oppo.ocar", "OPPO 智慧车载（Car+，旧包名）", Kind.CARLIFE, true,
            "可用。旧版 ColorOS 的 Car+ 包名"),
        Entry("com.oplus.car", "OPPO 智慧车载（旧包名）", Kind.CARLIFE, true,
            "可用。旧版 ColorOS 的车联包名"),
        Entry("com.baidu.carlife", "百度 CarLife+（独立 App）", Kind.CARLIFE, true,
            "可用。打开后进「车机互联」，让它开始监听 7 个端口"),
        Entry("com.baidu.carlife.custom", "百度 CarLife+（定制版）", Kind.CARLIFE, true,
            "可用。定制版包名，入口与独立版一致"),
        Entry("com.baidu.carlife.oppo", "智慧车载（Car+）内置 CarLife 模块", Kind.CARLIFE, false,
            "不能单独启动：它由 Car+ 通过 AIDL 调用，画布也由 Car+ 决定；请直接启动智慧车载（Car+）"),
        Entry("com.miui.carlink", "小米 CarWith", Kind.ICCOA, true,
            "可用。CarWith 内置 CarLife 内核：打开后进「CarLife → 无线连接」，用「CarLife 端口」确认 7/7"),
        Entry("com.hihonor.auto", "荣耀车联", Kind.ICCOA, true,
            "待实机验证：荣耀车联是否内置 CarLife 内核取决于机型和版本。点「开始连接」后，用「诊断车联」看是否 7/7"),
        Entry("com.baidu.carlife.honor", "CarLife+ 荣耀版", Kind.CARLIFE, true,
            "待实机验证。CarLife+ 荣耀版单独启动只有欢迎页，出画面必须从「荣耀车联」进入"),
        Entry("com.vivo.car.networking", "vivo 智能车载（Jovi InCar）", Kind.ICCOA, true,
            "待实机验证：开启无线连接后用「诊断车联」看是否 7/7"),
        Entry("com.vivo.carlauncher", "vivo 车载 launcher", Kind.ICCOA, true,
            "待实机验证。与 com.vivo.car.networking 配套"),
        Entry("com.huawei.hicar", "华为 HiCar", Kind.HICAR, false,
            "华为私有协议 + 需华为认证 SDK，无法实现"),
        Entry("com.huawei.auto", "华为 HiCar（旧包名）", Kind.HICAR, false,
            "华为私有协议 + 需华为认证 SDK，无法实现")
    )

    /** 机身上实际装了的车联（[KNOWN] 的子集，保持 [KNOWN] 顺序）。 */
    fun detected(context: Context): List<Entry> = KNOWN.filter { present(context, it.packageName) }

    /** 已装且可用的车联（[detected] 过滤 usable）。 */
    fun usable(context: Context): List<Entry> = detected(context).filter { it.usable }

    /** 全量诊断文本（含不可用项与原因）。 */
    fun report(context: Context): String {
        // Runs its own detection pass instead of using usable, so installed but unusable apps are
        // still listed with their reasons.
        val found = detected(context)
        val sb = StringBuilder()
        // With nothing detected, a single hint line replaces the entry lines, and the closing
        // explanation is appended either way.
        if (found.isEmpty()) {
            sb.append("车联生态：未检测到已知车联 App（本机需要 OPPO/一加/realme 智慧车载（Car+）、小米 CarWith、荣耀车联、vivo/iQOO 智能车载（Jovi InCar）或百度 CarLife+）").append('\n')
        } else {
            for (e in found) {
                // The mark follows the usable flag alone, so com.hihonor.auto prints as usable
                // even though its note says it still needs verification on a real device.
                val flag = if (e.usable) " ✅ 可用" else " ❌ 不可用"
                sb.append("车联生态：${e.title}（${e.kind.title}，${e.packageName}）${flag} —— ${e.note}").append('\n')
            }
        }
        sb.append("说明：本应用对接的是 CarLife 的 HU 侧协议。判断某车联 App 能否用，看它内部有没有 CarLife 内核：目前只有 OPPO/一加/realme 智慧车载（Car+）在实机验证过；小米 CarWith / 荣耀车联 / vivo 智能车载需用「诊断车联」确认是否 7/7。HiCar 与纯 ICCOA 不带 CarLife 内核，无法使用。")
        return sb.toString().trim()
    }

    /**
     * getPackageInfo throws when the package is not installed, and runCatching turns that or any
     * other exception into false, so a lookup error reads as absent.
     */
    private fun present(context: Context, pkg: String): Boolean =
        runCatching { context.packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)
}
