/*
 * Shared helpers for the receiver tests. They give the application context and the notifications
 * the shadow NotificationManager currently holds. deliver sends a broadcast and blocks until it
 * has been handled. taskWithReminder builds a stored, scheduled reminder. Every test in this
 * package builds its state and reads its results through these.
 */
package com.jalnodor.anchor.receiver

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.domain.model.TaskReminder
import com.jalnodor.anchor.repository
import com.jalnodor.anchor.scheduler.NotificationScheduler
import com.jalnodor.anchor.waitWhileTimePasses
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each read asks ApplicationProvider again.
 */
internal val app: Application get() = ApplicationProvider.getApplicationContext()

internal val notifications: List<Notification>
    get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** Sends [intent] as an ordered broadcast and returns once every receiver, async part included, is done. */
internal fun deliver(intent: Intent) {
    var done = false
    // The anonymous receiver is the ordered broadcast's result receiver, so it runs last. The
    // other arguments are no permission, the default handler, initial code 0 and no initial data
    // or extras.
    app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { done = true }
    }, null, 0, null, null)
    waitWhileTimePasses { done }
}

/** A task in its own group with a one-off reminder a minute ahead, scheduled as the editor does. */
internal fun taskWithReminder(
    title: String,
    isImportant: Boolean = false,
    vibrationPattern: String = "",
): Pair<Task, TaskReminder> = runBlocking {
    // Each call stores a new group, so each task gets its own group id and per-group channel.
    val group = TaskGroup(name = "Home").also { repository().insertGroup(it) }
    val task = Task(title = title, groupId = group.uuid).also { repository().insertTask(it) }
    val reminder = TaskReminder(
        taskId = task.uuid,
        notificationTime = System.currentTimeMillis() + 60_000,
        isImportant = isImportant
    )
    repository().insertReminder(reminder)
    // The fixed 1000 ms interval and 500 ms duration set the vibration values that
    // FullscreenReminderActivityTest expects.
    NotificationScheduler(app).scheduleReminder(
        task, reminder, vibrationIntervalMs = 1000, vibrationDurationMs = 500, vibrationPattern = vibrationPattern
    )
    task to reminder
}
