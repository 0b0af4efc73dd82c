/*
 * Forwards one local image file to each selected peer and reports the combined result in one
 * toast. Each peer gets a conversation ensured, then sendImage; for the peer whose chat is open, a
 * bubble appears first and both sendImage callbacks update that screen. Counts and the first error
 * are gathered in the loop and read once it ends.
 */
package com.rennetro.app.ui.info

import android.net.Uri
import android.widget.Toast
import java.io.File
import java.util.UUID

internal class ForwardImageFileTask(
    private val peerIds: List<String>,
    private val activity: FriendChatActivity,
    private val token: String,
    private val userId: String,
    private val file: File,
) : () -> Unit {
    override fun invoke() {
        var okCount = 0
        var failCount = 0
        var firstError: String? = null
        // Trimming, dropping blanks and removing duplicates turns " a", "a", "" into a single send
        // to "a".
        peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { peerId ->
            val clientMsgId = UUID.randomUUID().toString()
            val isCurrentChat = peerId == activity.friendId
            // Forwarding into the open chat shows the bubble before the upload finishes.
            if (isCurrentChat) {
                activity.runOnUiThread {
                    // The activity may be closing by the time this runs, so the bubble is skipped
                    // in that case.
                    if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
                    activity.insertImmediateLocalImageBubble(
                        clientMsgId = clientMsgId,
                        imageUri = Uri.fromFile(file),
                        mimeType = "image/jpeg",
                    )
                }
            }
            // A conversation failure counts once and skips the send, and peers other than the open
            // chat get null callbacks.
            activity.repository.ensureConversation(activity, token, userId, peerId).onSuccess { conversationId ->
                activity.repository.sendImage(
                    activity = activity,
                    token = token,
                    currentUserId = userId,
                    conversationId = conversationId,
                    peerId = peerId,
                    localUri = Uri.fromFile(file),
                    clientMsgId = clientMsgId,
                    onLocalInserted = if (isCurrentChat) ForwardImageLocalInsertedCallback(activity, conversationId) else null,
                    onLocalMessagesUpdated = if (isCurrentChat) ForwardImageMessagesUpdatedCallback(activity) else null,
                ).onSuccess { okCount += 1 }
                    .onFailure {
                        failCount += 1
                        if (firstError == null) firstError = it.message ?: "转发失败"
                    }
            }.onFailure {
                failCount += 1
                if (firstError == null) firstError = it.message ?: "会话创建失败"
            }
        }
        activity.runOnUiThread {
            when {
                // Example: 2 sent and 1 failed shows both counts; none sent shows the first error,
                // or a fixed fallback if there is none.
                okCount > 0 && failCount == 0 -> Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
                okCount > 0 -> Toast.makeText(activity, "已转发${okCount}个，${failCount}个失败", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(activity, firstError ?: "转发失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
