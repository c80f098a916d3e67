/*
 * Holds an immutable snapshot of a projection session: status text, readiness flags, stream and
 * dashboard sizes, frame rate, scaling and logs. Changes are made by copying the whole value, and
 * the defaults describe an idle session that is not connected.
 */
package com.elvaria.app

/**
 * The stream size defaults to ProjectionService constants, while the dashboard defaults to 768x432
 * at 20 fps with FIT scaling.
 */
data class ProjectionState(
    val source: String = "CarLife 未连接",
    val connection: String = "仪表未连接",
    val output: String = "投屏未开始",
    val wifiReady: Boolean = false,
    val instrumentReady: Boolean = false,
    val sessionId: Long = 0,
    val sourceLinked: Boolean = false,
    val connecting: Boolean = false,
    val carLifeRunning: Boolean = false,
    val sourceReady: Boolean = false,
    val width: Int = ProjectionService.CARLIFE_DEFAULT_WIDTH,
    val height: Int = ProjectionService.CARLIFE_DEFAULT_HEIGHT,
    val dashWidth: Int = 768,
    val dashHeight: Int = 432,
    val outputRunning: Boolean = false,
    val fps: Int = 20,
    val learned: String = "",
    val scale: StreamProfile.Scale = StreamProfile.Scale.FIT,
    val dashboardIp: String = "",
    val probedSize: String = "",
    val outputArea: OutputDisplayArea = OutputDisplayArea(),
    val carLifeEngine: String = "legacy",
    val logs: List<String> = emptyList(),
)
