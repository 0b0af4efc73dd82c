/*
 * Holds one conversation's loaded older page: messages, drafts, timeline rows and whether more
 * history remains.
 */
package com.rennetro.app.ui.info

internal data class PendingOlderPageUpdate(
    val conversationId: String,
    val messages: List<FriendChatMessage>,
    val drafts: List<PendingDraft>,
    val rows: List<FriendChatTimelineRow>,
    val hasMoreHistory: Boolean,
)
