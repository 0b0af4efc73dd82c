/*
 * Function object passing a tapped link to FriendChatActivity.openTextReplyLink.
 */
package com.rennetro.app.ui.info

internal class OpenTextReplyLinkReference(
    private val receiver: FriendChatActivity
) : (String) -> Unit {
    override fun invoke(url: String) {
        receiver.openTextReplyLink(url)
    }
}
