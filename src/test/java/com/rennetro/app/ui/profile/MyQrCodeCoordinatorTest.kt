/*
 * Generates a user's QR code through MyQrCodeCoordinator and reads it back with ZXing. It then
 * checks the encoded add-friend link and the PNG cached for that user.
 */
package com.rennetro.app.ui.profile

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.rennetro.app.AppTestRunner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyQrCodeCoordinatorTest {
    @Test
    fun qrCodeHoldsTheAddFriendLinkAndIsCached() {
        val context = RuntimeEnvironment.getApplication()
        // The id is passed with surrounding spaces; both the link and the cache file name use it
        // trimmed, u42.
        val bitmap = MyQrCodeCoordinator.loadOrGenerate(context, " u42 ")!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The transparent frame reads as white paper.
        val opaque = pixels.map { if (it ushr 24 == 0) -1 else it }.toIntArray()
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, opaque)))
        // PURE_BARCODE tells the reader that the image holds only the code.
        val text = QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
        assertEquals("came://add-friend?userId=u42", text)
        assertTrue(File(context.cacheDir, "my_qr_codes/u42.png").isFile)
    }
}
