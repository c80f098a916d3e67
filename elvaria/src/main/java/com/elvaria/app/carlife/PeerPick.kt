/*
 * Returns the first LAN hit if it is non-empty; otherwise loopback when selfOpen, else null.
 */
package com.elvaria.app.carlife

object PeerPick {
    const val SELF = "127.0.0.1"
    @JvmStatic
    fun choose(selfOpen: Boolean, lanHits: List<String>): String? =
        lanHits.firstOrNull()?.takeIf { it.isNotEmpty() } ?: if (selfOpen) SELF else null
}
