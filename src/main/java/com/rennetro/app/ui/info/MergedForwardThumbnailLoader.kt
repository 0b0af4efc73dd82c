/*
 * Loads thumbnails for chat image and video payloads into ImageViews on a two-thread pool and
 * keeps the decoded bitmaps in a 40-entry in-memory cache. Each cache key is a string built from
 * the message id, the conversation id and the payload's fields. A load first checks the cache,
 * then downloads the thumbnail URL, or the file URL if there is none. If that download fails, it
 * asks the backend for fresh URLs by ossKey and tries the new thumbnail and then the new file URL.
 * The view's tag marks which request currently owns it, and a source URL whose whole chain fails
 * is skipped for five minutes.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import com.rennetro.app.RenneTroApp
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

private const val TAG = "MergedForwardThumb"
/**
 * 5 * 60 * 1000 = 300,000 ms.
 */
private const val FAILURE_CACHE_WINDOW_MS = 5 * 60 * 1000L

internal object MergedForwardThumbnailLoader {
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * With accessOrder true, each get moves an entry to the tail, so removeEldestEntry drops the
     * least recently used entry once an insert makes the size 41. LinkedHashMap is not
     * thread-safe, so every access below is wrapped in synchronized(bitmapCache).
     */
    private val bitmapCache = object : LinkedHashMap<String, Bitmap>(40, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean {
            return size > 40
        }
    }
    /**
     * Maps a source URL to the time its last full attempt failed. Entries are overwritten on later
     * failures but never removed.
     */
    private val failedRemoteCache = ConcurrentHashMap<String, Long>()

    fun loadImage(view: ImageView, id: String, conversationId: String, payload: FriendChatImagePayload) {
        val cacheKey = buildImageCacheKey(id = id, conversationId = conversationId, payload = payload)
        // The tag is set before the cache check, so any older background load still running for
        // this view sees a different tag and won't overwrite it.
        view.tag = cacheKey
        synchronized(bitmapCache) { bitmapCache[cacheKey] }?.let {
            view.setImageBitmap(it)
            return
        }

        // Blank strings count as absent, so a blank thumbnail URL falls through to the file URL.
        val remote = payload.thumbnailUrl?.takeIf { it.isNotBlank() }
            ?: payload.fileUrl?.takeIf { it.isNotBlank() }
        if (remote.isNullOrBlank() || shouldSkipRemote(remote)) return

        executor.execute {
            // The backend refresh runs only when the direct download yields null, which covers an
            // expired or non-2xx URL as well as undecodable bytes.
            val bmp = decodeRemoteImage(remote)
                ?: refreshImageThumbnail(conversationId, payload)
            if (bmp != null) {
                synchronized(bitmapCache) { bitmapCache[cacheKey] = bmp }
                view.post {
                    // This runs on the UI thread after the download. If the view was rebound to
                    // another message meanwhile, the tag differs and the bitmap is only cached.
                    if (view.tag == cacheKey) view.setImageBitmap(bmp)
                }
            } else {
                // The failure is keyed by the URL, not the cache key, so other messages pointing
                // at the same URL are also skipped during the window.
                failedRemoteCache[remote] = System.currentTimeMillis()
            }
        }
    }

    /**
     * Follows the same cache, download, refresh and tag steps as loadImage, differing only in the
     * payload type and cache key.
     */
    fun loadVideo(view: ImageView, id: String, conversationId: String, payload: FriendChatVideoPayload) {
        val cacheKey = buildVideoCacheKey(id = id, conversationId = conversationId, payload = payload)
        view.tag = cacheKey
        synchronized(bitmapCache) { bitmapCache[cacheKey] }?.let {
            view.setImageBitmap(it)
            return
        }

        val remote = payload.thumbnailUrl?.takeIf { it.isNotBlank() }
            ?: payload.fileUrl?.takeIf { it.isNotBlank() }
        if (remote.isNullOrBlank() || shouldSkipRemote(remote)) return

        executor.execute {
            val bmp = decodeRemoteImage(remote)
                ?: refreshVideoThumbnail(conversationId, payload)
            if (bmp != null) {
                synchronized(bitmapCache) { bitmapCache[cacheKey] = bmp }
                view.post {
                    if (view.tag == cacheKey) view.setImageBitmap(bmp)
                }
            } else {
                failedRemoteCache[remote] = System.currentTimeMillis()
            }
        }
    }

    private fun refreshImageThumbnail(conversationId: String, payload: FriendChatImagePayload): Bitmap? {
        val refreshed = refreshRemoteMediaUrls(
            conversationId = conversationId,
            ossKey = payload.ossKey,
            thumbnailOssKey = payload.thumbnailOssKey
        ) ?: return null
        // The pair is (fileUrl, thumbnailUrl), so the refreshed thumbnail is tried before the full
        // file.
        return decodeRemoteImage(refreshed.second) ?: decodeRemoteImage(refreshed.first)
    }

    private fun refreshVideoThumbnail(conversationId: String, payload: FriendChatVideoPayload): Bitmap? {
        val refreshed = refreshRemoteMediaUrls(
            conversationId = conversationId,
            ossKey = payload.ossKey,
            thumbnailOssKey = payload.thumbnailOssKey
        ) ?: return null
        return decodeRemoteImage(refreshed.second) ?: decodeRemoteImage(refreshed.first)
    }

    private fun refreshRemoteMediaUrls(
        conversationId: String,
        ossKey: String?,
        thumbnailOssKey: String?
    ): Pair<String?, String?>? {
        // No request is made unless the token, conversation id and ossKey are all non-blank.
        // thumbnailOssKey is optional and is sent as JSON null when missing or blank.
        val token = AuthSessionStore.currentAccessToken(RenneTroApp.instance).trim()
        val trimmedConversationId = conversationId.trim()
        val trimmedOssKey = ossKey?.trim().orEmpty()
        if (token.isBlank() || trimmedConversationId.isBlank() || trimmedOssKey.isBlank()) return null
        return runCatching {
            val conn = URL("${AuthBackendConfig.baseUrl(RenneTroApp.instance)}/api/im/media/url")
                .openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 20_000
                conn.readTimeout = 20_000
                conn.doOutput = true
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                // The same token is sent both as a bearer header and as the lc_session cookie.
                conn.setRequestProperty("Cookie", "lc_session=$token")
                val body = JSONObject()
                    .put("conversationId", trimmedConversationId)
                    .put("ossKey", trimmedOssKey)
                    .put("thumbnailOssKey", thumbnailOssKey?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("mimeType", JSONObject.NULL)
                    .toString()
                conn.outputStream.use { out -> out.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                // runCatching is inline, so this return null exits refreshRemoteMediaUrls
                // directly. The finally block still disconnects.
                if (code !in 200..299) return null
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
                if (!json.optBoolean("ok")) return null
                // optString yields an empty string for a missing key, so absent or blank URLs
                // become null in the pair.
                val refreshedFileUrl = json.optString("fileUrl").trim().ifBlank { null }
                val refreshedThumbUrl = json.optString("thumbnailUrl").trim().ifBlank { null }
                refreshedFileUrl to refreshedThumbUrl
            } finally {
                conn.disconnect()
            }
        }.onFailure { err ->
            Log.e(TAG, "refreshRemoteMediaUrls failed: ${err.message}", err)
        }.getOrNull()
    }

    /**
     * Returns null for a blank URL, a non-2xx status, an empty body, bytes BitmapFactory cannot
     * decode, or any thrown exception, which is logged.
     */
    private fun decodeRemoteImage(remote: String?): Bitmap? {
        val normalized = remote?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            val conn = URL(normalized).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.doInput = true
                conn.instanceFollowRedirects = true
                val code = conn.responseCode
                if (code !in 200..299) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.isEmpty()) {
                    null
                } else {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } finally {
                conn.disconnect()
            }
        }.onFailure { err ->
            Log.e(TAG, "decodeRemoteImage failed url=${normalized.take(160)} err=${err.message}", err)
        }.getOrNull()
    }

    private fun shouldSkipRemote(remote: String): Boolean {
        val ts = failedRemoteCache[remote] ?: return false
        // Example: a failure recorded at 1,000,000 ms is skipped at 1,200,000 ms because 200,000 <
        // 300,000. At 1,300,000 ms the difference equals the window, so the URL is retried.
        return System.currentTimeMillis() - ts < FAILURE_CACHE_WINDOW_MS
    }

    private fun buildImageCacheKey(id: String, conversationId: String, payload: FriendChatImagePayload): String {
        // Base64 fields enter the key only as their hashCode, which keeps the key short. Null
        // fields become empty strings so each field keeps its slot between the # separators.
        return listOf(
            "image", id, conversationId,
            payload.thumbnailUrl.orEmpty(),
            payload.fileUrl.orEmpty(),
            payload.thumbnailBase64?.hashCode()?.toString().orEmpty(),
            payload.thumbBase64?.hashCode()?.toString().orEmpty(),
            payload.imageBase64?.hashCode()?.toString().orEmpty(),
            payload.localPath.orEmpty(),
            payload.fileLocalPath.orEmpty(),
            payload.localRelativePath.orEmpty()
        ).joinToString(separator = "#")
    }

    private fun buildVideoCacheKey(id: String, conversationId: String, payload: FriendChatVideoPayload): String {
        // Unlike the image key, this one includes thumbnailLocalPath and has no imageBase64 slot.
        return listOf(
            "video", id, conversationId,
            payload.thumbnailUrl.orEmpty(),
            payload.fileUrl.orEmpty(),
            payload.thumbnailBase64?.hashCode()?.toString().orEmpty(),
            payload.thumbBase64?.hashCode()?.toString().orEmpty(),
            payload.thumbnailLocalPath.orEmpty(),
            payload.localPath.orEmpty(),
            payload.fileLocalPath.orEmpty(),
            payload.localRelativePath.orEmpty()
        ).joinToString(separator = "#")
    }
}
