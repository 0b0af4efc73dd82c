/*
 * Forwards one local video file to a list of peers, handling one peer at a time on the calling
 * thread and looking up or creating each conversation before sending. When a peer is the friend
 * whose chat is open, a local bubble is shown first and repository callbacks redraw that chat;
 * other peers cause no UI updates. Success and failure counts and the first error message are
 * gathered across all peers and turned into a single toast at the end.
 */
package com.rennetro.app.ui.info

import android.net.Uri
import android.widget.Toast
import java.io.File
import java.util.UUID

internal class ForwardVideoFileAction(
    private val peerIds: List<String>,
    private val activity: FriendChatActivity,
    private val token: String,
    private val userId: String,
    private val file: File
) : () -> Unit {
    /**
     * Forwards the video to every distinct non-blank peer and reports the outcome in a toast.
     */
    override fun invoke() {
        // These tallies are updated in the result handlers below, and the summary toast reads them
        // only after every peer has been handled.
        var successCount = 0
        var failureCount = 0
        var firstError: String? = null
        // Ids are trimmed, blanks are dropped and duplicates are removed, so [" a", "a", "", "b"]
        // yields exactly two sends, to "a" and "b".
        peerIds.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { peerId ->
                val sharedClientMsgId = UUID.randomUUID().toString()
                // Only the peer matching the open chat gets an immediate bubble and UI callbacks.
                val isCurrentConversation = peerId == activity.friendId
                if (isCurrentConversation) {
                    // The bubble is posted before the conversation lookup and the send below, and
                    // it uses the same clientMsgId that is later handed to sendVideo.
                    activity.runOnUiThread {
                        if (activity.isDestroyed || activity.isFinishing) {
                            return@runOnUiThread
                        }
                        val localUri = Uri.fromFile(file)
                        activity.insertImmediateLocalVideoBubble(
                            clientMsgId = sharedClientMsgId,
                            localUri = localUri,
                            localMimeType = activity.resolveVideoMimeType(file)
                        )
                    }
                }
                // If this lookup fails, it counts as one failure for the peer and sendVideo is
                // skipped for that peer.
                activity.repository.ensureConversation(activity, token, userId, peerId)
                    .onSuccess { conversationId ->
                        val onLocalInserted = if (isCurrentConversation) {
                            // These callbacks are null for peers other than the open chat, so
                            // forwarding to them never redraws this screen.
                            ForwardVideoLocalInsertedCallback(activity, conversationId)
                        } else {
                            null
                        }
                        val onLocalMessagesUpdated = if (isCurrentConversation) {
                            ForwardVideoFileLocalMessagesUpdated(activity)
                        } else {
                            null
                        }
                        activity.repository.sendVideo(
                            activity = activity,
                            token = token,
                            currentUserId = userId,
                            conversationId = conversationId,
                            peerId = peerId,
                            localUri = Uri.fromFile(file),
                            localMimeType = activity.resolveVideoMimeType(file),
                            clientMsgId = sharedClientMsgId,
                            onLocalInserted = onLocalInserted,
                            onLocalMessagesUpdated = onLocalMessagesUpdated
                        )
                            .onSuccess {
                                successCount++
                            }
                            .onFailure { error ->
                                failureCount++
                                if (firstError == null) {
                                    // Only the first error message is kept, and later failures
                                    // just add to failureCount.
                                    firstError = error.message ?: "转发失败"
                                }
                            }
                    }
                    .onFailure { error ->
                        failureCount++
                        if (firstError == null) {
                            firstError = error.message ?: "会话创建失败"
                        }
                    }
            }
        // For example, 2 sent with 0 failed gives the plain success text, 2 sent with 1 failed
        // gives "已转发2个，1个失败", and 0 sent gives the first error. An empty peer list leaves both
        // counts at 0, so it reaches the else branch and shows the fallback text.
        activity.runOnUiThread {
            when {
                successCount > 0 && failureCount == 0 -> {
                    Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
                }

                successCount > 0 -> {
                    Toast.makeText(
                        activity,
                        "已转发${successCount}个，${failureCount}个失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                else -> {
                    Toast.makeText(activity, firstError ?: "转发失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
