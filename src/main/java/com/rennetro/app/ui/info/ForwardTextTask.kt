/*
 * Sends the same text to each selected peer and shows one summary toast. Each cleaned, distinct
 * peer gets a conversation ensured, then sendText; there is no local bubble, redraw or
 * multi-select change.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

internal class ForwardTextTask(
    private val peerIds: List<String>,
    private val activity: FriendChatActivity,
    private val token: String,
    private val userId: String,
    private val content: String,
) : () -> Unit {
    override fun invoke() {
        var okCount = 0
        var failCount = 0
        var firstError: String? = null
        // " b" and "b" collapse into one send after trimming and removing duplicates.
        peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { peerId ->
            activity.repository.ensureConversation(activity, token, userId, peerId).onSuccess { conversationId ->
                activity.repository.sendText(
                    context = activity,
                    apiToken = token,
                    myNexlessUserId = userId,
                    conversationId = conversationId,
                    friendNexlessUserId = peerId,
                    content = content,
                ).onSuccess { okCount += 1 }
                    .onFailure {
                        failCount += 1
                        if (firstError == null) firstError = it.message ?: "转发失败"
                    }
            }.onFailure {
                // A conversation failure counts once and skips sendText for that peer.
                failCount += 1
                if (firstError == null) firstError = it.message ?: "会话创建失败"
            }
        }
        activity.runOnUiThread {
            when {
                // Only full success delays its toast, by 200 ms through mainHandler. Example: 1
                // sent and 2 failed shows both counts; 0 sent shows the first error with a
                // text-specific prefix.
                okCount > 0 && failCount == 0 -> {
                    activity.mainHandler.postDelayed({
                        Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
                    }, 200L)
                }
                okCount > 0 -> {
                    Toast.makeText(activity, "已转发${okCount}个，${failCount}个失败", Toast.LENGTH_SHORT).show()
                }
                else -> Toast.makeText(activity, "转发文字失败：${firstError ?: "转发失败"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
