/*
 * Fills an ImageView with a location thumbnail decoded from Base64 in the payload, preferring
 * thumbnailBase64 over thumbBase64. Whitespace is stripped before decoding; a decode error, empty
 * bytes or an undecodable image clears the image and paints a light grey background instead.
 */
package com.rennetro.app.ui.info

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView

object LocationPreviewHelper {
    fun loadPreview(view: ImageView, payload: FriendChatMediaModels.LocationPayload) {
        val thumb = payload.thumbnailBase64 ?: payload.thumbBase64
        if (!thumb.isNullOrBlank()) {
            val bytes = runCatching {
                val raw = thumb.replace(Regex("\\s"), "")
                Base64.decode(raw, Base64.DEFAULT)
            }.getOrNull()
            if (bytes != null && bytes.isNotEmpty()) {
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    view.setImageBitmap(bitmap)
                    return
                }
            }
        }
        view.setImageDrawable(null)
        view.setBackgroundColor(0xFFE8E8E8.toInt())
    }
}
