/*
 * Holds one conversation-list row with the peer and avatar, last message, unread count, and pin
 * and mute flags.
 */
package com.rennetro.app.info

data class InfoConversationPreview(
    val conversationId: String,
    val peerUserId: String?,
    val peerName: String?,
    val peerAvatarUrl: String,
    val peerAvatarVersion: String,
    val lastMessageType: String,
    val lastMessage: String,
    val lastTimeMillis: Long,
    val unreadCount: Int,
    val isPinned: Boolean,
    val isMuted: Boolean,
    val type: String
)
