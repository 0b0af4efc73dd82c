/*
 * Groups a nullable peer id, last message text and type, timestamp and unread count.
 */
package com.rennetro.app.ui.info

internal data class ConversationPreviewState(
    val peerUserId: String?,
    val lastMessage: String,
    val lastMessageType: String,
    val lastTimeMillis: Long,
    val unreadCount: Int,
)
