/*
 * Sends one exported file to several chat peers in turn on the calling thread, then shows a single
 * summary toast. For each peer it first ensures a conversation through the friend chat repository,
 * then sends the file as a file Uri with the export's name and MIME type. A failure at either step
 * is counted and the loop moves on to the next peer.
 */
package com.rennetro.app.ui.assistant

import android.net.Uri
import android.widget.Toast
import com.rennetro.app.ui.info.FriendChatRepository
import java.io.File

internal class ForwardFileToPeersAction(
    private val peerIds: List<String>,
    private val activity: MeetingDetailActivity,
    private val token: String,
    private val userId: String,
    private val file: File,
    private val export: MeetingDetailActivity.PendingExportFile
) : () -> Unit {
    override fun invoke() {
        // Ids are trimmed, blanks are dropped and duplicates are removed, so a peer given as " a"
        // and "a" gets the file once.
        val targetPeerIds = peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        var successCount = 0
        var failureCount = 0
        // Only the first error message is kept, and it is shown only when nothing succeeded.
        var firstError: String? = null
        targetPeerIds.forEach { peerId ->
            val conversationResult = activity.friendChatRepository.ensureConversation(activity, token, userId, peerId)
            conversationResult.fold(
                onSuccess = { conversationId ->
                    val sendResult = activity.friendChatRepository.sendFile(
                        context = activity,
                        token = token,
                        currentUserId = userId,
                        conversationId = conversationId,
                        peerUserId = peerId,
                        uri = Uri.fromFile(file),
                        name = export.fileName,
                        mimeType = export.mimeType
                    )
                    sendResult.fold(
                        onSuccess = {
                            successCount += 1
                        },
                        onFailure = { error ->
                            failureCount += 1
                            if (firstError == null) firstError = error.message ?: "转发失败"
                        }
                    )
                },
                onFailure = { error ->
                    failureCount += 1
                    if (firstError == null) firstError = error.message ?: "会话创建失败"
                }
            )
        }
        activity.runOnUiThread {
            // Example: with 3 peers and 2 successful sends the toast reads "已转发2个，1个失败". An empty
            // peer list leaves both counts at zero, so it shows the generic failure text.
            when {
                successCount > 0 && failureCount == 0 -> Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
                successCount > 0 -> Toast.makeText(activity, "已转发${successCount}个，${failureCount}个失败", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(activity, firstError ?: "转发失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
