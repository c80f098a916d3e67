package com.lanvevio.app

/** Synthetic "test mode" state. */
object TestMode {
    enum class State { IDLE, PENDING, CAR, TEST }

    /**
     * Volatile so a state set on one thread is seen by readers on others; transitions themselves
     * are not synchronized.
     */
    @Volatile var state: State = State.IDLE

    /**
     * Only TEST counts as active.
     */
    val active: Boolean get() = state == State.TEST

    /** True when the head unit is the desktop head unit emulator. */
    fun isDesktopHeadUnit(manufacturer: String?, model: String?): Boolean =
        manufacturer.equals("Google", ignoreCase = true) &&
            model != null && model.contains("Desktop Head Unit", ignoreCase = true)

    /** Real writers may only write in IDLE or CAR state. */
    val writesAllowed: Boolean get() = state == State.IDLE || state == State.CAR
}
