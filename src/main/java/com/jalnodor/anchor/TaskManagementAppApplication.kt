package com.jalnodor.anchor

import android.app.Application

class TaskManagementAppApplication : Application() {
    companion object {
        private lateinit var applicationInstance: TaskManagementAppApplication

        fun getApplication(): TaskManagementAppApplication = applicationInstance
    }

    override fun onCreate() {
        super.onCreate()
        // Set in onCreate, so getApplication throws if called before the application has been
        // created.
        applicationInstance = this
    }
}
