/*
 * Loads an SVG from a raw resource, recolors it with a tint, renders it to a Picture at a pixel
 * size derived from dp, and sets it on an ImageView. If any step fails, the view is cleared
 * instead. A separate helper draws a Picture into a bitmap so the result can be tinted.
 */
package com.rennetro.app.ui.assistant

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.view.View
import android.widget.ImageView
import com.caverock.androidsvg.SVG

object SvgIconLoader {
    /**
     * The tint is written into the SVG text before parsing. Only attributes spelled exactly as the
     * patched strings are changed.
     */
    fun load(view: ImageView, rawRes: Int, tintColor: Int, widthDp: Int, heightDp: Int) {
        runCatching {
            val inputStream = view.resources.openRawResource(rawRes)
            val raw = inputStream.bufferedReader().use { it.readText() }
            // Masking drops the alpha byte, so 0xFF336699 gives "336699" and the tint's
            // transparency is ignored.
            val colorHex = String.format("%06X", 0xFFFFFF and tintColor)
            // Recolor black fills/strokes with the tint and make semi-transparent fills opaque
            val patched = raw
                .replace("fill=\"black\"", "fill=\"#$colorHex\"")
                .replace("stroke=\"black\"", "stroke=\"#$colorHex\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            val svg = SVG.getFromString(patched)
            val density = view.resources.displayMetrics.density
            // At density 2.75, 24dp becomes 66px. The minimum of 1 keeps zero or negative dp from
            // producing an empty picture.
            val width = (widthDp * density).toInt().coerceAtLeast(1)
            val height = (heightDp * density).toInt().coerceAtLeast(1)
            // Setting the document size to the render size makes the SVG scale to fill it.
            svg.documentWidth = width.toFloat()
            svg.documentHeight = height.toFloat()
            // PictureDrawable needs software rendering
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            val picture = svg.renderToPicture(width, height)
            view.setImageDrawable(PictureDrawable(picture))
        }.onFailure {
            // A missing resource or bad SVG leaves no image rather than a stale one.
            view.setImageDrawable(null)
        }
    }

    /**
     * The picture drawn into a bitmap. PictureDrawable ignores a tint, so a drawable that is tinted
     * is made from this one.
     */
    fun tintableDrawable(resources: Resources, picture: Picture): Drawable {
        // The minimum of 1 is needed because createBitmap rejects zero dimensions.
        val bitmap = Bitmap.createBitmap(picture.width.coerceAtLeast(1), picture.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawPicture(picture)
        return BitmapDrawable(resources, bitmap)
    }
}
