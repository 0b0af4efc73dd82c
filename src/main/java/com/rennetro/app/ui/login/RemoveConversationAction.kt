/*
 * Deletes a conversation preview only from the local store, on the caller's thread, then posts
 * refreshInfoPage to the UI thread.
 */
package com.rennetro.app.ui.login

import com.rennetro.app.info.InfoListRowModel

internal class RemoveConversationAction(
    private val activity: LoginSuccessPlaceholderActivity,
    private val row: InfoListRowModel,
) : () -> Unit {
    override fun invoke() {
        activity.repository.removeConversationPreviewLocal(activity.currentUserId, row.stableId)
        activity.runOnUiThread { activity.refreshInfoPage() }
    }
}
