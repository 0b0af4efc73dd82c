/*
 * Serves as the message-update callback for a captured video send: on the UI thread, and only
 * while the activity is neither finishing nor destroyed, it replaces the current messages, redraws
 * the timeline and forces the view to the bottom.
 */
package com.rennetro.app.ui.info

internal class CapturedVideoTimeline(
    private val activity: FriendChatActivity
) : (List<FriendChatMessage>) -> Unit {
    override fun invoke(localMessages: List<FriendChatMessage>) {
        activity.runOnUiThread {
            if (activity.isDestroyed || activity.isFinishing) {
                return@runOnUiThread
            }
            activity.currentMessages = localMessages
            activity.renderTimeline(scrollToBottom = true)
            activity.scrollToBottom(force = true)
        }
    }
}
