package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent

/**
 * Publishes the total unread count of friend chats for the home tab badge, as a broadcast kept
 * inside the app.
 */
object FriendChatUnreadBadgeCoordinator {
    const val ACTION_UNREAD_COUNT_CHANGED = "com.rennetro.app.im.UNREAD_COUNT_CHANGED"
    const val EXTRA_UNREAD_COUNT = "unreadCount"

    fun sync(context: Context, unreadCount: Int) {
        val appContext = context.applicationContext
        appContext.sendBroadcast(
            Intent(ACTION_UNREAD_COUNT_CHANGED)
                .setPackage(appContext.packageName)
                .putExtra(EXTRA_UNREAD_COUNT, unreadCount.coerceAtLeast(0))
        )
    }
}
