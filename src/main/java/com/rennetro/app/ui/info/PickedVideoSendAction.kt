/*
 * Sends a picked video the same way: it resolves or creates the conversation, sets it as active,
 * and calls sendVideo with callbacks that redraw the local copy of the message. On success it
 * re-renders, broadcasts a conversation-list change limited to this package and scrolls; on
 * failure it shows the error message, or a fallback text, and re-renders.
 */
package com.rennetro.app.ui.info

import android.content.Intent
import android.widget.Toast

class PickedVideoSendAction(
    private val conversationId: String?, private val activity: FriendChatActivity, private val item: ChatMediaSelectionResult, private val clientMsgId: String
) : () -> Unit {
    override fun invoke() {
        // With no catch in invoke, a failure from getOrThrow ends the call before sendVideo runs.
        val resolvedConversationId = if (!conversationId.isNullOrBlank()) conversationId else run {
            val result = activity.repository.ensureConversation(activity, activity.sessionToken, activity.currentUserId, activity.friendId)
            result.getOrThrow()
        }
        activity.activeConversationId = resolvedConversationId
        // The callbacks get the resolved id, not the possibly blank constructor one, so they
        // render the conversation being written to.
        activity.repository.sendVideo(activity, activity.sessionToken, activity.currentUserId, resolvedConversationId, activity.friendId, item.uri, item.mimeType, clientMsgId, onLocalInserted = VideoSentRenderAction(activity, resolvedConversationId), onLocalMessagesUpdated = VideoSentTimelineAction(activity)).fold(
            onSuccess = { sendResult -> activity.runOnUiThread { activity.renderLocalMessagesOnly(resolvedConversationId, stateChanged = true, scrollToBottom = true); activity.sendBroadcast(Intent("com.rennetro.app.im.CONVERSATION_LIST_CHANGED").setPackage(activity.packageName).putExtra("conversationId", resolvedConversationId)); activity.scrollToBottom(force = true) } },
            onFailure = { error -> activity.runOnUiThread { Toast.makeText(activity, error.message ?: "视频发送失败", Toast.LENGTH_SHORT).show(); activity.renderLocalMessagesOnly(resolvedConversationId) } }
        )
    }
}
