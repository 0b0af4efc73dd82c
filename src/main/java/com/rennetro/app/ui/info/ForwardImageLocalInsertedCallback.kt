/*
 * After a forwarded image is inserted locally, redraws the conversation from local messages only,
 * keeping the viewport and reporting more history, then scrolls to the bottom.
 */
package com.rennetro.app.ui.info

internal class ForwardImageLocalInsertedCallback(
    private val activity: FriendChatActivity,
    private val conversationId: String,
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
            activity.renderLocalMessagesOnly(
                conversationId = conversationId,
                preserveViewport = true,
                hasMoreOverride = true,
            )
            activity.scrollToBottom(animated = true)
        }
    }
}
