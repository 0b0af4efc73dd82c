/*
 * Forwards a merged chat-record payload to each selected peer and leaves multi-select mode if
 * anything was sent. For the peer whose chat is open, it inserts a bubble at once under a fresh
 * client id. After a successful send to that peer, it redraws the local messages and scrolls to
 * the bottom. Counts and the first error from the loop pick the final toast.
 */
package com.rennetro.app.ui.info

import android.widget.Toast
import java.util.UUID

internal class ForwardMergedTask(
    private val peerIds: List<String>,
    private val activity: FriendChatActivity,
    private val token: String,
    private val userId: String,
    private val payloadText: String,
) : () -> Unit {
    override fun invoke() {
        var okCount = 0
        var failCount = 0
        var firstError: String? = null
        // Peers are trimmed, blanks dropped and duplicates removed before any send.
        peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { peerId ->
            val clientMsgId = UUID.randomUUID().toString()
            val isCurrent = peerId == activity.friendId
            if (isCurrent) {
                activity.runOnUiThread {
                    // No bubble is inserted once the activity is finishing or destroyed.
                    if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
                    activity.insertImmediateLocalMergedForwardBubble(clientMsgId, payloadText)
                }
            }
            activity.repository.ensureConversation(activity, token, userId, peerId).onSuccess { conversationId ->
                activity.repository.sendMergedForward(
                    context = activity,
                    apiToken = token,
                    myNexlessUserId = userId,
                    conversationId = conversationId,
                    friendNexlessUserId = peerId,
                    payloadText = payloadText,
                    clientMsgId = clientMsgId,
                ).onSuccess {
                    // Only a successful send to the open chat triggers the redraw; other peers
                    // just add to the count.
                    okCount += 1
                    if (isCurrent) {
                        activity.runOnUiThread {
                            if (!activity.isDestroyed && !activity.isFinishing) {
                                activity.renderLocalMessagesOnly(
                                    conversationId = conversationId,
                                    markRead = true,
                                    fromInitialOpen = true,
                                )
                                activity.scrollToBottom(force = true)
                            }
                        }
                    }
                }.onFailure {
                    failCount += 1
                    if (firstError == null) firstError = it.message ?: "转发失败"
                }
            }.onFailure {
                // A conversation failure counts once, and sendMergedForward is not called for that
                // peer.
                failCount += 1
                if (firstError == null) firstError = it.message ?: "会话创建失败"
            }
        }
        activity.runOnUiThread {
            when {
                // Full success leaves multi-select and delays its toast 200 ms on mainHandler;
                // partial success leaves it and toasts at once; zero successes keep multi-select
                // and show the first error.
                okCount > 0 && failCount == 0 -> {
                    activity.exitMultiSelectMode()
                    activity.mainHandler.postDelayed({
                        Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
                    }, 200L)
                }
                okCount > 0 -> {
                    activity.exitMultiSelectMode()
                    Toast.makeText(activity, "已转发${okCount}个，${failCount}个失败", Toast.LENGTH_SHORT).show()
                }
                else -> Toast.makeText(activity, "转发聊天记录失败：${firstError ?: "转发失败"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
