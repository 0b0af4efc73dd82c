/*
 * Function object that forwards a decoded bitmap to the timeline adapter as the user's own avatar.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap

internal class SelfAvatarUpdater(
    val receiver: FriendChatTimelineAdapter,
) : (Bitmap) -> Unit {
    fun invokeBody(bitmap: Bitmap) {
        receiver.updateSelfAvatar(bitmap)
    }

    override fun invoke(bitmap: Bitmap) {
        invokeBody(bitmap)
    }
}
