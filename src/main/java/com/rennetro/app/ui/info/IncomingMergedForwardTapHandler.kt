/*
 * Handles a tap on an incoming merged-forward row by passing its payload text and title, in that
 * order, to the callback; a null callback makes the tap do nothing.
 */
package com.rennetro.app.ui.info

import android.view.View

internal class IncomingMergedForwardTapHandler(
    private val onTap: ((String, String) -> Unit)?,
    private val item: FriendChatTimelineRow.IncomingMergedForward
) : (View) -> Unit {
    override fun invoke(view: View) {
        onTap?.invoke(
            item.payloadText,
            item.title
        )
    }
}
