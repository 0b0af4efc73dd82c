/*
 * Keeps chat data in process memory in three concurrent maps. Conversation ids are keyed by owner
 * user plus peer user, full message lists by owner plus conversation, and recent lists by owner,
 * conversation and limit. All parts are joined with '#'. Callers store and read lists directly,
 * and invalidateConversation drops both kinds of message list for one conversation.
 */
package com.rennetro.app.ui.info

import java.util.concurrent.ConcurrentHashMap

internal object FriendChatMemoryCache {
    private val conversationIds = ConcurrentHashMap<String, String>()
    private val messages = ConcurrentHashMap<String, List<FriendChatMessage>>()
    private val recentMessages = ConcurrentHashMap<String, List<FriendChatMessage>>()

    fun conversationId(ownerUserId: String, peerUserId: String): String? =
        conversationIds["$ownerUserId#$peerUserId"]

    fun putConversationId(ownerUserId: String, peerUserId: String, conversationId: String) {
        conversationIds["$ownerUserId#$peerUserId"] = conversationId
    }

    fun messages(ownerUserId: String, conversationId: String): List<FriendChatMessage>? =
        messages["$ownerUserId#$conversationId"]

    fun putMessages(
        ownerUserId: String,
        conversationId: String,
        rows: List<FriendChatMessage>,
    ) {
        messages["$ownerUserId#$conversationId"] = rows
    }

    fun recentMessages(
        ownerUserId: String,
        conversationId: String,
        limit: Int,
    ): List<FriendChatMessage>? =
        recentMessages["$ownerUserId#$conversationId#$limit"]

    fun putRecentMessages(
        ownerUserId: String,
        conversationId: String,
        limit: Int,
        rows: List<FriendChatMessage>,
    ) {
        recentMessages["$ownerUserId#$conversationId#$limit"] = rows
    }

    fun invalidateConversation(ownerUserId: String, conversationId: String) {
        if (ownerUserId.isBlank() || conversationId.isBlank()) return
        messages.remove("$ownerUserId#$conversationId")
        val recentPrefix = "$ownerUserId#$conversationId#"
        // Removes every cached limit for this conversation. The trailing '#' keeps conversation
        // "c1" from also matching keys of "c12".
        recentMessages.keys.removeIf { key -> key.startsWith(recentPrefix) }
    }
}
