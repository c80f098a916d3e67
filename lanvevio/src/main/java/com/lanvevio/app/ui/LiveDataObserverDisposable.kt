/*
 * Detaches the given observer from its LiveData when a Compose DisposableEffect disposes this
 * result.
 */
package com.lanvevio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class LiveDataObserverDisposable<T>(
    private val liveData: LiveData<T>,
    private val observer: Observer<in T>,
) : DisposableEffectResult {

    override fun dispose() {
        // Only this observer is removed; other observers stay attached.
        liveData.removeObserver(observer)
    }
}
