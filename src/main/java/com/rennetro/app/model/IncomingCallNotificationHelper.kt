/*
 * Posts a ringing, full-screen incoming-call notification and handles its decline button. show()
 * wakes the screen, makes sure the channel exists, resolves a display name from the contact caches
 * and builds three PendingIntents: one opens IncomingCallActivity full screen, one sends a decline
 * broadcast and one opens the activity with an accept flag. DeclineReceiver takes that broadcast,
 * removes the notification and, on a worker thread, ends the call session on the backend and
 * stores a rejected call record. Every call shares one notification ID, so a newer call replaces
 * the older one.
 */
package com.rennetro.app.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsSQLiteStore
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.info.IncomingCallActivity

import kotlin.concurrent.thread

object IncomingCallNotificationHelper {
    private const val TAG = "IncomingCallNotif"
    private const val CHANNEL_ID = "rennetro_incoming_call"
    /**
     * Fixed for every call, so a new show() replaces any incoming-call notification still showing
     * and cancel() removes it whatever session it belonged to.
     */
    private const val NOTIFICATION_ID = 2001
    private const val ACTION_DECLINE = "com.rennetro.app.ACTION_DECLINE_CALL"
    private const val EXTRA_CALL_SESSION_ID = "call_session_id"
    private const val EXTRA_CALLER_ID = "caller_id"
    private const val EXTRA_CALL_TYPE = "call_type"
    private const val EXTRA_CONVERSATION_ID = "conversation_id"
    /**
     * Set to true only on the accept button's intent, which otherwise carries the same call data
     * as the full-screen intent.
     */
    const val EXTRA_AUTO_ACCEPT = "auto_accept"

    fun show(
        context: Context,
        currentUserId: String,
        callSessionId: String,
        callType: String,
        callerId: String,
        conversationId: String
    ) {
        // The application context is used for the system services, the PendingIntents and the
        // contact store, so none of them depend on the lifetime of the caller's context.
        val appContext = context.applicationContext
        wakeScreen(appContext)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(appContext, nm)
        // An empty name from both contact sources falls back to the first eight characters of the
        // caller ID, so a caller ID of "u1234567890" is shown as "u1234567".
        val callerName = resolveCallerName(appContext, currentUserId, callerId)
            .ifBlank { callerId.take(8) }
        val body = if (callType == "video") "视频来电" else "语音来电"
        Log.d(TAG, "Showing incoming call notification: session=$callSessionId caller=$callerName")

        // Full screen intent — opens IncomingCallActivity
        val fullScreenIntent = IncomingCallActivity.createIntent(
            context = appContext,
            callSessionId = callSessionId,
            callType = callType,
            callerId = callerId,
            conversationId = conversationId,
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Intents that differ only in extras match as the same PendingIntent, so the full-screen,
        // decline and accept intents use request codes hash, hash+1 and hash+2 to keep them apart.
        // FLAG_UPDATE_CURRENT lets a repeat show() for the same session refresh the extras.
        val fullScreenPending = PendingIntent.getActivity(
            appContext,
            callSessionId.hashCode(),
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Decline action button — rejects call directly from notification
        val declineIntent = Intent(ACTION_DECLINE).apply {
            // Restricts the implicit decline broadcast to this app's own package.
            setPackage(appContext.packageName)
            putExtra(EXTRA_CALL_SESSION_ID, callSessionId)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALL_TYPE, callType)
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
        }
        val declinePending = PendingIntent.getBroadcast(
            appContext,
            callSessionId.hashCode() + 1,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Accept action button — opens activity with auto_accept flag
        val acceptIntent = IncomingCallActivity.createIntent(
            context = appContext,
            callSessionId = callSessionId,
            callType = callType,
            callerId = callerId,
            conversationId = conversationId,
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(EXTRA_AUTO_ACCEPT, true)
        }
        val acceptPending = PendingIntent.getActivity(
            appContext,
            callSessionId.hashCode() + 2,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The full-screen intent opens the call screen directly when the device is locked or idle;
        // the same PendingIntent is the tap action, and auto-cancel removes the notification once
        // it is tapped.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(callerName)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenPending, true)
            .setContentIntent(fullScreenPending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, "拒绝", declinePending)
            .addAction(0, "接听", acceptPending)
            .build()

        nm.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }

    /**
     * Only turns the screen on when it is off. The lock is acquired with a timeout, so the system
     * releases it after 10 seconds, and ON_AFTER_RELEASE keeps the screen lit a little longer
     * after that. Any failure is logged and ignored, so the notification is still posted.
     */
    private fun wakeScreen(context: Context) {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isInteractive) {
                val wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                        or PowerManager.ACQUIRE_CAUSES_WAKEUP
                        or PowerManager.ON_AFTER_RELEASE,
                    "rennetro:incoming_call_wake"
                )
                wl.acquire(10_000L)
                Log.d(TAG, "WakeLock acquired to wake screen for incoming call")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to acquire wake lock", e)
        }
    }

    /**
     * Returns early once the channel exists, so the sound, vibration and DND settings below only
     * apply when the channel is first created on a device.
     */
    private fun ensureChannel(context: Context, nm: NotificationManager) {
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "来电通知",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "语音/视频来电通知"
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            // Delay 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Checks the in-memory contact cache first and reads the SQLite contact list only on a miss or
     * a blank cached name. Returns an empty string when either ID is blank or no name is found.
     */
    private fun resolveCallerName(
        context: Context,
        currentUserId: String,
        callerId: String,
    ): String {
        if (currentUserId.isBlank() || callerId.isBlank()) return ""
        ContactsMemoryCache.contact(currentUserId, callerId)?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return ContactsSQLiteStore.getInstance(context).loadContacts(currentUserId)
            .find { it.id == callerId }
            ?.name
            ?.trim()
            .orEmpty()
    }

    /**
     * Reads the extras by literal keys that match the EXTRA_ constants in the outer object.
     */
    class DeclineReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val appContext = context?.applicationContext ?: return
            val callSessionId = intent?.getStringExtra("call_session_id").orEmpty()
            val callerId = intent?.getStringExtra("caller_id").orEmpty()
            // A missing or blank call type is recorded as "audio".
            val callType = intent?.getStringExtra("call_type").orEmpty().ifBlank { "audio" }
            val conversationId = intent?.getStringExtra("conversation_id").orEmpty()
            Log.d(TAG, "Decline from notification, sessionId=$callSessionId")
            // The notification is removed before any check, so tapping decline always dismisses
            // it, even when no backend call follows.
            cancel(appContext)
            if (callSessionId.isBlank()) return
            val token = AuthSessionStore.currentAccessToken(appContext)
            val userId = AuthSessionStore.currentUserId(appContext)
            // Without a stored token and user ID the call is only dismissed locally, with no
            // session ending and no call record.
            if (token.isNullOrBlank() || userId.isNullOrBlank()) return
            // onReceive runs on the main thread, so the network calls run on a worker thread,
            // with the broadcast kept pending until they finish.
            val pendingResult = goAsync()
            thread {
                runCatching {
                    val repository = FriendChatRepository(AuthBackendConfig.baseUrl(appContext))
                    repository.endCallSession(
                        accessToken = token,
                        currentUserId = userId,
                        callSessionId = callSessionId,
                        reason = "reject",
                    )
                    Log.d(TAG, "Decline: endCallSession success for $callSessionId")
                }.onFailure { error ->
                    Log.e(TAG, "Decline: endCallSession failed for $callSessionId", error)
                }

                // The record is written even if ending the session failed, but only when a
                // conversation ID was passed.
                if (conversationId.isNotBlank()) {
                    runCatching {
                        FriendChatRepository(AuthBackendConfig.baseUrl(appContext)).insertCallRecord(
                            context = appContext,
                            userId = userId,
                            conversationId = conversationId,
                            peerUserId = callerId,
                            callId = callSessionId,
                            status = "rejected",
                            direction = "incoming",
                            durationSeconds = 0,
                            callType = callType,
                        )
                        Log.d(TAG, "Decline: insertCallRecord success for $callSessionId")
                    }
                }
                // Both steps are wrapped in runCatching, so this is reached even when either
                // network call throws.
                pendingResult.finish()
            }
        }
    }
}
