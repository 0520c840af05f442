/*
 * Application subclass that, when the process starts, initializes preferences and the file and
 * memory helper with this context, then starts WorkManager with a default configuration.
 */
package net.dalvera

import android.app.Application

import androidx.work.Configuration
import androidx.work.WorkManager

import net.dalvera.persistence.AppPreferences
import net.dalvera.utils.FileAndMemoryHelper

class NeRoom: Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
        FileAndMemoryHelper.init(this)
        WorkManager.initialize(this, Configuration.Builder().build())
    }
}
