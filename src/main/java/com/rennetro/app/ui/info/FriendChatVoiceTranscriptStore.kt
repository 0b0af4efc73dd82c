/*
 * Persists trimmed voice-message transcripts in a private SharedPreferences file, scoped by owner
 * user id. Each transcript is stored under a message-id key and, if a fingerprint is given, also
 * under a fingerprint key. That second key lets loadByFingerprint find text without a message id.
 * Owner and ids are trimmed everywhere, and a blank owner or id turns save and remove into no-ops.
 */
package com.rennetro.app.ui.info

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

@SuppressLint("UseKtx")
internal object FriendChatVoiceTranscriptStore {
    private const val PREFS_NAME = "friend_chat_voice_transcripts"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun key(ownerUserId: String, msgId: String): String =
        "${ownerUserId.trim()}::${msgId.trim()}"

    /**
     * For example, owner " u1 " and fingerprint "abc" give "u1::fp::abc".
     */
    private fun fingerprintKey(ownerUserId: String, fingerprint: String): String =
        "${ownerUserId.trim()}::fp::${fingerprint.trim()}"

    fun save(
        context: Context,
        ownerUserId: String,
        msgId: String,
        text: String,
        fingerprint: String? = null
    ) {
        val owner = ownerUserId.trim()
        val id = msgId.trim()
        if (owner.isEmpty() || id.isEmpty()) return
        val value = text.trim()
        // Blank text deletes both entries rather than storing an empty string.
        if (value.isEmpty()) {
            remove(context, owner, id, fingerprint)
            return
        }
        // Both keys are written in one editor, so they are committed together by a single
        // asynchronous apply.
        prefs(context).edit().apply {
            putString(key(owner, id), value)
            fingerprint?.trim()?.takeIf { it.isNotEmpty() }?.let { fp ->
                putString(fingerprintKey(owner, fp), value)
            }
            apply()
        }
    }

    fun remove(
        context: Context,
        ownerUserId: String,
        msgId: String,
        fingerprint: String? = null
    ) {
        val owner = ownerUserId.trim()
        val id = msgId.trim()
        if (owner.isEmpty() || id.isEmpty()) return
        prefs(context).edit().apply {
            remove(key(owner, id))
            fingerprint?.trim()?.takeIf { it.isNotEmpty() }?.let { fp ->
                remove(fingerprintKey(owner, fp))
            }
            apply()
        }
    }

    fun loadBatch(
        context: Context,
        ownerUserId: String,
        msgIds: Collection<String>
    ): Map<String, String> {
        val owner = ownerUserId.trim()
        if (owner.isEmpty() || msgIds.isEmpty()) return emptyMap()
        val preferences = prefs(context)
        return buildMap {
            msgIds.forEach { rawId ->
                val id = rawId.trim()
                if (id.isEmpty()) return@forEach
                // Stored values are trimmed again; missing or blank entries are skipped, so the
                // map can hold fewer entries than msgIds and is keyed by trimmed id.
                val value = preferences.getString(key(owner, id), null)?.trim().orEmpty()
                if (value.isNotEmpty()) {
                    put(id, value)
                }
            }
        }
    }

    fun loadByFingerprint(
        context: Context,
        ownerUserId: String,
        fingerprint: String?
    ): String? {
        val owner = ownerUserId.trim()
        val fp = fingerprint?.trim().orEmpty()
        // Returns null for a blank owner or fingerprint, or when no non-blank text is stored.
        if (owner.isEmpty() || fp.isEmpty()) return null
        return prefs(context)
            .getString(fingerprintKey(owner, fp), null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }
}
