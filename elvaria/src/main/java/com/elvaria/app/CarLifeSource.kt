/*
 * Thin facade that forwards installation checks, selection, description and launching to
 * SenderRouter and the chosen Sender; launches here pass a no-op log callback, so launch messages
 * are discarded.
 */
package com.elvaria.app

import android.content.Context

/** Installation and launch helper for the supported source apps. */
object CarLifeSource {
    const val INSTALL_URL = "https://carlife.baidu.com/"

    fun installed(context: Context) = SenderRouter.installed(context)

    fun selected(context: Context) = SenderRouter.selected(context)

    fun remember(context: Context, sender: Sender) {
        SenderRouter.select(context, sender)
    }

    fun primary(context: Context) = SenderRouter.primary(context)

    fun installedAny(context: Context) = SenderRouter.detect(context) != null

    fun describe(context: Context) = SenderRouter.describe(context)

    fun launch(context: Context, sender: Sender, size: Pair<Int, Int>? = null): Boolean =
        sender.launch(context, size) {}

    /**
     * Returns false without launching when primary gives null; otherwise the result is the
     * sender's own launch result.
     */
    fun launchAny(context: Context, size: Pair<Int, Int>? = null): Boolean {
        val sender = primary(context) ?: return false
        return launch(context, sender, size)
    }
}
