/*
 * Schedules a one-time alarm that later posts a chat reminder notification. schedule copies a
 * Payload into the extras of a broadcast Intent and registers it with AlarmManager. When the alarm
 * fires, ReminderReceiver reads the same extras back, fills in defaults for blank values and posts
 * a notification whose tap opens FriendChatActivity. The EXTRA keys are the only link between the
 * two halves, so both sides must use the same keys. Both sides call ensureNotificationChannel, so
 * the channel exists whichever of them runs first.
 */
package com.rennetro.app.ui.info

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.rennetro.app.R
import java.util.Locale

object FriendChatReminderScheduler {
    private const val CHANNEL_ID = "rennetro_chat_reminder"
    private const val CHANNEL_NAME = "聊天提醒"
    private const val ACTION_REMINDER = "com.rennetro.app.ACTION_CHAT_MESSAGE_REMINDER"
    /**
     * The extra keys are written in schedule and read in ReminderReceiver. Renaming one on only
     * one side makes the receiver see an empty value.
     */
    private const val EXTRA_REMINDER_ID = "extra_reminder_id"
    private const val EXTRA_FRIEND_ID = "extra_friend_id"
    private const val EXTRA_FRIEND_TITLE = "extra_friend_title"
    private const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
    private const val EXTRA_SENDER_NAME = "extra_sender_name"
    private const val EXTRA_PREVIEW_TEXT = "extra_preview_text"

    data class Payload(
        val reminderId: String,
        val fireTimeMs: Long,
        val friendId: String,
        val friendTitle: String,
        val conversationId: String,
        val senderName: String,
        val previewText: String
    )

    fun schedule(context: Context, payload: Payload) {
        val appContext = context.applicationContext
        ensureNotificationChannel(appContext)
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(appContext, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
            putExtra(EXTRA_REMINDER_ID, payload.reminderId)
            putExtra(EXTRA_FRIEND_ID, payload.friendId)
            putExtra(EXTRA_FRIEND_TITLE, payload.friendTitle)
            putExtra(EXTRA_CONVERSATION_ID, payload.conversationId)
            putExtra(EXTRA_SENDER_NAME, payload.senderName)
            putExtra(EXTRA_PREVIEW_TEXT, payload.previewText)
        }
        /**
         * The request code comes from reminderId, and FLAG_UPDATE_CURRENT is set. Scheduling the
         * same reminderId again therefore matches the existing PendingIntent and replaces its
         * extras, and AlarmManager replaces the earlier alarm instead of adding a second one.
         */
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            payload.reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Exact alarms only on Android 12+ when the permission is granted; otherwise an inexact alarm.
        val canExact = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()
        if (canExact) {
            // RTC_WAKEUP treats fireTimeMs as wall-clock epoch milliseconds and wakes the device.
            // The AllowWhileIdle variants let the alarm fire during Doze, and a time already in
            // the past fires almost at once.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, payload.fireTimeMs, pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, payload.fireTimeMs, pendingIntent)
        }
    }

    private fun ensureNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early once the channel exists, so repeated calls from schedule and onReceive
        // create it only once.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "聊天消息提醒"
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    class ReminderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ensureNotificationChannel(context)
            val reminderId = intent.getStringExtra(EXTRA_REMINDER_ID).orEmpty()
            val friendId = intent.getStringExtra(EXTRA_FRIEND_ID).orEmpty()
            val friendTitle = intent.getStringExtra(EXTRA_FRIEND_TITLE).orEmpty()
            val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()
            // A blank sender becomes "你" and a blank preview becomes "聊天消息". With both extras
            // missing, the text built below is "你：聊天消息".
            val senderName = intent.getStringExtra(EXTRA_SENDER_NAME).orEmpty().ifBlank { "你" }
            val previewText = intent.getStringExtra(EXTRA_PREVIEW_TEXT).orEmpty().ifBlank { "聊天消息" }

            // When the friend title is blank, the sender name is passed as friendName instead, so
            // the chat screen still gets a label.
            val openIntent = FriendChatActivity.createIntent(
                context = context,
                friendId = friendId,
                friendName = friendTitle.ifBlank { senderName },
                initialConversationId = conversationId
            ).apply {
                // NEW_TASK is needed because the activity is started from a notification, outside
                // any existing task. CLEAR_TOP reuses an open chat instance and drops the
                // activities stacked above it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // This uses the same hash as the alarm. Activity and broadcast PendingIntents are
            // matched separately, so the two do not overwrite each other.
            val pendingIntent = PendingIntent.getActivity(
                context,
                reminderId.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Locale.CHINA and the full-width colon produce text in the form "sender：preview".
            val contentText = if (TextUtils.isEmpty(senderName)) previewText
            else String.format(Locale.CHINA, "%s：%s", senderName, previewText)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("消息提醒")
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .build()

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The notification id comes from reminderId. A second firing of the same reminder
            // therefore replaces its earlier notification instead of stacking, and setAutoCancel
            // removes the notification when it is tapped.
            manager.notify(reminderId.hashCode(), notification)
        }
    }
}
