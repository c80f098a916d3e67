/*
 * Picks the connection guide shown for the selected sender: a title, three steps and a note, all
 * as user-facing Chinese text. Sender ids are compared in order, and the first match wins.
 */
package com.elvaria.app

object VendorGuides {
    /**
     * Each branch uses a null-safe id comparison, so a null sender matches none of them and gets
     * the generic guide.
     */
    fun forSender(sender: Sender?): VendorGuide = when {
        sender?.id == CarWithSender.id -> VendorGuide("小米 CarWith 怎么连", listOf("确认手机已连车机蓝牙（部分车型需要）", "打开 CarWith，点「CarLife 连接」", "看到 CarWith 桌面后返回 ElvaRia，会自动探测端口"), "不要先打开百度 CarLife 主界面，否则会停在欢迎页；建议在 CarWith 里关闭「竖屏显示」。CarWith 1.0.18 等旧版本没有投屏入口，请直接用百度 CarLife+。投上后手机/耳机没声音：先把 CarWith 的声音输出改成手机/蓝牙，并在系统媒体输出中确认当前设备。", true)
        sender?.id == HonorSender.id -> VendorGuide("荣耀车联怎么连", listOf("打开「荣耀车联」", "选「无线 WLAN 连接」→ 点「开始连接」", "看到车联桌面后返回 ElvaRia"), "不要直接打开「CarLife+ 荣耀版」，它只有欢迎页；必须从荣耀车联进入。", true)
        sender?.id == VivoSender.id -> VendorGuide("vivo / iQOO 智能车载（Jovi InCar）怎么连", listOf("先连车机蓝牙", "打开 Jovi InCar，选「百度 CarLife+ Wi-Fi Direct」", "点「开始连接」，看到车联桌面后返回 ElvaRia"), "如果一直停在等待状态，重新打开这个连接页再试。", true)
        sender?.id == CarPlusSender.id -> VendorGuide("OPPO / 一加 / realme 智慧车载（Car+）怎么连", listOf("打开「智慧车载」（Car+ 车联）", "连接车辆 → 选「无线连接」", "在智慧车载（Car+）的自定义分辨率里填「探测车机尺寸」读到的值"), "如果提示重复会话，先在智慧车载（Car+）里「断开」再点一次连接。投上后手机/耳机没声音：在智慧车载（Car+）设置里关掉「互联通道传输音频」，让声音走手机或蓝牙；需要车机出声时再打开。", true)
        // The CarLife guide and the generic one omit the fourth argument, so they take
        // VendorGuide's default for it. The four vendor-app guides above pass true.
        sender?.id == CarLifeSender.id -> VendorGuide("百度 CarLife / CarLife+ 怎么连", listOf("打开百度 CarLife / CarLife+", "进入「车机互联」或「无线连接」", "保持在该页面，ElvaRia 会自动探测 7 个端口"), "如果一直没画面，回到 ElvaRia 点「重新连接 CarLife」。")
        else -> VendorGuide("怎么连接", listOf("在手机上打开车联 App（OPPO/一加/realme 智慧车载（Car+）、小米 CarWith、vivo/iQOO 智能车载（Jovi InCar）、荣耀车联、百度 CarLife+）", "进入「无线连接」或「车机互联」", "保持在该页面，ElvaRia 会自动探测 7 个端口"), "不知道分辨率填多少时，先在设置 → 画面点「探测车机尺寸」。手机/耳机没声音：在车联 App 设置里关掉「互联通道传输音频」，把声音输出改成手机/蓝牙。")
    }
}
