/*
 * Resolves or creates the conversation, records it as active, and sends the audio file through the
 * repository, posting every UI step with runOnUiThread. Both outcome branches first check whether
 * a revocation was queued for this clientMsgId while the send was running. If one was queued, that
 * request takes over in place of the normal refresh or error toast. The prepared and failed
 * callbacks given to sendVoice redraw the view separately from the final result.
 */
package com.rennetro.app.ui.info

import android.content.Intent
import android.widget.Toast
import java.io.File

/** Sends a recorded voice clip, ensuring the conversation exists first. */
internal class VoiceRecordingSend(
    private val conversationId: String?,
    private val activity: FriendChatActivity,
    private val file: File,
    private val durationMs: Long,
    private val quote: FriendChatTextContent.Quote?,
    private val clientMsgId: String,
    private val queuedRevocationSourceMessage: FriendChatMessage,
) : () -> Unit {
    fun invokeBody() {
        // A null or blank id triggers ensureConversation; getOrThrow then throws any failure out
        // of invokeBody, so neither outcome branch runs.
        val resolvedConversationId =
            conversationId?.takeIf { it.isNotBlank() }
                ?: activity.repository.ensureConversation(
                    activity,
                    activity.sessionToken,
                    activity.currentUserId,
                    activity.friendId,
                ).getOrThrow()
        // Set before the send starts, so the activity holds the resolved id while the upload is in
        // progress.
        activity.activeConversationId = resolvedConversationId
        // durationMs is narrowed to Int here, and the same clientMsgId is the key that is checked
        // later in pendingVoiceSendRevocations.
        val result =
            activity.repository.sendVoice(
                context = activity,
                sessionToken = activity.sessionToken,
                currentUserId = activity.currentUserId,
                conversationId = resolvedConversationId,
                friendId = activity.friendId,
                audioFile = file,
                durationMs = durationMs.toInt(),
                quote = quote,
                clientMsgId = clientMsgId,
                onMessagePrepared = VoiceSendSuccessCallback(activity, resolvedConversationId),
                onMessageFailed = VoiceSendFailureCallback(activity),
            )
        result.onSuccess { message ->
            activity.runOnUiThread {
                // remove returns true only if a revocation was queued for this clientMsgId, and it
                // clears that entry so it is handled once.
                if (activity.pendingVoiceSendRevocations.remove(clientMsgId)) {
                    // The queued message is copied with the resolved id, so the revocation targets
                    // the conversation that was actually used.
                    activity.continuePendingVoiceSendRevocation(
                        conversationId = resolvedConversationId,
                        message = queuedRevocationSourceMessage.copy(conversationId = resolvedConversationId),
                    )
                    return@runOnUiThread
                }
                // On a normal success, the conversation is redrawn and scrolled while the bottom
                // is kept in view.
                activity.renderLocalMessagesOnly(resolvedConversationId, scroll = true, keepBottom = true)
                // Tells receivers that the conversation list changed; setPackage limits delivery
                // to this app's package.
                activity.sendBroadcast(
                    Intent("com.rennetro.app.im.CONVERSATION_LIST_CHANGED")
                        .setPackage(activity.packageName)
                        .putExtra("conversationId", resolvedConversationId),
                )
                activity.scrollToBottom(animated = true)
            }
        }
        result.onFailure { error ->
            activity.runOnUiThread {
                // When a revocation was queued and the send failed, only the local placeholder is
                // dropped: its id leaves the hidden set and the message list.
                if (activity.pendingVoiceSendRevocations.remove(clientMsgId)) {
                    activity.optimisticallyHiddenMessageIds.remove(clientMsgId)
                    activity.currentMessages =
                        activity.currentMessages.filterNot { it.msgId == clientMsgId }
                    // With a non-blank id, the snapshot cache and the local render are refreshed
                    // without scrolling; otherwise the whole timeline is redrawn.
                    if (resolvedConversationId.isNotBlank()) {
                        activity.syncConversationSnapshotCache(resolvedConversationId)
                        activity.renderLocalMessagesOnly(
                            conversationId = resolvedConversationId,
                            scroll = false,
                            keepBottom = false,
                        )
                    } else {
                        activity.renderTimeline()
                    }
                    return@runOnUiThread
                }
                // Without a queued revocation, the error text or the fallback text is shown as a
                // toast, and the conversation is redrawn with default options.
                Toast.makeText(activity, error.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                activity.renderLocalMessagesOnly(resolvedConversationId)
            }
        }
    }

    override fun invoke() {
        invokeBody()
    }
}
