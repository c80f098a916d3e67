package com.elvaria.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Download the update, track progress in the install state, then install or ask for permission. */
internal suspend fun startDownload(
    activity: MainActivity,
    update: AndroidUpdates.Update,
    install: MutableState<MainActivity.Installing?>,
) {
    try {
        val file = UpdateInstaller.download(activity, update) { percent ->
            install.value = install.value?.copy(progress = percent)
        }
        // Progress is forced to 100 and the file is kept in the install state after the download
        // returns.
        install.value = install.value?.copy(progress = 100, file = file)
        if (UpdateInstaller.canInstall(activity)) {
            UpdateInstaller.install(activity, file)
            install.value = null
        } else {
            UpdateInstaller.requestInstallPermission(activity)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        install.value = install.value?.copy(message = error.message ?: "下载失败")
    }
}
