/*
 * Shows a short toast with the given text on the given context.
 */
package com.lanvevio.app.ui

import android.content.Context
import android.widget.Toast

/** A short toast. */
fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
