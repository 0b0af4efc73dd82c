/*
 * Keeps a foreground service running while a user is signed in, so the realtime message connection
 * and push stay alive. startIfPossible() starts it only when a session exists. onCreate and
 * onStartCommand both post the low-importance ongoing notification as the foreground notification
 * and start the realtime service and the push manager. onStartCommand stops the service once the
 * session is gone, and onDestroy stops the realtime connection.
 */
package com.rennetro.app.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.rennetro.app.R
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.push.AliyunAndroidPushManager
import com.rennetro.app.ui.intro.IntroActivity

/**
 * 前台保活服务：
 * 1) 保持消息实时链路（FriendChatRealtimeService）与推送；
 * 2) 增加进程优先级，降低被系统回收概率。
 */
class MessagingForegroundService : Service() {
    /**
     * startForeground runs here before any session check, so the foreground promise from
     * startForegroundService is met even when onStartCommand then stops the service.
     */
    override fun onCreate() {
        super.onCreate()
        ensureForeground()
        keepMessagingAlive()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!AuthSessionStore.hasActiveSession(this)) {
            Log.d(TAG, "stop self missing active session")
            stopSelf()
            // NOT_STICKY keeps the system from restarting a service that has no session to serve.
            return START_NOT_STICKY
        }
        ensureForeground()
        keepMessagingAlive()
        // STICKY asks the system to recreate the service after its process is killed, so the
        // realtime link comes back.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        FriendChatRealtimeService.stop()
        super.onDestroy()
    }

    /**
     * Runs on every start command. setOnlyAlertOnce on the rebuilt notification keeps repeat calls
     * from alerting again.
     */
    private fun ensureForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.messaging_service_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.messaging_service_channel_description)
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }
        val notification = buildNotification()
        // The three-argument startForeground with a service type only exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Called on each start, so both start calls are repeated for a service that is already
     * running.
     */
    private fun keepMessagingAlive() {
        FriendChatRealtimeService.start(applicationContext)
        AliyunAndroidPushManager.startIfPossible(applicationContext)
    }

    private fun buildNotification(): Notification {
        val openAppIntent = Intent(this, IntroActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 0 is fine here because this is the service's only PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.messaging_service_notification_title))
            .setContentText(getString(R.string.messaging_service_notification_text))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val TAG = "RenneTroForeground"
        private const val CHANNEL_ID = "rennetro_messaging_service"
        private const val NOTIFICATION_ID = 1101

        /**
         * Returns without starting anything when there is no active session.
         */
        fun startIfPossible(context: Context) {
            if (!AuthSessionStore.hasActiveSession(context)) return
            val intent = Intent(context, MessagingForegroundService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * When the service is running, this ends in onDestroy, which stops the realtime
         * connection.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, MessagingForegroundService::class.java))
        }
    }
}
