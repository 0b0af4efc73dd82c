package com.rennetro.app.ui.info

/**
 * Video capture's local-insert callback. It is the variant that passes protectSending = true.
 */
internal class CapturedVideoRenderLocal(
    private val activity: FriendChatActivity,
    private val resolvedConversationId: String
) : () -> Unit {
    /**
     * Re-renders the local messages on the UI thread unless the activity is going away.
     */
    override fun invoke() {
        activity.runOnUiThread {
            // Skips drawing once the activity is destroyed or finishing, because the callback may
            // arrive late.
            if (activity.isDestroyed || activity.isFinishing) {
                return@runOnUiThread
            }
            activity.renderLocalMessagesOnly(resolvedConversationId, scrollToBottom = true, protectSending = true)
            activity.scrollToBottom(force = true)
        }
    }
}
