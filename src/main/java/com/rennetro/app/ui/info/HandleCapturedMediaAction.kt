/*
 * Sends a captured photo or video into the open chat, blocking the calling thread while it
 * resolves the conversation and sends the media. Each media kind gets its own pair of callbacks,
 * which redraw the chat when the local record is inserted and when the message list changes. The
 * result is then reported on the UI thread: on success the chat is redrawn and a conversation-list
 * broadcast is sent, and on failure a toast is shown and the chat is redrawn.
 */
package com.rennetro.app.ui.info

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.UUID

internal class HandleCapturedMediaAction(
    private val conversationId: String?,
    private val activity: FriendChatActivity,
    private val isVideo: Boolean,
    private val videoClientMsgId: String?,
    private val uri: Uri,
    private val imageClientMsgId: String?
) : () -> Unit {
    /**
     * Resolves the conversation, sends the captured photo or video and refreshes the UI with the result.
     */
    override fun invoke() {
        // A null or blank id triggers ensureConversation with the activity's session. Because of
        // getOrThrow, a failure here throws out of invoke before anything is sent or shown.
        val resolvedConversationId = if (conversationId.isNullOrBlank()) {
            activity.repository.ensureConversation(
                activity,
                activity.sessionToken,
                activity.currentUserId,
                activity.friendId
            ).getOrThrow()
        } else {
            conversationId
        }
        // This id is set before sending, so a newly created conversation id stays on the activity
        // even if the send fails.
        activity.activeConversationId = resolvedConversationId
        val result = if (isVideo) {
            activity.repository.sendVideo(
                activity = activity,
                token = activity.sessionToken,
                currentUserId = activity.currentUserId,
                conversationId = resolvedConversationId,
                peerId = activity.friendId,
                localUri = uri,
                localMimeType = if (isVideo) "video/mp4" else "image/jpeg",
                clientMsgId = videoClientMsgId ?: UUID.randomUUID().toString(),
                onLocalInserted = CapturedVideoRenderLocal(activity, resolvedConversationId),
                onLocalMessagesUpdated = CapturedVideoTimeline(activity)
            )
        } else {
            activity.repository.sendImage(
                activity = activity,
                token = activity.sessionToken,
                currentUserId = activity.currentUserId,
                conversationId = resolvedConversationId,
                peerId = activity.friendId,
                localUri = uri,
                localMimeType = "image/jpeg",
                clientMsgId = imageClientMsgId ?: UUID.randomUUID().toString(),
                onLocalInserted = CapturedImageRenderLocal(activity, resolvedConversationId),
                onLocalMessagesUpdated = CapturedImageTimeline(activity)
            )
        }
        // On success, the chat is re-rendered with protectSending, and then the
        // conversation-list-changed action is broadcast, limited to this app's package and
        // carrying the conversationId extra.
        result.onSuccess {
            activity.runOnUiThread {
                activity.renderLocalMessagesOnly(resolvedConversationId, scrollToBottom = true, protectSending = true)
                activity.sendBroadcast(
                    Intent("com.rennetro.app.im.CONVERSATION_LIST_CHANGED")
                        .setPackage(activity.packageName)
                        .putExtra("conversationId", resolvedConversationId)
                )
                activity.scrollToBottom(force = true)
            }
        }.onFailure { error ->
            activity.runOnUiThread {
                // On failure, the error message or a fallback is shown as a toast, and the chat is
                // redrawn without forcing a scroll.
                Toast.makeText(activity, error.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                activity.renderLocalMessagesOnly(resolvedConversationId)
            }
        }
    }
}
