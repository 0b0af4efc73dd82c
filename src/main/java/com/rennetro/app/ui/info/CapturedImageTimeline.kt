/*
 * Serves as the message-update callback for a captured image send: on the UI thread, unless the
 * activity is finishing or destroyed, it stores the given list, redraws the timeline and forces a
 * scroll to the bottom.
 */
package com.rennetro.app.ui.info

internal class CapturedImageTimeline(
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
