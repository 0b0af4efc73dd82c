/*
 * Produces a user's QR bitmap by checking the disk cache first and, on a miss, encoding a
 * friend-link URI with ZXing and writing the result back to the cache. warmup does this on a
 * background thread and returns at once, while loadOrGenerate blocks the caller and returns the
 * bitmap. Both trim the id first, so padded and unpadded ids share one cache file.
 */
package com.rennetro.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.concurrent.thread

object MyQrCodeCoordinator {

    fun warmup(context: Context, userId: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return

        if (MyQrCodeCacheStore.load(context, normalizedUserId) != null) return

        // Generation runs on a new thread, and a failed encode leaves nothing cached.
        thread {
            val bitmap = generateStyledQrBitmap(context, normalizedUserId) ?: return@thread
            MyQrCodeCacheStore.save(context, normalizedUserId, bitmap)
        }
    }

    fun loadOrGenerate(context: Context, userId: String): Bitmap? {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return null

        MyQrCodeCacheStore.load(context, normalizedUserId)?.let { return it }

        val generated = generateStyledQrBitmap(context, normalizedUserId) ?: return null
        MyQrCodeCacheStore.save(context, normalizedUserId, generated)
        return generated
    }

    private fun generateStyledQrBitmap(context: Context, userId: String): Bitmap? {
        val content = "came://add-friend?userId=$userId"

        return runCatching {
            // Sizes scale with density: at density 2.0, 221 dp gives a 442-pixel code and 24 dp of
            // padding gives 48, so the final bitmap is 538 pixels square.
            val qrSizePx = 221.getDp(context)
            val qrWriter = QRCodeWriter()
            val hints = mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            val bitMatrix = qrWriter.encode(content, BarcodeFormat.QR_CODE, qrSizePx, qrSizePx, hints)
            val qrBitmap = Bitmap.createBitmap(qrSizePx, qrSizePx, Bitmap.Config.ARGB_8888)
            for (x in 0 until qrSizePx) {
                for (y in 0 until qrSizePx) {
                    qrBitmap.setPixel(x, y, if (bitMatrix[x, y]) 0xFF26A86B.toInt() else 0xFFFFFFFF.toInt())
                }
            }

            val outerPaddingPx = 24.getDp(context)
            val wrapperSize = qrSizePx + outerPaddingPx * 2
            val wrapperBitmap = Bitmap.createBitmap(wrapperSize, wrapperSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(wrapperBitmap)
            canvas.drawColor(Color.TRANSPARENT)
            canvas.drawBitmap(qrBitmap, outerPaddingPx.toFloat(), outerPaddingPx.toFloat(), null)

            wrapperBitmap
        }.getOrNull()
    }
}
