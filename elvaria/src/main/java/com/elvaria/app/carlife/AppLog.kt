package com.elvaria.app.carlife

import android.util.Log

/** Log lines of the CarLife link code, written to logcat under their own tag. */
object AppLog {
    fun i(tag: String, message: String) { Log.i(tag, message) }

    fun w(tag: String, message: String) { Log.w(tag, message) }

    fun e(tag: String, message: String, error: Throwable?) { Log.e(tag, message, error) }
}
