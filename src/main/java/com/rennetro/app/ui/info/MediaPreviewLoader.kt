/*
 * Shows chat image previews in an ImageView. It tries inline base64 data and local files or
 * content URIs first, then, if allowed, fetches a remote URL on a background pool. Decoded bitmaps
 * go into one shared LRU cache, keyed by the message id plus every image source in the payload.
 * The view's tag holds the current key, so a late remote result is dropped if the view has been
 * rebound since. A remote URL that failed is not retried for five minutes.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.rennetro.app.RenneTroApp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal object MediaPreviewLoader {
    private const val TAG = "RenneTroChatImage"
    /**
     * Two worker threads, so any further remote fetches wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    // Remote URLs that failed to load, mapped to the time of the failure.
    private val failedRemoteCache = ConcurrentHashMap<String, Long>()
    /**
     * Five minutes, in milliseconds.
     */
    private const val FAILURE_CACHE_WINDOW_MS = 5 * 60 * 1000L
    private const val REMOTE_PREVIEW_MAX_PX = 1_200
    /**
     * Because sizeOf returns 1, the limit of 40 counts bitmaps rather than bytes; create returns
     * null, so a miss returns null instead of building a value.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(40) {
        override fun sizeOf(key: String, value: Bitmap): Int = 1
        override fun create(key: String?): Bitmap? = null
        override fun entryRemoved(evicted: Boolean, key: String?, oldValue: Bitmap, newValue: Bitmap?) {
        }
    }

    fun load(
        view: ImageView,
        id: String,
        payload: FriendChatImagePayload,
        allowRemoteLoad: Boolean
    ) {
        val cacheKey = buildCacheKey(id, payload)
        // The tag is set before any async work so that the posted callback below can tell whether
        // this view still shows the same payload.
        view.tag = cacheKey
        // A cache hit returns at once and starts no remote fetch.
        bitmapCache.get(cacheKey)?.let {
            view.setImageBitmap(it)
            return
        }

        localPreviewImage(payload)?.let {
            bitmapCache.put(cacheKey, it)
            view.setImageBitmap(it)
        } ?: run {
            // The view is cleared so that a reused view does not keep showing the previous
            // payload's image while the remote one loads.
            view.setImageDrawable(null)
        }

        if (!allowRemoteLoad) {
            return
        }

        // The thumbnail URL is preferred over the full file URL; if both are null or blank, no
        // fetch happens.
        val remote = payload.thumbnailUrl?.takeIf { it.isNotBlank() }
            ?: payload.fileUrl?.takeIf { it.isNotBlank() } ?: return
        if (shouldSkipRemote(remote)) {
            return
        }

        // A remote fetch still runs when a local preview was found, and its result then replaces
        // that preview in both the cache and the view.
        executor.execute {
            val decoded = decodeRemote(remote)
            if (decoded != null) {
                bitmapCache.put(cacheKey, decoded)
                // The bitmap is set on the UI thread, and only if the tag still equals this key.
                view.post {
                    if (view.tag == cacheKey) {
                        view.setImageBitmap(decoded)
                    }
                }
            } else {
                // A success does not remove an older failure entry; such an entry stops blocking
                // once its window has passed.
                failedRemoteCache[remote] = System.currentTimeMillis()
            }
        }
    }

    private fun buildCacheKey(
        id: String,
        payload: FriendChatImagePayload
    ): String {
        // For example, id "m1" with thumbnailUrl "t" and every other field null gives
        // "m1#t##0#0#0#". Base64 fields add only their hash codes, which keeps the key short.
        return buildString {
            append(id)
            append('#')
            append(payload.thumbnailUrl ?: "")
            append('#')
            append(payload.fileUrl ?: "")
            append('#')
            append(payload.thumbnailBase64?.hashCode() ?: 0)
            append('#')
            append(payload.thumbBase64?.hashCode() ?: 0)
            append('#')
            append(payload.imageBase64?.hashCode() ?: 0)
            append('#')
            append(payload.localPath ?: "")
        }
    }

    private fun shouldSkipRemote(remote: String): Boolean {
        val lastFailAt = failedRemoteCache[remote] ?: return false
        // For example, a failure at 1,000,000 ms checked at 1,200,000 ms gives 200,000 < 300,000,
        // so the URL is skipped.
        return System.currentTimeMillis() - lastFailAt < FAILURE_CACHE_WINDOW_MS
    }

    /**
     * Sources are tried in a fixed order: imageBase64, thumbnailBase64, thumbBase64, localPath,
     * fileLocalPath, then thumbnailLocalPath. The first decode that succeeds wins, and a source
     * that fails to decode falls through to the next. Base64 images are decoded at full size.
     */
    fun localPreviewImage(payload: FriendChatImagePayload): Bitmap? {
        payload.imageBase64?.let { value ->
            decodeBase64(value)?.let { return it }
        }
        payload.thumbnailBase64?.let { value ->
            decodeBase64(value)?.let { return it }
        }
        payload.thumbBase64?.let { value ->
            decodeBase64(value)?.let { return it }
        }
        listOf(payload.localPath, payload.fileLocalPath).forEach { path ->
            if (!path.isNullOrBlank()) {
                if (path.startsWith("content://")) {
                    decodeSampledUri(Uri.parse(path), 512)?.let { return it }
                } else {
                    val file = File(path)
                    if (file.exists()) {
                        decodeSampledFile(path, 512)?.let { return it }
                    }
                }
            }
        }
        payload.thumbnailLocalPath?.takeIf { it.isNotBlank() && File(it).exists() }?.let { path ->
            decodeSampledFile(path, 512)?.let { return it }
        }
        return null
    }

    private fun decodeSampledUri(uri: Uri, maxDimension: Int): Bitmap? {
        val resolver = RenneTroApp.instance.contentResolver
        // On API 29 and later, the resolver's thumbnail is tried first; any exception it throws is
        // swallowed and the manual decode below runs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { resolver.loadThumbnail(uri, Size(maxDimension, maxDimension), null) }
                .getOrNull()?.let { return it }
        }
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // A bounds-only decode yields no bitmap, so only a missing stream aborts here.
        resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
            Unit
        } ?: return null
        // outWidth and outHeight stay -1 if the bounds pass could not read the image;
        // calculateSampleSize raises them to 1.
        val sample = calculateSampleSize(options.outWidth, options.outHeight, maxDimension)
        return resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
                // RGB_565 uses half the memory of ARGB_8888 but drops transparency.
                inPreferredConfig = Bitmap.Config.RGB_565
                inSampleSize = sample
            })
        }
    }

    private fun decodeSampledFile(path: String, maxDimension: Int): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options)
        val sample = calculateSampleSize(options.outWidth, options.outHeight, maxDimension)
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            inSampleSize = sample
        }) ?: return null
        // If the EXIF data cannot be read, the image is treated as already upright.
        val orientation = runCatching {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        return normalizeBitmapOrientation(decoded, orientation)
    }

    /** Turns and mirrors a decoded bitmap as its EXIF orientation says, so it shows upright. */
    private fun normalizeBitmapOrientation(bitmap: Bitmap, exifOrientation: Int): Bitmap {
        val matrix = Matrix()
        when (exifOrientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { setRotate(90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { setRotate(-90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        // If building the transformed copy throws, the unturned bitmap is returned.
        return runCatching { Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true) }.getOrDefault(bitmap)
    }

    /**
     * The sample size doubles until both sides fit. For example, 4000x3000 with a maximum of 512
     * steps through 1, 2, 4 and stops at 8, since 4000/8 = 500 and 3000/8 = 375 both fit.
     */
    private fun calculateSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        var sample = 1
        var safeWidth = width.coerceAtLeast(1)
        var safeHeight = height.coerceAtLeast(1)
        while (safeWidth / sample > maxDimension || safeHeight / sample > maxDimension) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    private fun decodeRemote(remote: String): Bitmap? {
        return runCatching {
            if (remote.isBlank()) return@runCatching null
            // A non-HTTP scheme makes this cast throw, and a non-2xx response makes inputStream
            // throw; runCatching catches both, logs them and returns null.
            val connection = (URL(remote).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                doInput = true
                instanceFollowRedirects = true
            }
            try {
                // The whole body is read into memory before decoding.
                val bytes = connection.inputStream.use { it.readBytes() }
                if (bytes.isEmpty()) return@runCatching null
                decodeSampledBitmap(bytes)
            } finally {
                // The connection is closed even when reading or decoding fails.
                connection.disconnect()
            }
        }.onFailure { error ->
            Log.e(TAG, "decodeRemote failed url=${remote.take(160)} err=${error.message}", error)
        }.getOrNull()
    }

    private fun decodeSampledBitmap(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        val width = bounds.outWidth.coerceAtLeast(1)
        val height = bounds.outHeight.coerceAtLeast(1)
        // Same doubling as calculateSampleSize, but capped at 1200 px. For example, 5000x2000
        // needs sample 8, because 5000/4 = 1250 is still above 1200.
        while (width / sample > REMOTE_PREVIEW_MAX_PX || height / sample > REMOTE_PREVIEW_MAX_PX) {
            sample *= 2
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            inSampleSize = sample
        })
    }

    private fun decodeBase64(value: String): Bitmap? {
        // Whitespace such as line breaks is removed because the basic decoder rejects any
        // character outside the base64 alphabet; other bad input makes it throw, and that gives
        // null.
        val clean = value.replace(Regex("\\s"), "")
        val bytes = runCatching { Base64.getDecoder().decode(clean) }.getOrNull() ?: return null
        // Returns null if the bytes are not an image that BitmapFactory can decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
