/*
 * Runs app-wide startup once per process: it stores the singleton, initializes the meeting
 * recorder, and registers a receiver that turns incoming-call broadcasts into notifications. When
 * a stored session exists, it warms profile and cache data and starts the realtime chat, push and
 * foreground messaging services. It then hands the current unread count to the badge coordinator.
 * Both the startup block and the receiver read the user id from AuthSessionStore.
 */
package com.rennetro.app

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.AppWarmupCoordinator
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.model.IncomingCallNotificationHelper
import com.rennetro.app.model.MessagingForegroundService
import com.rennetro.app.model.push.AliyunAndroidPushManager
import com.rennetro.app.ui.assistant.MeetingRecorderManager
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.info.FriendChatUnreadBadgeCoordinator

class RenneTroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before any other startup call so code reached from here can read
        // RenneTroApp.instance; reading the lateinit before onCreate throws.
        instance = this
        MeetingRecorderManager.initialize(this)
        // Registered whether or not anyone is signed in, and never unregistered here.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
        ContextCompat.registerReceiver(
            this,
            incomingCallReceiver,
            IntentFilter("com.rennetro.app.im.INCOMING_CALL"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // onCreate runs once per process, so this block does not handle a session created later.
        if (AuthSessionStore.hasActiveSession(this)) {
            AppWarmupCoordinator.warmupCurrentUserProfile(this)
            AppWarmupCoordinator.warmupAppCaches(this, "app_launch")
            FriendChatRealtimeService.start(this)
            AliyunAndroidPushManager.start(this)
            MessagingForegroundService.startIfPossible(this)
            // currentUserId prefers a different key than the one hasActiveSession checks first,
            // but save writes the same value to both.
            val userId = AuthSessionStore.currentUserId(this)
            val unread = FriendChatRepository(AuthBackendConfig.baseUrl(this)).totalUnreadCount(this, userId)
            FriendChatUnreadBadgeCoordinator.sync(this, unread)
        }
    }

    companion object {
        lateinit var instance: RenneTroApp
            private set
    }

    /**
     * As a property initializer, this runs at construction, before onCreate registers it.
     */
    private val incomingCallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val ctx = context ?: return
            // Missing extras become empty strings. Only the session id is required, so the others
            // may reach the notification empty.
            val callSessionId = intent?.getStringExtra("callSessionId").orEmpty()
            val callType = intent?.getStringExtra("callType").orEmpty()
            val callerId = intent?.getStringExtra("callerId").orEmpty()
            val conversationId = intent?.getStringExtra("conversationId").orEmpty()
            if (callSessionId.isBlank()) {
                return
            }
            Log.i(
                "RenneTroApp",
                "Incoming call: sessionId=$callSessionId callType=$callType caller=$callerId"
            )
            val userId = AuthSessionStore.currentUserId(ctx)
            IncomingCallNotificationHelper.show(
                ctx,
                userId,
                callSessionId,
                callType,
                callerId,
                conversationId
            )
        }
    }
}
