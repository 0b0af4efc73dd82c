/*
 * Deletes chosen messages from local storage one repository call at a time, recording each failure
 * with its message id rather than stopping, then settles the screen on the UI thread, dropping the
 * result if the activity is closing or another conversation is open.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

internal class DeleteSelectedMessagesCallback(
    private val persistedTargets: List<FriendChatMessage>,
    private val activity: FriendChatActivity,
    private val conversationId: String,
    private val idsToDelete: Set<String>,
    private val previousMessages: List<FriendChatMessage>,
    private val previousDrafts: List<PendingDraft>,
) : () -> Unit {
    override fun invoke() {
        val failures = buildList {
        persistedTargets.forEach { message ->
            runCatching {
                activity.repository.removeLocalMessage(
                    context = activity,
                    userId = activity.currentUserId,
                    conversationId = conversationId,
                    msgId = message.msgId,
                    localMessageFallback = message,
                )
            }.onFailure { add(message.msgId to it) }
        }
    }

    activity.runOnUiThread {
        if (activity.isDestroyed || activity.isFinishing) {
            return@runOnUiThread
        }
        // A null active id becomes an empty string and so never matches.
        if (activity.activeConversationId?.trim().orEmpty() != conversationId) {
            return@runOnUiThread
        }

        if (failures.isEmpty()) {
            // Success needs no redraw; only the optimistic hide marks are cleared.
            idsToDelete.forEach { activity.optimisticallyHiddenMessageIds.remove(it) }
            Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
            return@runOnUiThread
        }

        // Any failure puts back only the messages whose removal failed, then re-syncs the
        // cache and redraws.
        val failedIds = failures.map { it.first }.toSet()
        val shownIds = activity.currentMessages.map { it.msgId }.toSet()
        // Ids already shown are skipped, so a failed message still on screen is not added twice.
        activity.currentMessages = activity.currentMessages +
            previousMessages.filter { it.msgId in failedIds && it.msgId !in shownIds }
        // Drafts come back as the whole earlier list, whichever messages failed.
        activity.pendingDrafts = previousDrafts
        idsToDelete.forEach { activity.optimisticallyHiddenMessageIds.remove(it) }
        activity.syncConversationSnapshotCache(conversationId)
        activity.renderTimeline()
        // Shows the first failure's text, or the fallback when it has none.
        Toast.makeText(activity, failures.firstOrNull()?.second?.message ?: "删除失败", Toast.LENGTH_SHORT).show()
    }
    }
}
