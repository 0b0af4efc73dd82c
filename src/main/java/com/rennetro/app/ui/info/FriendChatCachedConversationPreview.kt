/*
 * Pairs a conversation's id and peer with its cached list summary.
 */
package com.rennetro.app.ui.info

data class FriendChatCachedConversationPreview(
    val conversationId: String,
    val peerUserId: String?,
    val summary: FriendChatConversationSummary
)
