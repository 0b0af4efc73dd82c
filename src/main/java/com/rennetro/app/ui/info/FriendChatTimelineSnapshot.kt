package com.rennetro.app.ui.info

import java.util.concurrent.ConcurrentHashMap

/** What a chat screen last showed for a conversation: its messages, rows and history flag. */
data class FriendChatTimelineSnapshot(
    val messages: List<FriendChatMessage>,
    val rows: List<FriendChatTimelineRow>,
    val hasMoreHistory: Boolean,
)

/** Process-wide, keyed owner#conversation like FriendChatMemoryCache, so a reopened chat shows at once. */
object FriendChatTimelineSnapshotCache {
    private val snapshots = ConcurrentHashMap<String, FriendChatTimelineSnapshot>()

    fun get(ownerUserId: String, conversationId: String): FriendChatTimelineSnapshot? =
        snapshots["$ownerUserId#$conversationId"]

    fun put(ownerUserId: String, conversationId: String, snapshot: FriendChatTimelineSnapshot) {
        snapshots["$ownerUserId#$conversationId"] = snapshot
    }
}
