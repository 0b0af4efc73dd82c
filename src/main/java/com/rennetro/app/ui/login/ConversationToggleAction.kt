/*
 * Runs one long-press choice for a conversation: which 0 flips pinned, 1 flips muted, and any
 * other value does nothing. The caller runs it on a background thread. The blocking repository
 * call's result is then reported on the UI thread, followed by a list refresh.
 */
package com.rennetro.app.ui.login

import android.widget.Toast
import com.rennetro.app.R
import com.rennetro.app.info.InfoConversationPreview

internal class ConversationToggleAction(
    private val which: Int,
    private val activity: LoginSuccessPlaceholderActivity,
    private val item: InfoConversationPreview,
) : () -> Unit {
    override fun invoke() {
        // Each call sends the opposite of the flag captured when the menu opened. A missing peer
        // id is sent as an empty string.
        val r = when (which) {
            0 -> activity.repository.updateFriendPinned(
                activity.sessionToken,
                item.peerUserId.orEmpty(),
                !item.isPinned,
            )
            1 -> activity.repository.updateFriendMuted(
                activity.sessionToken,
                item.peerUserId.orEmpty(),
                !item.isMuted,
            )
            else -> Result.success(Unit)
        }
        activity.runOnUiThread {
            if (r.isSuccess) {
                val msg = when (which) {
                    // The text is picked from the old flag: when isPinned was false, the
                    // successful call just pinned the conversation.
                    0 -> if (!item.isPinned) "已置顶" else "已取消置顶"
                    1 -> if (!item.isMuted) "已开启免打扰" else "已关闭免打扰"
                    else -> ""
                }
                if (msg.isNotEmpty()) Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
            r.exceptionOrNull()?.let { Toast.makeText(activity, it.message ?: activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show() }
            // The refresh runs on success and failure alike.
            activity.refreshInfoPage()
        }
    }
}
