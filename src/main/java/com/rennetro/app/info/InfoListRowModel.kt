package com.rennetro.app.info

/**
 * One row of a conversation list (home messages tab, conversation search). A data class, so the
 * list adapter's diff sees a changed count, preview or pin state as a changed row.
 */
data class InfoListRowModel(
    val stableId: String,
    val title: String,
    val preview: String,
    val timeText: String,
    val unreadCount: Int,
    val isModelChat: Boolean,
    val isPinned: Boolean,
    val showMutedUnreadDot: Boolean,
    val avatarInitial: String,
    val avatarUrl: String,
    val avatarVersion: String,
)
