/*
 * Sends one text to a list of peers one by one, first making sure a conversation exists with each,
 * then shows a single toast on the UI thread that sums up the result. Peer ids are trimmed, blank
 * ones are dropped and duplicates are removed before sending.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

/** 把模型回复作为文本转发给联系人。 */
internal class ModelChatForwardReplyTask(
    private val peerIds: List<String>,
    private val activity: ModelChatActivity,
    private val token: String,
    private val userId: String,
    private val content: String
) : () -> Unit {
    /** 逐个转发，并在主线程提示转发结果。 */
    override fun invoke() {
        val activity = activity
        val token = token
        val userId = userId
        val content = content

        // Tallies for the toast. Only the first error message is kept, so later failures add to
        // the count but not to the text.
        var successCount = 0
        var failureCount = 0
        var firstError: String? = null
        peerIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { peerId ->
                // 逐个联系人复用正常私聊发送接口。
                val conversation = activity.repository.ensureConversation(activity, token, userId, peerId)
                // If the conversation cannot be created, this counts as one failure and nothing is
                // sent to that peer.
                conversation.onSuccess { conversationId ->
                    activity.repository.sendText(activity, token, userId, conversationId, peerId, content)
                        .onSuccess { successCount++ }
                        .onFailure { throwable ->
                            failureCount++
                            if (firstError == null) firstError = throwable.message ?: "转发失败"
                        }
                }.onFailure { throwable ->
                    failureCount++
                    if (firstError == null) firstError = throwable.message ?: "会话创建失败"
                }
            }

        // This lambda can run off the main thread, so the toast is posted to the UI thread.
        activity.runOnUiThread {
            if (successCount > 0 && failureCount == 0) {
                Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
            } else if (successCount > 0) {
                // Mixed outcome, e.g. 2 sent and 1 failed gives "已转发2个，1个失败".
                Toast.makeText(activity, "已转发${successCount}个，${failureCount}个失败", Toast.LENGTH_SHORT).show()
            } else {
                // No successes. An empty or all-blank peer list also ends here, with no error
                // recorded, so the default text is shown.
                Toast.makeText(activity, firstError ?: "转发失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
