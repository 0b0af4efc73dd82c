package com.rennetro.app.ui.assistant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.rennetro.app.R

/**
 * Keeps the process in the foreground while MeetingRecorderManager records, so the recording
 * survives the app going to the background. Its notification opens the meeting being recorded.
 */
class RecordingForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val meetingId = intent?.getStringExtra(EXTRA_MEETING_ID).orEmpty()
        ensureForeground(meetingId)
        // A killed recording cannot be resumed, so the system must not recreate the service.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureForeground(meetingId: String) {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.recording_service_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.recording_service_channel_description)
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }
        // The manifest cannot name the microphone type: the build links it with API 29 resources,
        // which predate that type. So the service starts without a type.
        startForeground(NOTIFICATION_ID, buildNotification(meetingId))
    }

    private fun buildNotification(meetingId: String): Notification {
        val openMeetingIntent = MeetingDetailActivity.createIntent(this, meetingId, "mic", false).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openMeetingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.recording_service_notification_title))
            .setContentText(getString(R.string.recording_service_notification_text))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "rennetro_recording_service"
        private const val NOTIFICATION_ID = 1201
        private const val EXTRA_MEETING_ID = "extra_meeting_id"

        fun startForRecording(context: Context, meetingId: String) {
            val intent = Intent(context, RecordingForegroundService::class.java)
                .putExtra(EXTRA_MEETING_ID, meetingId)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingForegroundService::class.java))
        }
    }
}
