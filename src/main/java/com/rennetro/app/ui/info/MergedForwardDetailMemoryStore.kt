/*
 * Keeps text payloads in memory under random UUID keys until the process ends, because nothing
 * here removes them; a null or blank key reads as null.
 */
package com.rennetro.app.ui.info

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MergedForwardDetailMemoryStore {
    private val payloads = ConcurrentHashMap<String, String>()

    fun put(payloadText: String): String {
        val key = UUID.randomUUID().toString()
        payloads[key] = payloadText
        return key
    }

    fun get(key: String?): String? {
        return key?.takeIf { it.isNotBlank() }?.let(payloads::get)
    }
}
