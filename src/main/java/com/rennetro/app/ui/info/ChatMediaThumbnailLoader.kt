package com.rennetro.app.ui.info

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import android.widget.ImageView
import java.util.concurrent.Executors

/**
 * Loads MediaStore thumbnails for the media picker grid off the main thread. The view is tagged
 * with the uri it asked for, so a recycled cell that was rebound meanwhile keeps its new image.
 * The picker builds it before its context is attached, so the context is read only on first use.
 */
internal class ChatMediaThumbnailLoader(private val context: Context) {
    private val contentResolver by lazy { context.applicationContext.contentResolver }
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sizePx by lazy { (128 * context.resources.displayMetrics.density).toInt() }

    fun load(view: ImageView, uri: Uri) {
        view.tag = uri
        if (executor.isShutdown) return
        executor.execute {
            val bitmap = runCatching { loadThumbnail(uri) }.getOrNull()
            mainHandler.post {
                if (view.tag == uri && bitmap != null) view.setImageBitmap(bitmap)
            }
        }
    }

    fun shutdown() {
        executor.shutdownNow()
    }

    @Suppress("DEPRECATION")
    private fun loadThumbnail(uri: Uri): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return contentResolver.loadThumbnail(uri, Size(sizePx, sizePx), null)
        }
        val id = ContentUris.parseId(uri)
        return if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
            MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        } else {
            MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
        }
    }
}
