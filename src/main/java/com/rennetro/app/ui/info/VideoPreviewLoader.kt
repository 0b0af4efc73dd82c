/*
 * Chooses a still image for a video chat bubble and puts it into an ImageView. The method `load`
 * first checks an in-memory LRU cache, then tries the local sources in `localPreviewImage` on the
 * calling thread. Only when both find nothing, and the caller allows it, does it download the
 * remote thumbnail on a two-thread pool. Any image found is cached under the same key. The view's
 * tag links each bind to its key, so a download that finishes late lands only on the view it was
 * meant for.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.Executors

/**
 * The video twin of MediaPreviewLoader: a video bubble's still comes from the inline thumbnail,
 * then a local thumbnail file, then a frame of the local video, then the remote thumbnail URL.
 */
internal object VideoPreviewLoader {
    /**
     * Two workers cap how many remote thumbnail downloads run at once; further jobs wait in the
     * pool's queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * With the default sizeOf, this LruCache counts entries, not bytes, so it keeps the 40 most
     * recently used bitmaps.
     */
    private val bitmapCache = LruCache<String, Bitmap>(40)

    fun load(view: ImageView, id: String, payload: FriendChatVideoPayload, allowRemoteLoad: Boolean) {
        // Any change to the URL, local path or inline thumbnail gives a new key. Null parts become
        // empty or 0: id "m1", no URL, path "/a.mp4", no inline data gives "m1##/a.mp4#0".
        val cacheKey = "$id#${payload.thumbnailUrl.orEmpty()}#${payload.localPath.orEmpty()}#${payload.thumbnailBase64?.hashCode() ?: 0}"
        // The tag lets a late remote result skip a view that was rebound meanwhile.
        view.tag = cacheKey
        // Only non-null results are cached, so a payload with no local still is looked up again on
        // every bind.
        val local = bitmapCache.get(cacheKey) ?: localPreviewImage(payload)?.also { bitmapCache.put(cacheKey, it) }
        // Setting null when nothing local is found clears the image a recycled view still shows
        // from an earlier bind.
        view.setImageBitmap(local)
        if (local != null || !allowRemoteLoad) return
        // A missing or blank URL leaves the view empty.
        val remote = payload.thumbnailUrl?.takeIf { it.isNotBlank() } ?: return
        executor.execute {
            // A bad URL, timeout or I/O error, or data BitmapFactory can't decode, gives null. The
            // job then ends without touching the cache or the view.
            val decoded = runCatching {
                val connection = (URL(remote).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }
                try {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    // The connection is closed even when the decode throws.
                    connection.disconnect()
                }
            }.getOrNull() ?: return@execute
            bitmapCache.put(cacheKey, decoded)
            // The bitmap is applied on the view's UI thread, and only if the tag still holds this
            // key.
            view.post { if (view.tag == cacheKey) view.setImageBitmap(decoded) }
        }
    }

    /**
     * Each source is tried in turn, and the first bitmap that decodes is returned. A source that
     * exists but fails to decode falls through to the next one.
     */
    fun localPreviewImage(payload: FriendChatVideoPayload): Bitmap? {
        listOf(payload.thumbnailBase64, payload.thumbBase64).forEach { value ->
            if (!value.isNullOrBlank()) {
                // Whitespace is removed because the basic decoder rejects line breaks; invalid
                // Base64 becomes null instead of throwing.
                val bytes = runCatching { Base64.getDecoder().decode(value.replace(Regex("\\s"), "")) }.getOrNull()
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { return it }
            }
        }
        // A thumbnail path counts only if the file exists now.
        payload.thumbnailLocalPath?.takeIf { it.isNotBlank() && File(it).exists() }?.let { path ->
            BitmapFactory.decodeFile(path)?.let { return it }
        }
        listOf(payload.localPath, payload.fileLocalPath).forEach { path ->
            if (!path.isNullOrBlank() && File(path).exists()) {
                val frame = runCatching {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(path)
                        // The no-argument call asks for a representative frame from any position
                        // of the video.
                        retriever.frameAtTime
                    } finally {
                        // The retriever is released in finally, so it is freed even when
                        // setDataSource throws on an unreadable file.
                        retriever.release()
                    }
                }.getOrNull()
                if (frame != null) return frame
            }
        }
        return null
    }
}
