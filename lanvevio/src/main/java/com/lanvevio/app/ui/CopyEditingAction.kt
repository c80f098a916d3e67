/*
 * Returns a lambda that puts a copy of the fill into the editing state.
 */
package com.lanvevio.app.ui

import androidx.compose.runtime.MutableState
import com.lanvevio.app.data.TripDb

internal fun copyEditingAction(f: TripDb.Fill, editing: MutableState<TripDb.Fill?>) = { editing.value = f.copy() }
