/*
 * When the avatar bytes load, this decodes them on a new background thread to a 45 dp size and
 * stores the bitmap on the activity.
 */
package com.rennetro.app.ui.info

import kotlin.concurrent.thread

/** 收到头像字节后在后台线程解码，并更新消息列表中自己的头像。 */
internal class ModelChatLoadAvatarCallback(
    private val activity: ModelChatActivity
) : (Result<ByteArray>) -> Unit {
    /** 把加载到的头像字节解码成本地 Bitmap 缓存。 */
    override fun invoke(result: Result<ByteArray>) {
        val activity = activity

        result.onSuccess { bytes ->
            thread(name = "model-chat-self-avatar-decode") {
                val bitmap = activity.decodeAvatar(bytes, activity.dpInt(45))
                if (bitmap != null) {
                    activity.selfAvatarBitmap = bitmap
                    // Only the adapter update runs on the UI thread. Bytes that fail to decode
                    // change nothing.
                    activity.runOnUiThread { activity.messageAdapter.updateSelfAvatar(bitmap) }
                }
            }
        }
        // 下载失败时忽略结果。
    }
}
