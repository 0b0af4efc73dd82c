/*
 * Forwards the given bitmap to the adapter's updatePeerAvatar, exactly as PeerAvatarUpdater does.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap

internal class PeerAvatarUpdaterNested(
    val receiver: FriendChatTimelineAdapter,
) : (Bitmap) -> Unit {
    fun invokeBody(bitmap: Bitmap) {
        receiver.updatePeerAvatar(bitmap)
    }

    override fun invoke(bitmap: Bitmap) {
        invokeBody(bitmap)
    }
}
