/*
 * Keeps one PNG per user id in the app cache directory under my_qr_codes, with the trimmed id as
 * the file name; load returns null when the file is missing or cannot be decoded.
 */
package com.rennetro.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object MyQrCodeCacheStore {

    fun load(context: Context, userId: String): Bitmap? {
        val file = fileFor(context, userId)
        if (!file.exists()) return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    fun save(context: Context, userId: String, bitmap: Bitmap) {
        if (userId.isBlank()) return
        val file = fileFor(context, userId)
        // Creates the my_qr_codes folder on the first save, because FileOutputStream fails when
        // the parent directory is absent.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
    }

    private fun fileFor(context: Context, userId: String): File {
        return File(
            File(context.cacheDir, "my_qr_codes"),
            "${userId.trim()}.png"
        )
    }
}
