package com.jalnodor.anchor.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.jalnodor.anchor.data.database.AppSettingsDao
import kotlinx.coroutines.flow.map

/**
 * The screen's task lists and settings are exposed as streams read from the DAOs.
 */
class TaskViewModel(
    private val taskDao: TaskDao,
    private val appSettingsDao: AppSettingsDao,
    private val categoryDao: CategoryDao,
    private val taskCommands: TaskCommands,
    private val dispatchers: DispatcherProvider = DispatcherProvider()
) : ViewModel() {

    private val _settings = appSettingsDao.getSettings()

    private val hideCompletedTasks = _settings.map { true }

    /**
     * This list includes completed tasks. openTasks below is the separate query for unfinished
     * ones.
     */
    val allTasks = taskDao.getAllTasks()

    val openTasks = taskDao.getOpenTasks()
}
