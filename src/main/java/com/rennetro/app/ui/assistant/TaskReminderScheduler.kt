/*
 * Schedules, cancels and shows reminder notifications for tasks, using AlarmManager alarms that
 * fire a broadcast back into ReminderReceiver. A reminder id string is the shared key: its
 * hashCode is both the PendingIntent request code and the notification id, so schedule, cancel and
 * the receiver all address the same alarm and notification. Every scheduled id is also kept as a
 * JSON array in private SharedPreferences, which lets cancelMissing find and cancel alarms whose
 * tasks are no longer active. When the alarm fires, the receiver posts a high-importance
 * notification that opens ReminderTasksActivity focused on the task.
 */
package com.rennetro.app.ui.assistant

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.rennetro.app.R
import org.json.JSONArray

object TaskReminderScheduler {
    private const val CHANNEL_ID = "rennetro_task_reminder"
    private const val CHANNEL_NAME = "任务提醒"
    private const val EXTRA_REMINDER_ID = "extra_reminder_id"
    private const val EXTRA_TITLE = "extra_title"
    private const val EXTRA_CONTENT = "extra_content"
    private const val EXTRA_TASK_ID = "extra_task_id"
    private const val EXTRA_TASK_SCOPE = "extra_task_scope"
    private const val EXTRA_MEETING_ID = "extra_meeting_id"
    private const val PREFS_NAME = "rennetro_task_reminder_prefs"
    /**
     * Holds a JSON array string of reminder ids that schedule has recorded and cancel has not yet
     * removed.
     */
    private const val PREF_KEY_IDS = "scheduled_ids"

    data class Payload(
        val reminderId: String,
        val fireTimeMs: Long,
        val title: String,
        val content: String,
        val taskId: String,
        val taskScope: String?,
        val meetingId: String?
    )

    /**
     * A null scope becomes empty, so scope "personal" with id "42" gives
     * "task_reminder:personal:42", and a null scope gives "task_reminder::42".
     */
    fun reminderIdFor(task: ReminderTasksRepository.ReminderTaskItem): String {
        val scope = task.scope.orEmpty()
        return "task_reminder:$scope:${task.id}"
    }

    fun schedule(context: Context, payload: Payload) {
        val appContext = context.applicationContext
        ensureNotificationChannel(appContext)
        // The id is recorded before the alarm is set, so a later cancelMissing can still find it.
        trackReminderId(appContext, payload.reminderId, enabled = true)
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(appContext, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
            putExtra(EXTRA_REMINDER_ID, payload.reminderId)
            putExtra(EXTRA_TITLE, payload.title)
            putExtra(EXTRA_CONTENT, payload.content)
            putExtra(EXTRA_TASK_ID, payload.taskId)
            putExtra(EXTRA_TASK_SCOPE, payload.taskScope)
            putExtra(EXTRA_MEETING_ID, payload.meetingId)
        }
        // With FLAG_UPDATE_CURRENT, scheduling the same reminder id again reuses this
        // PendingIntent and replaces its extras, so the alarm moves instead of a second one being
        // added.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            payload.reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, payload.fireTimeMs, pendingIntent)
        } else {
            // Inexact alarm unless exact alarms are available and permitted (API 31+).
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, payload.fireTimeMs, pendingIntent)
        }
    }

    fun cancel(context: Context, reminderId: String) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val requestCode = reminderId.hashCode()
        // No extras are needed here because PendingIntent matching ignores extras. The same
        // component, action and request code are enough to find the PendingIntent that schedule
        // created.
        val intent = Intent(appContext, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
        }
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself, not only the alarm, means a later getBroadcast with
        // this request code will not reuse it.
        pendingIntent.cancel()
        trackReminderId(appContext, reminderId, enabled = false)
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This uses the same id that ReminderReceiver passes to notify, so a reminder notification
        // that is already showing is removed as well.
        manager.cancel(reminderId.hashCode())
    }

    /**
     * Any tracked id not in activeReminderIds is cancelled, which removes its alarm, its tracking
     * entry and any shown notification; an empty set cancels everything tracked.
     */
    fun cancelMissing(context: Context, activeReminderIds: Set<String>) {
        val tracked = scheduledReminderIds(context)
        tracked.forEach { reminderId ->
            if (reminderId !in activeReminderIds) {
                cancel(context, reminderId)
            }
        }
    }

    private fun scheduledReminderIds(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(PREF_KEY_IDS, "[]").orEmpty()
        // A missing key parses as "[]". Malformed JSON yields an empty set instead of throwing,
        // and blank entries are dropped.
        return runCatching {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val value = arr.optString(i).trim()
                    if (value.isNotEmpty()) add(value)
                }
            }
        }.getOrDefault(emptySet())
    }

    private fun trackReminderId(context: Context, reminderId: String, enabled: Boolean) {
        // This is a read-modify-write of the whole set. Adding an existing id or removing an
        // absent one leaves the content unchanged, and the ids are stored sorted.
        val current = scheduledReminderIds(context).toMutableSet()
        if (enabled) {
            current.add(reminderId)
        } else {
            current.remove(reminderId)
        }
        val arr = JSONArray()
        current.sorted().forEach { arr.put(it) }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY_IDS, arr.toString())
            .apply()
    }

    private fun ensureNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the channel already exists, it is left untouched, so its importance and description
        // are set only when it is first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "个人提醒与会议任务提醒"
            enableVibration(true)
            lightColor = Color.parseColor("#0A84FF")
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Runs when a scheduled alarm fires and turns the intent extras into a notification. The
     * receiver calls ensureNotificationChannel first, so the channel exists even if it was never
     * created in this process.
     */
    class ReminderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ensureNotificationChannel(context)
            val reminderId = intent.getStringExtra(EXTRA_REMINDER_ID).orEmpty()
            // A missing or blank title or content falls back to fixed default text, so the
            // notification is never posted empty.
            val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "任务提醒"
            val content = intent.getStringExtra(EXTRA_CONTENT)?.takeIf { it.isNotBlank() } ?: "你有一个待处理的提醒任务"
            val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
            val taskScope = intent.getStringExtra(EXTRA_TASK_SCOPE)
            val meetingId = intent.getStringExtra(EXTRA_MEETING_ID)

            val targetIntent = ReminderTasksActivity.createIntent(context).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("focus_task_id", taskId)
                putExtra("focus_task_scope", taskScope)
                putExtra("focus_meeting_id", meetingId)
            }
            // This reuses the reminder's hash as its request code. It does not collide with the
            // alarm's broadcast PendingIntent because getActivity and getBroadcast PendingIntents
            // are matched separately.
            val pendingIntent = PendingIntent.getActivity(
                context,
                reminderId.hashCode(),
                targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .build()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting again for the same reminder id replaces the earlier notification instead of
            // stacking a new one.
            manager.notify(reminderId.hashCode(), notification)
        }
    }

    private const val ACTION_REMINDER = "com.rennetro.app.ACTION_TASK_REMINDER"
}
