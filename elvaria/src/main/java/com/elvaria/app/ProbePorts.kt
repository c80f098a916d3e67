package com.elvaria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Probe the CarLife ports off the main thread, show the result and log it. */
internal suspend fun probePorts(
    activity: MainActivity,
    service: ProjectionService?,
    ports: MutableState<String>,
    probing: MutableState<Boolean>,
) {
    // Socket probing runs on the IO dispatcher; the owner label lookup and the state writes stay
    // on the caller's thread.
    val open = withContext(Dispatchers.IO) { probePortsOpen(activity) }
    val owner = CarLifeProbe.ownerLabel(activity)
    ports.value = "${open.size}/${CarLifeProbe.PORTS.size} · " +
        (if (open.isEmpty()) "无监听" else owner)
    service?.record("CarLife 端口：${CarLifeProbe.describe(open)} · 监听者=$owner")
    if (open.isEmpty()) {
        service?.record("7 个端口都没在监听：先在车联 App 里进到 CarLife 界面再探")
    }
    probing.value = false
}
