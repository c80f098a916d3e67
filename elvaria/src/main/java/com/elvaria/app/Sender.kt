package com.elvaria.app

import android.content.Context

/**
 * One way to feed a head unit's dashboard display.
 */
interface Sender {
    val id: String

    val title: String

    val hint: String

    /** Android package names of this sender. */
    val packages: List<String>

    val brandKeys: List<String>

    /** Whether this sender can be launched; by default, whether it is installed. */
    fun canLaunch(context: Context): Boolean = isInstalled(context)

    /**
     * Unless overridden, canLaunch delegates here, so installation alone decides launchability by
     * default.
     */
    fun isInstalled(context: Context): Boolean

    /**
     * Launches the sender for the given stream size, reporting progress through [log].
     */
    fun launch(context: Context, size: Pair<Int, Int>?, log: (String) -> Unit): Boolean
}
