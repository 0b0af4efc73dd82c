/*
 * Passed to sendVideo only when forwarding into the open chat. On the UI thread, unless the
 * activity is finishing or destroyed, it replaces the message list, redraws the timeline and
 * forces a scroll to the bottom.
 */
package com.rennetro.app.ui.info

internal class ForwardVideoFileLocalMessagesUpdated(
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
