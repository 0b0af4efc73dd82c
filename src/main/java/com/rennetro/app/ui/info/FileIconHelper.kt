package com.rennetro.app.ui.info

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import java.text.DecimalFormat
import kotlin.io.use
import kotlin.math.log10
import kotlin.math.pow
import kotlin.ranges.coerceIn

/**
 * Loads an SVG file icon from raw resources and renders it into an ImageView.
 *
 * Supports: xls(x), csv, pdf, doc(x), and various archive formats.
 * Unrecognized extensions fall back to the generic file icon.
 *
 * Usage:
 *   FileIconHelper.loadIcon(imageView, "report.xlsx")
 *   FileIconHelper.loadIconForExtension(imageView, "pdf")
 */
object FileIconHelper {

    /**
     * Set the icon on [view] based on the file extension in [fileName].
     * The ImageView should have a fixed size (e.g. 34dp) for best quality.
     */
    fun loadIcon(view: ImageView, fileName: String) {
        // No dot yields an empty extension, which maps to the default icon; "a.tar.gz" gives "gz".
        val ext = fileName.substringAfterLast('.', "").lowercase()
        renderIcon(view, iconResForExtension(ext))
    }

    /**
     * Set the icon on [view] directly from a known extension (without dot).
     */
    fun loadIconForExtension(view: ImageView, extension: String) {
        renderIcon(view, iconResForExtension(extension.lowercase()))
    }

    @SuppressLint("UseKtx")
    private fun renderIcon(view: ImageView, rawRes: Int) {
        // Any failure, such as a bad SVG, is swallowed and leaves the view's current image
        // unchanged.
        runCatching {
            view.context.resources.openRawResource(rawRes).use { stream ->
                val svg = SVG.getFromInputStream(stream)
                val density = view.context.resources.displayMetrics.density
                val fallbackSize = (34 * density).toInt()
                // Before layout the size reads 0, so a 34dp square is used instead.
                val w = view.width.takeIf { it > 0 } ?: fallbackSize
                val h = view.height.takeIf { it > 0 } ?: fallbackSize

                val viewBox = svg.documentViewBox
                // The intrinsic size comes from the viewBox, then the document size, then the
                // target size itself.
                val svgWidth = viewBox?.width()?.takeIf { it > 0f }
                    ?: svg.documentWidth.takeIf { it > 0f }
                    ?: w.toFloat()
                val svgHeight = viewBox?.height()?.takeIf { it > 0f }
                    ?: svg.documentHeight.takeIf { it > 0f }
                    ?: h.toFloat()

                // Keep the intrinsic aspect ratio when rasterizing and center the result.
                val scale = minOf(w / svgWidth, h / svgHeight)
                // At least 1 px. Example: a 24x24 SVG in a 90x60 view scales by 2.5 to 60x60.
                val targetWidth = maxOf(1, (svgWidth * scale).toInt())
                val targetHeight = maxOf(1, (svgHeight * scale).toInt())

                svg.documentWidth = targetWidth.toFloat()
                svg.documentHeight = targetHeight.toFloat()

                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                // The offset centers the drawing; for that example it shifts 15 px right and 0 px
                // down.
                canvas.translate((w - targetWidth) / 2f, (h - targetHeight) / 2f)
                svg.renderToCanvas(canvas)
                view.setImageBitmap(bmp)
            }
        }
    }

    private fun iconResForExtension(ext: String): Int = when (ext) {
        "xls", "xlsx", "csv" -> R.raw.ic_file_xls
        "pdf"                -> R.raw.ic_file_pdf
        "doc", "docx"        -> R.raw.ic_file_doc
        "zip", "rar", "7z",
        "tar", "gz"          -> R.raw.ic_file_zip
        else                 -> R.raw.ic_file_default
    }

    /**
     * Format a byte count into a human-readable size string.
     * Examples: "240 KB", "2.2 GB"
     */
    fun formatSize(bytes: Long): String {
        // Zero and negative counts give an empty string.
        if (bytes <= 0) return ""
        val units = arrayOf("B", "KB", "MB", "GB")
        // The unit index is floor(log1024 bytes), capped at GB: 2,400,000,000 bytes gives index 3,
        // which prints as "2.2 GB".
        val group = (log10(bytes.toDouble()) / log10(1024.0)).toInt().coerceIn(0, units.size - 1)
        val value = bytes / 1024.0.pow(group.toDouble())
        val df = DecimalFormat("#,##0.#")
        return "${df.format(value)} ${units[group]}"
    }
}
