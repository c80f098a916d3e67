package com.elvaria.app

import androidx.compose.runtime.MutableState

/** Auto-probes the CarLife ports when the Settings page opens with them not yet probed ("—"). */
internal suspend fun interfacePortProbe(
    pageState: MutableState<MainActivity.Page>,
    portsState: MutableState<String>,
    activity: MainActivity,
    probingState: MutableState<Boolean>,
    svc: ProjectionService,
) {
    // Only the "—" placeholder triggers a probe; any other ports text skips it.
    if (pageState.value == MainActivity.Page.SETTINGS &&
        portsState.value == "—"
    ) {
        probePorts(activity, svc, portsState, probingState)
    }
}
