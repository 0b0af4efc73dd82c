/*
 * Passes location payloads between screens in one process: put stores each one under a new random
 * UUID key, and get and remove trim the key and treat null or blank as absent. Entries stay until
 * remove is called.
 */
package com.rennetro.app.ui.info

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** 对话位置预览：进程内存临时传递 LocationPayload */
internal object ChatLocationPreviewMemoryStore {

    private val store = ConcurrentHashMap<String, FriendChatMediaModels.LocationPayload>()

    fun put(payload: FriendChatMediaModels.LocationPayload): String {
        val key = UUID.randomUUID().toString()
        store[key] = payload
        return key
    }

    fun get(key: String?): FriendChatMediaModels.LocationPayload? {
        val k = key?.trim().orEmpty()
        if (k.isBlank()) return null
        return store[k]
    }

    fun remove(key: String?) {
        val k = key?.trim().orEmpty()
        if (k.isBlank()) return
        store.remove(k)
    }
}
