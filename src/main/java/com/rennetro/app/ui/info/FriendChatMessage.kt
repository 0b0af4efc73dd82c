/*
 * One chat message, with server sequence and time, direction, optional peer, and a draft flag that
 * defaults to false.
 */
package com.rennetro.app.ui.info

data class FriendChatMessage(
    val msgId: String,
    val conversationId: String,
    val senderId: String,
    val peerUserId: String?,
    val text: String,
    val msgType: String,
    val serverSeq: Long,
    val serverTimeMs: Long,
    val isOutgoing: Boolean,
    val isLocalDraft: Boolean = false,
)
