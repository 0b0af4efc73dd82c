/*
 * Function object that forwards a decoded bitmap to the timeline adapter as the peer's avatar.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap

internal class PeerAvatarUpdater(
    val receiver: FriendChatTimelineAdapter,
) : (Bitmap) -> Unit {
    fun invokeBody(bitmap: Bitmap) {
        receiver.updatePeerAvatar(bitmap)
    }

    override fun invoke(bitmap: Bitmap) {
        invokeBody(bitmap)
    }
}
