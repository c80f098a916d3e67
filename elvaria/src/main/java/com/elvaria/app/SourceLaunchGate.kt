/*
 * Rate-limits events: allow returns true at most once per intervalMs, and a timestamp earlier than
 * the last one always passes.
 */
package com.elvaria.app

class SourceLaunchGate(
    private val intervalMs: Long = 3_000L,
) {
    private var last: Long? = null
    fun allow(now: Long): Boolean = synchronized(this) {
        val previous = last
        if (previous != null && now >= previous && now - previous < intervalMs) return false
        last = now
        true
    }
}
