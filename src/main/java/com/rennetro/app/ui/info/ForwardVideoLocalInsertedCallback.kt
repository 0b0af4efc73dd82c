/*
 * When invoked, redraws the given conversation from local messages on the UI thread, marking it
 * read, and forces a scroll to the bottom, doing nothing if the activity is finishing or
 * destroyed.
 */
package com.rennetro.app.ui.info

internal class ForwardVideoLocalInsertedCallback(
    private val activity: FriendChatActivity,
    private val conversationId: String,
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
            activity.renderLocalMessagesOnly(
                conversationId = conversationId,
                markRead = true,
                fromInitialOpen = true,
            )
            activity.scrollToBottom(force = true)
        }
    }
}
