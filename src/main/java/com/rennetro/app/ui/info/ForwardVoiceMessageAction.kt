/*
 * Forwards one recorded voice file, with its duration, to each listed peer in turn, making sure a
 * conversation exists before each sendVoice call. Unlike the video forward, it shows no local
 * bubble and passes no UI callbacks, so the open chat is not redrawn here. A single summary toast
 * built from the per-peer tallies reports the outcome.
 */
package com.rennetro.app.ui.info

import android.widget.Toast
import java.io.File

internal class ForwardVoiceMessageAction(
    private val peerIds: List<String>,
    private val activity: FriendChatActivity,
    private val token: String,
    private val userId: String,
    private val file: File,
    private val durationMs: Int
) : () -> Unit {
    /**
     * Forwards the voice message to every distinct non-blank peer and reports the outcome in a toast.
     */
    override fun invoke() {
        // A failed conversation lookup and a failed send each add one failure, and only the first
        // error message is kept.
        var successCount = 0
        var failureCount = 0
        var firstError: String? = null
        // Peers are normalised the same way as in the video forward: " x" and "x" receive one
        // voice message, and blank ids are skipped.
        peerIds.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { peerId ->
                activity.repository.ensureConversation(activity, token, userId, peerId)
                    .onSuccess { conversationId ->
                        activity.repository.sendVoice(
                        context = activity,
                        sessionToken = token,
                        currentUserId = userId,
                        conversationId = conversationId,
                        friendId = peerId,
                        audioFile = file,
                        durationMs = durationMs
                        )
                            .onSuccess {
                                successCount++
                            }
                            .onFailure { error ->
                                failureCount++
                                if (firstError == null) {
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
        // When nothing was sent, including an empty peer list that leaves 0 successes and 0
        // failures, the else branch runs.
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
                    // Unlike the video forward, this text puts a voice-specific label in front of
                    // the first error or the fallback text.
                    Toast.makeText(
                        activity,
                        "转发语音失败：${firstError ?: "转发失败"}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
