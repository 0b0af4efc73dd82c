/*
 * Sends a location message to the friend in FriendChatActivity. It resolves the conversation id,
 * stores it as the activity's active conversation, adds an optional Base64 thumbnail and calls
 * sendLocation. On success it re-renders local messages, broadcasts a conversation-list change
 * limited to this app's package and scrolls to the bottom. On failure it shows a toast and
 * re-renders. UI work is posted with runOnUiThread.
 */
package com.rennetro.app.ui.info

import android.content.Intent
import android.widget.Toast

class HandleLocationResultAction(
    private val conversationId: String?, private val activity: FriendChatActivity, private val thumbnailPath: String?, private val name: String, private val address: String, private val lat: Double, private val lng: Double
) : () -> Unit {
    override fun invoke() {
        try {
            // A null or blank id makes the repository create or look up the conversation;
            // getOrThrow turns a failure into an exception, which the outer catch logs and shows
            // as a toast, so nothing is sent.
            val convId = if (!conversationId.isNullOrBlank()) conversationId else run {
                val r = activity.repository.ensureConversation(activity, activity.sessionToken, activity.currentUserId, activity.friendId)
                r.getOrThrow()
            }
            activity.activeConversationId = convId
            // The thumbnail travels inline as Base64; if it can't be read the location is sent without one.
            var thumbB64: String? = null
            if (!thumbnailPath.isNullOrBlank()) {
                try {
                    val f = java.io.File(thumbnailPath)
                    if (f.exists()) {
                        val bytes = f.readBytes()
                        // An empty file leaves thumbB64 null, the same as a missing file.
                        if (bytes.isNotEmpty()) thumbB64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                    }
                } catch (ex: Exception) { android.util.Log.e("LocationSend", "thumb read failed", ex) }
            }
            activity.repository.sendLocation(activity, activity.sessionToken, activity.currentUserId, convId, activity.friendId, name, address, lat, lng, thumbB64).fold(
                onSuccess = {
                    activity.runOnUiThread {
                        activity.renderLocalMessagesOnly(convId)
                        activity.sendBroadcast(Intent("com.rennetro.app.im.CONVERSATION_LIST_CHANGED").setPackage(activity.packageName).putExtra("conversationId", convId))
                        activity.scrollToBottom(true)
                    }
                },
                onFailure = { ex -> android.util.Log.e("LocationSend", "sendLocation failed", ex); activity.runOnUiThread { Toast.makeText(activity, ex.message ?: "位置发送失败", Toast.LENGTH_SHORT).show(); activity.renderLocalMessagesOnly(convId) } }
            )
        } catch (e: Exception) { android.util.Log.e("LocationSend", "handleLocationResult crashed", e); activity.runOnUiThread { Toast.makeText(activity, "位置发送失败: ${e.message}", Toast.LENGTH_SHORT).show() } }
    }
}
