package com.elvaria.app

/**
 * The fixed stream profile for the Honda head unit.
 */
object HondaProfile {
    /**
     * Evaluated on each access, not cached here.
     */
    val profile: StreamProfile get() = StreamProfile.honda()

    const val TITLE = "本田"
}
