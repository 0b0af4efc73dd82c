package com.rennetro.app.ui.info

/**
 * Image capture's local-insert callback. Unlike the video variant, it leaves protectSending at its
 * default.
 */
internal class CapturedImageRenderLocal(
    private val activity: FriendChatActivity,
    private val resolvedConversationId: String
) : () -> Unit {
    /**
     * Re-renders the local messages on the UI thread unless the activity is going away.
     */
    override fun invoke() {
        activity.runOnUiThread {
            // No drawing happens once the activity is destroyed or finishing.
            if (activity.isDestroyed || activity.isFinishing) {
                return@runOnUiThread
            }
            activity.renderLocalMessagesOnly(resolvedConversationId, scrollToBottom = true)
            activity.scrollToBottom(force = true)
        }
    }
}
