/*
 * Receives an avatar load result and, on success, starts a named thread that runs AvatarDecodeTask
 * with the bytes and the bitmap callback.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap
import kotlin.concurrent.thread

internal class AvatarLoadCallback(
    private val activity: FriendChatActivity,
    private val onBitmap: (Bitmap) -> Unit,
) : (kotlin.Result<ByteArray>) -> Unit {
    fun invokeBody(result: kotlin.Result<ByteArray>) {
        // A failed result is ignored without any message or retry.
        result.onSuccess { bytes ->
            thread(
                name = "friend-chat-avatar-decode",
                block = AvatarDecodeTask(activity, bytes, onBitmap),
            )
        }
    }

    override fun invoke(result: kotlin.Result<ByteArray>) {
        invokeBody(result)
    }
}
