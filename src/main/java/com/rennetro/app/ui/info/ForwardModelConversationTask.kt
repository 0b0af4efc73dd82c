/*
 * Forwards one merged payload text to each chosen peer, first ensuring a conversation with that
 * peer, then reports the outcome in a single toast. Every processed peer counts as exactly one
 * success or one failure, and only the first error message is kept for display.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

internal class ForwardModelConversationTask(
    private val peerIds: List<String>,
    private val activity: ModelChatActivity,
    private val token: String,
    private val userId: String,
    private val payloadText: String,
) : () -> Unit {

    override fun invoke() {
        var successCount = 0
        var failureCount = 0
        var firstError: String? = null
        // Peer ids are trimmed, blanks are dropped and duplicates are removed, so "a" and " a "
        // are forwarded to only once.
        peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { peerUid ->
            val conversation = activity.repository.ensureConversation(
                activity,
                token,
                userId,
                peerUid,
            )
            // A peer whose conversation cannot be set up counts as failed and is not sent the
            // forward.
            if (conversation.isFailure) {
                failureCount += 1
                if (firstError == null) {
                    firstError = conversation.exceptionOrNull()?.message ?: "会话创建失败"
                }
                return@forEach
            }
            val conversationId = conversation.getOrThrow()
            val forward = activity.repository.sendMergedForward(
                activity,
                token,
                userId,
                conversationId,
                peerUid,
                payloadText,
            )
            if (forward.isSuccess) {
                successCount += 1
            } else {
                failureCount += 1
                if (firstError == null) {
                    firstError = forward.exceptionOrNull()?.message ?: "转发失败"
                }
            }
        }
        activity.runOnUiThread {
            // If every peer succeeded, a plain success toast appears. A mix shows both counts, for
            // example 2 sent and 1 failed. With no successes the first error is shown; an empty
            // peer list also ends here, with the fallback text.
            when {
                successCount > 0 && failureCount == 0 -> {
                    Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
                }
                successCount > 0 -> {
                    Toast.makeText(activity, "已转发${successCount}个，${failureCount}个失败", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(activity, firstError ?: "转发失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
