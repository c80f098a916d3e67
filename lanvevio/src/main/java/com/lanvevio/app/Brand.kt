package com.lanvevio.app

import android.content.Context

/** App brand string, read from the app_name resource. */
object Brand {

    /** The user-facing app name. */
    fun name(c: Context): String = c.getString(R.string.app_name)

    /** The app name with spaces removed, for use as a file name prefix. */
    fun fileName(c: Context): String = name(c).replace(" ", "")
}
