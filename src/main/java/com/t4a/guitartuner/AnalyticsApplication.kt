package com.t4a.guitartuner

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

/**
 * Extending MultiDexApplication installs multidex support before onCreate runs.
 */
class AnalyticsApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // Enable vector drawables from resources on older API levels
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
}
