package com.lanvevio.app.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** El día se agrupa por la zona horaria local del sistema. */
object Days {
    /**
     * A getter, so each call uses the current system zone.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()
    fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    fun startMs(d: LocalDate): Long = d.atStartOfDay(zone).toInstant().toEpochMilli()
}
