package com.jalnodor.anchor.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Routes a notification or reminder broadcast: reads the action from the Intent
 * and delegates to the matching handler.
 */

internal suspend fun NotificationReceiver.onReceiveAction(
    intent: Intent,
    context: Context,
    pendingResult: BroadcastReceiver.PendingResult
) {
    // Explicit actions are checked before the TASK_ID fallback, so a mark-done, snooze or dismiss
    // intent that also carries TASK_ID is never routed as a reminder.
    try {
        // A blank TASK_ID counts as absent, so an intent with an unknown action and a blank id is
        // only logged.
        val taskId = intent.getStringExtra("TASK_ID")
        val hasTaskId = !taskId.isNullOrBlank()
        when {
            intent.action == "com.jalnodor.anchor.ACTION_MARK_DONE" -> handleMarkDone(context, intent)

            else -> when {
                intent.action == "com.jalnodor.anchor.ACTION_SNOOZE" -> handleSnooze(context, intent)

                else -> when {
                    intent.action == "com.jalnodor.anchor.ACTION_DISMISS" -> handleDismiss(context, intent)

                    else -> when {
                        // Treat missing/unknown action as a reminder only if TASK_ID is present.
                        intent.action == "com.jalnodor.anchor.ACTION_REMINDER" || hasTaskId -> handleReminder(context, intent)

                        else -> Log.e("NotifReceiver", "Unknown action with no TASK_ID; ignoring: ${intent.action}")
                    }
                }
            }
        }
    } finally {
        pendingResult.finish() // always finish so the system won't hold the broadcast
    }
}
