/*
 * Builds the chat list from locally cached conversation summaries joined with contact details, and
 * changes a friend's pin or mute setting on the server before copying it into the local contact
 * caches. Each preview comes from FriendChatRepository and is enriched from the map built by
 * loadFriendsFallback, which reads the in-memory contact cache, falls back to SQLite, and adds the
 * cached support conversation. Setting changes send a blocking HTTP PATCH with the session cookie;
 * only a successful response leads the sync methods to rewrite both caches for the user held by
 * AuthSessionStore.
 */
package com.rennetro.app.info

import android.content.Context

import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsSQLiteStore
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.login.SupportConversationCoordinator

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Holds no state beyond context and baseUrl; each call that needs chat data builds a fresh
 * FriendChatRepository from baseUrl.
 */
class InfoServiceRepository(
    private val context: Context,
    private val baseUrl: String
) {

    /**
     * Blank ids return false without calling the chat repository; otherwise the chat repository's
     * own result is returned.
     */
    fun removeConversationPreviewLocal(ownerUserId: String, conversationId: String): Boolean {
        if (ownerUserId.isBlank() || conversationId.isBlank()) {
            return false
        }
        return FriendChatRepository(baseUrl).removeConversationPreviewLocal(
            context = context,
            ownerUserId = ownerUserId,
            conversationId = conversationId
        )
    }

    /**
     * A preview with a peer id becomes "dm", one without becomes "group". Sorting puts pinned
     * first, then newer lastTimeMillis, then higher conversationId. For example, pinned A at time
     * 100 comes before unpinned B at time 200.
     */
    fun loadConversationListCached(currentUserId: String, limit: Int = 50): List<InfoConversationPreview> {
        if (currentUserId.isBlank()) {
            return emptyList()
        }
        val friendsFallback = loadFriendsFallback(currentUserId)
        return FriendChatRepository(baseUrl)
            .cachedConversationPreviews(context, currentUserId, limit)
            .map { item ->
                val itemKind = if (!item.peerUserId.isNullOrBlank()) "dm" else "group"
                // Group previews have no peer, so they get no friend data: empty avatar, not
                // pinned, not muted.
                val peerFriend = item.peerUserId?.let { friendsFallback[it] }
                InfoConversationPreview(
                    conversationId = item.conversationId,
                    peerUserId = item.peerUserId,
                    peerName = if (itemKind == "group") {
                        "群聊"
                    } else {
                        // A blank or missing friend name falls back to the peer id. For example,
                        // an unknown peer "u7" is shown as "u7".
                        peerFriend?.displayName?.ifBlank { item.peerUserId ?: "" } ?: (item.peerUserId ?: "")
                    },
                    peerAvatarUrl = peerFriend?.avatarUrl ?: "",
                    peerAvatarVersion = peerFriend?.avatarVersion ?: "",
                    lastMessageType = item.summary.lastMessageType,
                    lastMessage = item.summary.previewText,
                    lastTimeMillis = item.summary.lastTimeMillis,
                    unreadCount = item.summary.unreadCount,
                    isPinned = peerFriend?.isPinned == true,
                    isMuted = peerFriend?.isMuted == true,
                    type = itemKind
                )
            }
            .sortedWith(
                compareByDescending<InfoConversationPreview> { it.isPinned }
                    .thenByDescending { it.lastTimeMillis }
                    .thenByDescending { it.conversationId }
            )
    }

    /**
     * Returns friend data keyed by contact id. SQLite is read only when the memory cache returns
     * null; an empty cached list is used as it is.
     */
    private fun loadFriendsFallback(currentUserId: String): Map<String, FriendMeta> {
        if (currentUserId.isBlank()) {
            return emptyMap()
        }
        val base = ContactsMemoryCache.getContacts(currentUserId)
            ?: ContactsSQLiteStore.getInstance(context).loadContacts(currentUserId)
        val result = base.associate { contact ->
            contact.id to FriendMeta(
                displayName = contact.name.ifBlank { contact.id },
                isPinned = contact.isPinned,
                isMuted = contact.isMuted,
                avatarUrl = contact.avatarUrl,
                avatarVersion = contact.updatedAt
            )
        }.toMutableMap()

        // A support candidate with the same id as a contact replaces that contact's entry and is
        // never shown as pinned or muted.
        val support = SupportConversationCoordinator.cachedCandidate(context)
        if (support != null && support.id.isNotBlank()) {
            result[support.id] = FriendMeta(
                displayName = SupportConversationCoordinator.supportTitle(context, support),
                isPinned = false,
                isMuted = false,
                avatarUrl = SupportConversationCoordinator.supportAvatarUrl(context, support),
                avatarVersion = ""
            )
        }
        return result
    }

    /**
     * Result.map runs the local sync only after the PATCH succeeds, so a failed request leaves the
     * caches unchanged. An exception thrown inside the sync escapes map instead of becoming a
     * failed Result.
     */
    fun updateFriendPinned(sessionToken: String, friendId: String, isPinned: Boolean): Result<Unit> =
        patchFriendSetting(sessionToken, friendId, JSONObject().put("isPinned", isPinned)).map {
            syncFriendPinnedLocally(friendId, isPinned)
        }

    fun updateFriendMuted(sessionToken: String, friendId: String, isMuted: Boolean): Result<Unit> =
        patchFriendSetting(sessionToken, friendId, JSONObject().put("isMuted", isMuted)).map {
            syncFriendMutedLocally(friendId, isMuted)
        }

    /**
     * The owner is the current session user, not a parameter. With no cached contacts nothing is
     * written. Memory and SQLite both receive the same updated list, so they agree afterwards.
     */
    private fun syncFriendMutedLocally(friendId: String, isMuted: Boolean) {
        val safeFriendId = sanitizeValue(friendId)
        if (safeFriendId.isEmpty()) return
        val ownerUserId = sanitizeValue(AuthSessionStore.currentUserId(context))
        if (ownerUserId.isEmpty()) return
        val base = ContactsMemoryCache.getContacts(ownerUserId)
            ?: ContactsSQLiteStore.getInstance(context).loadContacts(ownerUserId)
        if (base.isEmpty()) return

        val updated = base.map { item ->
            if (item.id == safeFriendId) item.copy(isMuted = isMuted) else item
        }
        ContactsMemoryCache.putContacts(ownerUserId, updated)
        ContactsSQLiteStore.getInstance(context).saveContacts(ownerUserId, updated)
    }

    /**
     * Works like the mute sync but changes only isPinned on the contact whose id matches.
     */
    private fun syncFriendPinnedLocally(friendId: String, isPinned: Boolean) {
        val safeFriendId = sanitizeValue(friendId)
        if (safeFriendId.isEmpty()) return
        val ownerUserId = sanitizeValue(AuthSessionStore.currentUserId(context))
        if (ownerUserId.isEmpty()) return
        val base = ContactsMemoryCache.getContacts(ownerUserId)
            ?: ContactsSQLiteStore.getInstance(context).loadContacts(ownerUserId)
        if (base.isEmpty()) return

        val updated = base.map { item ->
            if (item.id == safeFriendId) item.copy(isPinned = isPinned) else item
        }
        ContactsMemoryCache.putContacts(ownerUserId, updated)
        ContactsSQLiteStore.getInstance(context).saveContacts(ownerUserId, updated)
    }

    /**
     * Any exception, including a failed connection or a body that is not JSON, becomes a failed
     * Result through runCatching. A 2xx reply yields the parsed body, or an empty object when the
     * body is blank.
     */
    private fun patchFriendSetting(sessionToken: String, friendId: String, body: JSONObject): Result<JSONObject> =
        runCatching {
            val connection = URL("$baseUrl/api/friends/settings/$friendId").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "PATCH"
                connection.connectTimeout = 20_000
                connection.readTimeout = 20_000
                connection.doInput = true
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cookie", "lc_session=$sessionToken")

                // The body is written and the writer closed before responseCode is read, which
                // completes the request.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }

                val code = connection.responseCode
                // errorStream can be null on failure; the safe call and orEmpty turn that into an
                // empty body.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.use { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
                }.orEmpty()
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                if (code !in 200..299) {
                    // The error text is taken from "error", then from "message", then a generic
                    // message that includes the status code, such as 404.
                    val message = json.optString("error").ifBlank { json.optString("message").ifBlank { "服务错误($code)" } }
                    throw IllegalStateException(message)
                }
                json
            } finally {
                // Runs even when the request throws, so the connection is always released.
                connection.disconnect()
            }
        }

    /**
     * Trims the value and treats the literal "null" in any case as missing. For example, " NULL "
     * becomes "" and " u7 " becomes "u7".
     */
    private fun sanitizeValue(value: String?): String {
        val trimmed = value.orEmpty().trim()
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }

    /**
     * avatarVersion holds the contact's updatedAt value. For the support entry it is empty.
     */
    private data class FriendMeta(
        val displayName: String,
        val isPinned: Boolean,
        val isMuted: Boolean,
        val avatarUrl: String,
        val avatarVersion: String
    )

}
