package com.jalnodor.anchor.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.jalnodor.anchor.domain.model.AppSettings
import com.jalnodor.anchor.domain.model.NotificationSettings
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskCategory
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder

/**
 * The app's one Room database. Room generates the four DAOs returned by abstract methods; the
 * settings DAOs have hand-written implementations and are handed out directly.
 */
@Database(
    entities = [
        Task::class,
        TaskGroup::class,
        TaskCategory::class,
        TaskReminder::class,
        NotificationSettings::class,
        AppSettings::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(TypeConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskGroupDao(): TaskGroupDao
    abstract fun taskDao(): TaskDao
    abstract fun taskCategoryDao(): TaskCategoryDao
    abstract fun taskReminderDao(): TaskReminderDao

    fun notificationSettingsDao(): NotificationSettingsDao = NotificationSettingsDao_Impl(this)
    fun appSettingsDao(): AppSettingsDao = AppSettingsDao_Impl(this)

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "anchor_database"
                ).build().also { instance = it }
            }
    }
}
