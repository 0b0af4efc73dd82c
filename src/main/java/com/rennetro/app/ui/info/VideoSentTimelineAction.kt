/*
 * On the UI thread, it swaps in the given message list as currentMessages, redraws the timeline
 * and scrolls to the bottom, if the activity is still alive.
 */
package com.rennetro.app.ui.info

class VideoSentTimelineAction(private val activity: FriendChatActivity) : (List<FriendChatMessage>) -> Unit {
override fun invoke(localMessages: List<FriendChatMessage>) {activity.runOnUiThread { if (!activity.isDestroyed && !activity.isFinishing) { activity.currentMessages = localMessages; activity.renderTimeline(scrollToBottom = true); activity.scrollToBottom(force = true) } } }}
