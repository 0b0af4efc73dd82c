/*
 * Saves a trimmed voice transcript through the repository, then redraws the conversation on the UI
 * thread.
 */
package com.rennetro.app.ui.info

import android.util.Log

/** 持久化语音转写文本并刷新该会话 UI。 */
internal class VoiceTranscriptPersist(
    private val activity: FriendChatActivity,
    private val conversationId: String,
    private val messageId: String,
    private val trimmed: String,
) : () -> Unit {
    fun invokeBody() {
        // A failed save is only logged under the FriendChatVoice tag, so the redraw below still
        // runs either way.
        runCatching {
            activity.repository.persistVoiceTranscript(
                context = activity,
                currentUserId = activity.currentUserId,
                conversationId = conversationId,
                messageId = messageId,
                transcriptText = trimmed,
            )
        }.onFailure { throwable ->
            Log.e("FriendChatVoice", "persistVoiceTranscript failed", throwable)
        }
        activity.runOnUiThread {
            // Skipped once the activity is destroyed or finishing; otherwise it redraws without
            // scrolling or rebuilding the display.
            if (!activity.isDestroyed && !activity.isFinishing) {
                activity.renderLocalMessagesOnly(conversationId, scroll = false, rebuildDisplay = false)
            }
        }
    }

    override fun invoke() {
        invokeBody()
    }
}
