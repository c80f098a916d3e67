package com.elvaria.app

/** Ports currently listening. */
internal suspend fun probePortsOpen(activity: MainActivity): List<Int> = CarLifeProbe.open(
    activity,
)
