/*
 * Posts to the UI thread a re-render of the given conversation's local messages and a forced
 * scroll, but only while the activity is alive.
 */
package com.rennetro.app.ui.info

class VideoSentRenderAction(private val activity: FriendChatActivity, private val resolvedConversationId: String) : () -> Unit {
override fun invoke() {activity.runOnUiThread { if (!activity.isDestroyed && !activity.isFinishing) { activity.renderLocalMessagesOnly(resolvedConversationId, stateChanged = true, scrollToBottom = true); activity.scrollToBottom(force = true) } } }}
