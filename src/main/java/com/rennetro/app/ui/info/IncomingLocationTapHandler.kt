/*
 * Handles a tap on an incoming location row by starting the location preview with only the row's
 * payload; no activity extras are forwarded.
 */
package com.rennetro.app.ui.info

import android.view.View

internal class IncomingLocationTapHandler(
    private val item: FriendChatTimelineRow.IncomingLocation
) : (View) -> Unit {
    override fun invoke(view: View) {
        view.context.startActivity(
            ChatLocationPreviewActivity.createIntent(view.context, item.payload)
        )
    }
}
