/*
 * Replaces the open chat's messages with the given local list on the UI thread, redraws keeping
 * the viewport, then scrolls to the bottom.
 */
package com.rennetro.app.ui.info

internal class ForwardImageMessagesUpdatedCallback(
    private val activity: FriendChatActivity,
) : (List<FriendChatMessage>) -> Unit {
    override fun invoke(localMessages: List<FriendChatMessage>) {
        activity.runOnUiThread {
            if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
            activity.currentMessages = localMessages
            activity.renderTimeline(preserveViewport = true)
            activity.scrollToBottom(animated = true)
        }
    }
}
