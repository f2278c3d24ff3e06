package com.jalnodor.anchor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.ui.theme.TaskManagementAppTheme
import com.jalnodor.anchor.ui.viewmodel.TaskViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate so it can take over the launch
        // theme before the window is set up.
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            // The repository is created once and kept across recompositions
            val repository = remember {
                val database = AppDatabase.getDatabase(applicationContext)
                TaskRepository(
                    database.taskGroupDao(),
                    database.taskDao(),
                    database.taskCategoryDao(),
                    database.taskReminderDao(),
                    database.notificationSettingsDao(),
                    database.appSettingsDao(),
                    applicationContext
                )
            }

            // The factory ignores modelClass and always builds a TaskViewModel, so it only suits
            // TaskViewModel requests.
            val viewModelFactory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return TaskViewModel(repository) as T
                }
            }
            // The factory is rebuilt on each recomposition, but viewModel() only calls it when no
            // TaskViewModel exists yet for this owner, so the same instance survives recomposition
            // and configuration changes.
            val viewModel: TaskViewModel = viewModel(factory = viewModelFactory)

            TaskManagementAppTheme {
                MainScreen(
                    viewModel = viewModel,
                    repository = repository,
                    context = this@MainActivity
                )
            }
        }
    }
}
