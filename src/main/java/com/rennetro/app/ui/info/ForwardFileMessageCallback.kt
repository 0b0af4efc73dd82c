/*
 * Forwards one picked file to several peers. For each peer it first ensures a conversation exists,
 * then sends the file into it, tallying results and keeping only the first error text. It reports
 * once on the UI thread.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

internal class ForwardFileMessageCallback(
    private val peerIds: List<String>,
    private val activity: FriendChatActivity,
    private val token: String,
    private val userId: String,
    private val selection: PendingForwardFileSelection,
) : () -> Unit {
    override fun invoke() {
        var successCount = 0
        var failureCount = 0
        var firstError: String? = null

        // Blank ids are dropped and duplicates are sent to only once, so " a" and "a" count as one
        // target.
        peerIds.map(String::trim).filter(String::isNotEmpty).distinct().forEach { targetPeerId ->
            val ensured = activity.repository.ensureConversation(activity, token, userId, targetPeerId)
            val targetConversationId = ensured.getOrElse { error ->
                failureCount += 1
                if (firstError == null) {
                    firstError = error.message ?: "会话创建失败"
                }
                // A failed conversation skips the send for this peer only; the loop goes on to the
                // next peer.
                return@forEach
            }

            activity.repository.sendFile(
                context = activity,
                token = token,
                currentUserId = userId,
                conversationId = targetConversationId,
                peerUserId = targetPeerId,
                uri = android.net.Uri.fromFile(selection.file),
                name = selection.displayName,
                mimeType = selection.mimeType,
            ).onSuccess {
                successCount += 1
            }.onFailure { error ->
                failureCount += 1
                if (firstError == null) {
                    firstError = error.message ?: "转发失败"
                }
            }
        }

        activity.runOnUiThread {
            if (successCount > 0 && failureCount == 0) {
                Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
            } else if (successCount > 0) {
                Toast.makeText(activity, "已转发${successCount}个，${failureCount}个失败", Toast.LENGTH_SHORT).show()
            } else {
                // When all fail, shows the first error seen, whether from conversation setup or
                // sending; an empty peer list leaves it null, so the generic text shows.
                Toast.makeText(activity, firstError ?: "转发失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
