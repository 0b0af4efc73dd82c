/*
 * Passed to sendVoice as onMessagePrepared; it redraws the given conversation's local messages on
 * the UI thread with default options.
 */
package com.rennetro.app.ui.info

/** 语音消息准备好后刷新该会话的本地消息。 */
internal class VoiceSendSuccessCallback(
    private val activity: FriendChatActivity,
    private val resolvedConversationId: String,
) : () -> Unit {
    fun invokeBody() {
        activity.runOnUiThread {
            activity.renderLocalMessagesOnly(resolvedConversationId)
        }
    }

    override fun invoke() {
        invokeBody()
    }
}
