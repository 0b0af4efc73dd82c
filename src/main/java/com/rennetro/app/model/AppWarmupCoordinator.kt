/*
 * Starts background refreshes of the signed-in user's cached data, and does nothing unless both an
 * access token and a user id are stored. warmupAppCaches runs the profile warmup, recent
 * conversation snapshots, task reminders, favorites and the support conversation in that order on
 * one new thread. catchUpImConversationsOnForeground runs a repository catch-up on its own thread.
 * Both share one lock that guards in-flight flags and last-start timestamps, so a call that
 * overlaps a running job or comes too soon returns at once. Device key registration is throttled
 * by its own timestamp under the same lock.
 */
package com.rennetro.app.model

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.assistant.TaskReminderWarmupCoordinator
import com.rennetro.app.ui.contacts.ContactsWarmupCoordinator
import com.rennetro.app.ui.info.FavoriteWarmupCoordinator
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.info.FriendChatTimelineSnapshotWarmup
import com.rennetro.app.ui.login.SupportConversationCoordinator
import com.rennetro.app.ui.profile.MyQrCodeCoordinator

object AppWarmupCoordinator {
    /**
     * Passed as conversationLimit and pageSize to the startup snapshot warmup.
     */
    private const val STARTUP_SNAPSHOT_CONVERSATION_LIMIT = 2
    private const val STARTUP_SNAPSHOT_PAGE_SIZE = 20
    /**
     * Shared by warmupAppCaches and device key registration: after a start at t=0, a call at
     * t=9,999 ms returns, and one at t=10,000 ms proceeds.
     */
    private const val THROTTLE_MS = 10_000L
    private const val FOREGROUND_CATCH_UP_THROTTLE_MS = 4_000L
    /**
     * Every read and write of the flags and timestamps below happens inside synchronized(lock).
     */
    private val lock = Any()
    private var warmupInFlight = false
    private var foregroundCatchUpInFlight = false
    private var lastWarmupAt = 0L
    private var lastForegroundCatchUpAt = 0L
    private var lastImKeyRegistrationAt = 0L
    /**
     * Only these reasons pass force=true to the favorite prefetch; any other reason, including the
     * default "startup", passes false.
     */
    private val FORCE_FAVORITE_WARMUP_REASONS = setOf(
        "app_launch",
        "home_enter",
        "login_success",
        "signup_success",
        "reset_password_success",
    )

    /**
     * Calls made here directly run on the caller's thread; only the avatar download and the device
     * key registration start threads of their own.
     */
    fun warmupCurrentUserProfile(context: Context) {
        val userToken = AuthSessionStore.currentAccessToken(context)
        val userId = AuthSessionStore.currentUserId(context)
        if (userToken.isBlank() || userId.isBlank()) {
            return
        }
        val apiService = FriendAPIService(AuthBackendConfig.baseUrl(context))
        val currentUserProfile = apiService.currentUserProfileSnapshot(context, userId)
        val avatarUrl = currentUserProfile?.avatarUrl.orEmpty()
        // The avatar is fetched only when the URL is not blank and nothing is cached for it; the
        // empty callback discards the result.
        if (avatarUrl.isNotBlank() && apiService.cachedAvatarData(context, avatarUrl) == null) {
            Thread {
                apiService.fetchAvatarData(context, userToken, avatarUrl) { }
            }.start()
        }
        apiService.fetchCurrentUserProfileCached(context, userToken, userId) { }
        MyQrCodeCoordinator.warmup(context, userId)
        ContactsWarmupCoordinator.warmup(context, userToken, userId)
        warmupIMDeviceKey(context, userToken, userId)
    }

    fun warmupAppCaches(context: Context, reason: String = "startup") {
        val userToken = AuthSessionStore.currentAccessToken(context)
        val userId = AuthSessionStore.currentUserId(context)
        if (userToken.isBlank() || userId.isBlank()) {
            return
        }

        // Skip if a warmup is already running or one ran within the throttle window.
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // The window counts from the last start, not the last finish: a run that starts at 0 s
            // and ends at 3 s still blocks a call at 8 s.
            if (warmupInFlight || now - lastWarmupAt < THROTTLE_MS) {
                return
            }
            // Setting the flag and the timestamp in one locked block means two concurrent callers
            // cannot both get past the check.
            warmupInFlight = true
            lastWarmupAt = now
        }

        Thread {
            try {
                warmupCurrentUserProfile(context)
                val repository = FriendChatRepository(AuthBackendConfig.baseUrl(context))
                FriendChatTimelineSnapshotWarmup.warmRecentConversationSnapshots(
                    context = context,
                    repository = repository,
                    ownerUserId = userId,
                    conversationLimit = STARTUP_SNAPSHOT_CONVERSATION_LIMIT,
                    pageSize = STARTUP_SNAPSHOT_PAGE_SIZE,
                )
                TaskReminderWarmupCoordinator.warmup(context, reason)
                FavoriteWarmupCoordinator.prefetchIfNeeded(
                    context,
                    force = reason in FORCE_FAVORITE_WARMUP_REASONS,
                )
                SupportConversationCoordinator.warmup(context, userToken)
            } finally {
                synchronized(lock) {
                    warmupInFlight = false
                }
            }
        }.start()
    }

    fun catchUpImConversationsOnForeground(context: Context, reason: String = "foreground") {
        val userToken = AuthSessionStore.currentAccessToken(context)
        val userId = AuthSessionStore.currentUserId(context)
        if (userToken.isBlank() || userId.isBlank()) {
            return
        }

        synchronized(lock) {
            val now = System.currentTimeMillis()
            // This throttle and flag are separate from warmupAppCaches, so a catch-up can run
            // while a cache warmup is in progress.
            if (foregroundCatchUpInFlight || now - lastForegroundCatchUpAt < FOREGROUND_CATCH_UP_THROTTLE_MS) {
                return
            }
            foregroundCatchUpInFlight = true
            lastForegroundCatchUpAt = now
        }

        Thread {
            try {
                val repository = FriendChatRepository(AuthBackendConfig.baseUrl(context))
                repository.catchUpConversationsOnForeground(context, userToken, userId, reason)
            } finally {
                synchronized(lock) {
                    foregroundCatchUpInFlight = false
                }
            }
        }.start()
    }

    private fun warmupIMDeviceKey(
        context: Context,
        userToken: String,
        userId: String,
    ) {
        // There is no in-flight flag here, and the timestamp is set before the thread starts, so a
        // failed registration is not retried until 10 s have passed.
        synchronized(lock) {
            val now = System.currentTimeMillis()
            if (now - lastImKeyRegistrationAt < THROTTLE_MS) {
                return
            }
            lastImKeyRegistrationAt = now
        }

        // This thread needs no finally block because it has no flag to clear.
        Thread {
            val repository = FriendChatRepository(AuthBackendConfig.baseUrl(context))
            repository.ensureCurrentDeviceKeyRegistered(
                context = context,
                userToken = userToken,
                currentUserId = userId,
            )
        }.start()
    }
}
