/*
 * Data for a conversation list row: preview, last message type, time and unread count.
 */
package com.rennetro.app.ui.info

data class FriendChatConversationSummary(
    val previewText: String = "",
    val lastMessageType: String = "",
    val lastTimeMillis: Long = 0L,
    val unreadCount: Int = 0
)
