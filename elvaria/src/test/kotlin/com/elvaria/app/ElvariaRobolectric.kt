package com.elvaria.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Creates ProjectionService as Android does and hands its binder to the next bindService, so
 * MainActivity binds the real service. The automatic update check is not due, so nothing goes
 * to the network.
 */
internal fun bindableService(): ServiceController<ProjectionService> {
    app.getSharedPreferences("android_updates", Context.MODE_PRIVATE).edit()
        .putLong("next_check", System.currentTimeMillis() + 3_600_000).commit()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val controller = Robolectric.buildService(ProjectionService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, ProjectionService::class.java),
        controller.get().onBind(Intent()),
    )
    return controller
}

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
