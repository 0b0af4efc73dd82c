/*
 * Caches avatar image bytes by URL in two tiers: a process-wide in-memory map and files under the
 * app cache directory, both keyed by the SHA-256 hex of the trimmed URL. load checks memory first,
 * then disk, and copies disk hits into memory. save and remove update both tiers, and disk errors
 * are swallowed, so callers never see an exception from file I/O.
 */
package com.rennetro.app.ui.profile

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object AvatarDataCacheStore {
    private val memory = ConcurrentHashMap<String, ByteArray>()

    fun load(context: Context, rawUrl: String): ByteArray? {
        val key = cacheKey(rawUrl)
        memory[key]?.let { return it }
        val file = cacheFile(context, key)
        if (!file.exists()) return null
        // A file that cannot be read, or that is empty, counts as a miss: the method returns null
        // and leaves memory untouched.
        return runCatching { file.readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() }?.also { bytes ->
            memory[key] = bytes
        }
    }

    fun save(context: Context, rawUrl: String, data: ByteArray) {
        if (rawUrl.isBlank() || data.isEmpty()) return
        val key = cacheKey(rawUrl)
        memory[key] = data
        val file = cacheFile(context, key)
        runCatching {
            file.parentFile?.mkdirs()
            file.writeBytes(data)
        }
    }

    fun remove(context: Context, rawUrl: String) {
        if (rawUrl.isBlank()) return
        val key = cacheKey(rawUrl)
        memory.remove(key)
        runCatching { cacheFile(context, key).delete() }
    }

    private fun cacheFile(context: Context, key: String): File {
        return File(context.cacheDir, "profile-avatar-cache/$key.bin")
    }

    /**
     * Trimming first means URLs that differ only in surrounding whitespace share one entry. The
     * 32-byte digest becomes 64 lowercase hex characters, which are then used as the file name.
     */
    private fun cacheKey(rawUrl: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(rawUrl.trim().toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
