/*
 * Handles a failed send as onMessageFailed for sendVoice. On the UI thread it shows the error as a
 * short toast and asks the activity to rebuild the active conversation display.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

internal class VoiceSendFailureCallback(
    private val activity: FriendChatActivity,
) : (Throwable) -> Unit {
    /** 语音消息落库失败时提示并重建当前会话显示。 */
    fun invokeBody(throwable: Throwable) {
        activity.runOnUiThread {
            // Does nothing once the activity is finishing or destroyed.
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            Toast
                .makeText(
                    activity,
                    throwable.message ?: "发送失败",
                    Toast.LENGTH_SHORT,
                ).show()
            activity.requestActiveConversationDisplayRebuild()
        }
    }

    override fun invoke(throwable: Throwable) {
        invokeBody(throwable)
    }
}
