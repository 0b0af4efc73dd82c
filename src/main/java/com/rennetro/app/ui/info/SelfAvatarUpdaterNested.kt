/*
 * Forwards the given bitmap to the adapter's updateSelfAvatar, exactly as SelfAvatarUpdater does.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap

internal class SelfAvatarUpdaterNested(
    val receiver: FriendChatTimelineAdapter,
) : (Bitmap) -> Unit {
    fun invokeBody(bitmap: Bitmap) {
        receiver.updateSelfAvatar(bitmap)
    }

    override fun invoke(bitmap: Bitmap) {
        invokeBody(bitmap)
    }
}
