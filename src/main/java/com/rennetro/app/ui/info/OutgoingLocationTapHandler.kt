/*
 * Handles a tap on an outgoing location row by starting the location preview with only the row's
 * payload; no activity extras are forwarded.
 */
package com.rennetro.app.ui.info

import android.view.View

internal class OutgoingLocationTapHandler(
    private val item: FriendChatTimelineRow.OutgoingLocation
) : (View) -> Unit {
    override fun invoke(view: View) {
        view.context.startActivity(
            ChatLocationPreviewActivity.createIntent(view.context, item.payload)
        )
    }
}
