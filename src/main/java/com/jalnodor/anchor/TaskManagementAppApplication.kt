/*
 * Keeps the running Application in a static slot for global access and gives WorkManager a default
 * configuration.
 */
package com.jalnodor.anchor

import android.app.Application
import androidx.work.Configuration

class TaskManagementAppApplication : Application(), Configuration.Provider {
    companion object {
        private lateinit var applicationInstance: TaskManagementAppApplication

        /**
         * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
         */
        fun getApplication(): TaskManagementAppApplication = applicationInstance
    }

    // WorkManager initialises itself on demand from this configuration (BackupWorker's schedule).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        applicationInstance = this
    }
}
