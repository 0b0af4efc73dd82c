/*
 * Decodes avatar bytes through the activity with getDp(45) as the size argument, and hands any
 * resulting bitmap to the callback on the UI thread.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap

internal class AvatarDecodeTask(
    private val activity: FriendChatActivity,
    private val bytes: ByteArray,
    private val onBitmap: (Bitmap) -> Unit,
) : () -> Unit {
    fun invokeBody() {
        // A null decode result skips the callback entirely.
        activity.decodeAvatar(bytes, getDp(45))?.let { bitmap ->
            activity.runOnUiThread { onBitmap(bitmap) }
        }
    }

    override fun invoke() {
        invokeBody()
    }
}
