/*
 * Loads a user's friend contacts and pending incoming friend requests from a JSON HTTP API and
 * turns each entry into a data class, with blank or "null" text cleaned and fallbacks applied. The
 * cached fetch methods answer from ContactsMemoryCache, then from ContactsSQLiteStore, and then
 * refresh from the server on a background thread, saving the result and prefetching avatars before
 * posting it to the main thread. Mutating calls (accept, reject, delete, remark, mute, pin) go to
 * the server first and change the local copies only when that request succeeds. All four HTTP
 * helpers build their request through openConnection and treat a non-2xx status or an "ok": false
 * body as an error.
 */
package com.rennetro.app.ui.contacts

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.rennetro.app.model.FriendAPIService
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own beyond baseUrl and the main-thread handler, so per-user data lives
 * only in ContactsMemoryCache and ContactsSQLiteStore keyed by the user id passed to each call.
 */
class ContactsRepository(
    private val baseUrl: String
) {

    /**
     * updatedAt is filled from the first non-blank of avatarVersion, avatarUpdatedAt, updatedAt
     * and updated_at, so it can carry an avatar version rather than a record time. isMuted and
     * isPinned come from the friend's setting object and default to false.
     */
    data class ContactItem(
        val id: String,
        val name: String,
        val phone: String,
        val email: String,
        val company: String,
        val address: String,
        val avatarUrl: String,
        val updatedAt: String,
        val remark: String,
        val isMuted: Boolean = false,
        val isPinned: Boolean = false
    )

    /**
     * remark and updatedAt are null when the server sends them blank, missing or as "null". Each
     * flag is false unless the setting object carries it as true.
     */
    data class FriendSetting(
        val remark: String?,
        val isMuted: Boolean,
        val isPinned: Boolean,
        val isBlocked: Boolean,
        val updatedAt: String?
    )

    data class FriendRequestItem(
        val id: String,
        val requesterId: String,
        val requesterName: String,
        val requesterPhone: String,
        val requesterEmail: String,
        val requesterAvatarUrl: String,
        val status: String
    )

    /**
     * Blocking network call, so it must not run on the main thread. Entries without a "friend"
     * object or with a blank friend id are skipped, and any network or parse error becomes a
     * failed Result. The display name prefers the remark, then name, then username, then the id.
     * For example, remark "", name "" and username "amy" give the name "amy".
     */
    fun fetchContacts(sessionToken: String, currentUserId: String): Result<List<ContactItem>> = runCatching {
        val response = getJson(sessionToken, currentUserId, "/api/friends/list")
        val items = response.optJSONArray("items") ?: JSONArray()
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val friend = item.optJSONObject("friend") ?: continue
                // setting may be absent; every read from it below then falls back to empty text or
                // false.
                val setting = item.optJSONObject("setting")
                val id = friend.optString("id").clean()
                if (id.isBlank()) continue
                val remark = setting?.optString("remark").clean()
                add(
                    ContactItem(
                        id = id,
                        name = preferredDisplayName(
                            remark,
                            friend.optString("name").clean(),
                            friend.optString("username").clean(),
                            id
                        ),
                        phone = friend.optString("phone").clean(),
                        email = friend.optString("email").clean(),
                        company = friend.optString("company").clean(),
                        address = friend.optString("address").clean(),
                        avatarUrl = friend.optString("avatarUrl").clean().ifBlank { friend.optString("avatar").clean() },
                        updatedAt = friend.optString("avatarVersion").clean()
                            .ifBlank { friend.optString("avatarUpdatedAt").clean() }
                            .ifBlank { friend.optString("updatedAt").clean() }
                            .ifBlank { friend.optString("updated_at").clean() }
                            .clean(),
                        remark = remark,
                        isMuted = setting?.optBoolean("isMuted") == true,
                        isPinned = setting?.optBoolean("isPinned") == true
                    )
                )
            }
        }
    }

    /**
     * The completion can run twice: once at once with cached data on the caller's thread, then
     * again on the main thread with fresh server data. If the refresh fails after cached data was
     * delivered, the failure is dropped and the caller keeps the cached list.
     */
    fun fetchContactsCached(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        completion: (Result<List<ContactItem>>) -> Unit
    ) {
        if (currentUserId.isBlank()) {
            completion(Result.failure(IllegalStateException("用户未登录")))
            return
        }

        val memoryCached = ContactsMemoryCache.getContacts(currentUserId)
        if (memoryCached != null) {
            completion(Result.success(memoryCached))
            syncContactsRemote(context, sessionToken, currentUserId, true, completion)
            return
        }

        val storedCached = ContactsSQLiteStore.getInstance(context).loadContacts(currentUserId)
        // An empty stored list is treated the same as no cache, so a user with zero contacts
        // always waits for the network.
        if (storedCached.isNotEmpty()) {
            // Warms the memory cache so the next call returns at the memory step without reading
            // SQLite.
            ContactsMemoryCache.putContacts(currentUserId, storedCached)
            completion(Result.success(storedCached))
            syncContactsRemote(context, sessionToken, currentUserId, true, completion)
            return
        }

        syncContactsRemote(context, sessionToken, currentUserId, false, completion)
    }

    /**
     * Accepts the list under "items", "requests" or "data", checked in that order. A key that is
     * present but not an array yields an empty list and does not fall through to the next key.
     * Entries missing a request id or a requester id are dropped, and a blank status becomes
     * "pending".
     */
    fun fetchIncomingRequests(sessionToken: String, currentUserId: String): Result<List<FriendRequestItem>> = runCatching {
        val response = getJson(sessionToken, currentUserId, "/api/friends/requests?type=incoming&status=pending")
        val items = when {
            response.has("items") -> response.optJSONArray("items")
            response.has("requests") -> response.optJSONArray("requests")
            response.has("data") -> response.optJSONArray("data")
            else -> JSONArray()
        } ?: JSONArray()
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val requester = item.optJSONObject("requester") ?: continue
                val requestId = item.optString("id").clean()
                val requesterId = requester.optString("id").clean()
                if (requestId.isBlank() || requesterId.isBlank()) continue
                add(
                    FriendRequestItem(
                        id = requestId,
                        requesterId = requesterId,
                        requesterName = preferredDisplayName(
                            remark = "",
                            name = requester.optString("name").clean(),
                            username = requester.optString("username").clean(),
                            fallback = requesterId
                        ),
                        requesterPhone = requester.optString("phone").clean(),
                        requesterEmail = requester.optString("email").clean(),
                        requesterAvatarUrl = requester.optString("avatarUrl").clean().ifBlank { requester.optString("avatar").clean() },
                        status = item.optString("status").clean().ifBlank { "pending" }
                    )
                )
            }
        }
    }

    /**
     * Follows the same memory, then SQLite, then network order as fetchContactsCached, with the
     * same possible second delivery on the main thread.
     */
    fun fetchIncomingRequestsCached(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        completion: (Result<List<FriendRequestItem>>) -> Unit
    ) {
        if (currentUserId.isBlank()) {
            completion(Result.failure(IllegalStateException("用户未登录")))
            return
        }

        val memoryCached = ContactsMemoryCache.getIncomingRequests(currentUserId)
        if (memoryCached != null) {
            completion(Result.success(memoryCached))
            syncIncomingRequestsRemote(context, sessionToken, currentUserId, true, completion)
            return
        }

        val storedCached = ContactsSQLiteStore.getInstance(context).loadIncomingRequests(currentUserId)
        if (storedCached.isNotEmpty()) {
            ContactsMemoryCache.putIncomingRequests(currentUserId, storedCached)
            completion(Result.success(storedCached))
            syncIncomingRequestsRemote(context, sessionToken, currentUserId, true, completion)
            return
        }

        syncIncomingRequestsRemote(context, sessionToken, currentUserId, false, completion)
    }

    /**
     * Without a Context only the memory cache loses the request; the SQLite row stays until the
     * next successful sync overwrites it. The overload that takes a Context also deletes that row.
     */
    fun acceptRequest(sessionToken: String, currentUserId: String, requestId: String): Result<Unit> {
        val response = postJson(sessionToken, currentUserId, "/api/friends/request/$requestId/accept", JSONObject())
        return response.map { removeIncomingRequestFromCaches(context = null, currentUserId = currentUserId, requestId = requestId) }
    }

    fun rejectRequest(sessionToken: String, currentUserId: String, requestId: String): Result<Unit> {
        val response = postJson(sessionToken, currentUserId, "/api/friends/request/$requestId/reject", JSONObject())
        return response.map { removeIncomingRequestFromCaches(context = null, currentUserId = currentUserId, requestId = requestId) }
    }

    /**
     * A blank owner id writes nothing, so data is never stored under an empty key. Memory is
     * written before SQLite.
     */
    fun persistContacts(context: Context, ownerUserId: String, items: List<ContactItem>) {
        if (ownerUserId.isBlank()) return
        ContactsMemoryCache.putContacts(ownerUserId, items)
        ContactsSQLiteStore.getInstance(context).saveContacts(ownerUserId, items)
    }

    fun persistIncomingRequests(context: Context, ownerUserId: String, items: List<FriendRequestItem>) {
        if (ownerUserId.isBlank()) return
        ContactsMemoryCache.putIncomingRequests(ownerUserId, items)
        ContactsSQLiteStore.getInstance(context).saveIncomingRequests(ownerUserId, items)
    }

    /**
     * The id is trimmed before it goes into the URL path. The local copies change only after the
     * server confirms the delete.
     */
    fun deleteFriend(context: Context, sessionToken: String, currentUserId: String, friendId: String): Result<Unit> {
        val normalizedFriendId = friendId.clean()
        if (normalizedFriendId.isBlank()) {
            return Result.failure(IllegalStateException("friendId 为空"))
        }
        val response = deleteJson(sessionToken, currentUserId, "/api/friends/$normalizedFriendId")
        return response.map {
            removeFriendLocally(context, currentUserId, normalizedFriendId)
        }
    }

    /**
     * Input checks throw inside runCatching, so a blank id or remark returns a failed Result
     * before any request is sent. The server is patched before local data is read, so a failed
     * patch leaves both caches untouched.
     */
    fun updateFriendRemark(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        friendId: String,
        newRemark: String
    ): Result<ContactItem> = runCatching {
        val normalizedFriendId = friendId.clean()
        val normalizedRemark = newRemark.clean()
        if (normalizedFriendId.isBlank()) {
            error("friendId 为空")
        }
        if (normalizedRemark.isBlank()) {
            error("备注不能为空")
        }

        val body = JSONObject().put("remark", normalizedRemark)
        patchJson(sessionToken, currentUserId, "/api/friends/settings/$normalizedFriendId", body).getOrThrow()

        // Uses the memory list if present, otherwise the SQLite list, which may be empty.
        val existing = (ContactsMemoryCache.getContacts(currentUserId)
            ?: ContactsSQLiteStore.getInstance(context).loadContacts(currentUserId))
        val target = existing.firstOrNull { it.id == normalizedFriendId }
        // The remark also becomes the display name, the same priority fetchContacts gives it. If
        // the friend is not cached, a stub with only id, name and remark is created, and the line
        // below appends it. For example, an empty cache with id "42" and remark "Boss" gives a
        // one-item list holding that stub.
        val updated = target?.copy(name = normalizedRemark, remark = normalizedRemark)
            ?: ContactItem(
                id = normalizedFriendId,
                name = normalizedRemark,
                phone = "",
                email = "",
                company = "",
                address = "",
                avatarUrl = "",
                updatedAt = "",
                remark = normalizedRemark
            )
        val nextList = existing.map { if (it.id == normalizedFriendId) updated else it }.let { list ->
            if (list.any { it.id == normalizedFriendId }) list else list + updated
        }
        persistContacts(context, currentUserId, nextList)
        updated
    }

    /**
     * Downloads the whole friend list and scans it for the matching id, because there is no
     * per-friend request here. A friend that is found but has no setting object yields all
     * defaults. A friend that is not found yields a failure.
     */
    fun fetchFriendSetting(sessionToken: String, currentUserId: String, friendId: String): Result<FriendSetting> = runCatching {
        val normalizedFriendId = friendId.clean()
        if (normalizedFriendId.isBlank()) {
            error("friendId 为空")
        }
        val response = getJson(sessionToken, currentUserId, "/api/friends/list")
        val items = response.optJSONArray("items") ?: JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val friend = item.optJSONObject("friend") ?: continue
            if (friend.optString("id").clean() != normalizedFriendId) continue
            return@runCatching parseFriendSetting(item.optJSONObject("setting"))
        }
        error("好友设置不存在")
    }

    /**
     * The returned flag is the server's value when the response has a setting object. Because
     * optBoolean defaults to false, a setting object without "isMuted" gives false. The requested
     * value is used only when no setting object comes back.
     */
    fun updateFriendMuted(
        sessionToken: String,
        currentUserId: String,
        friendId: String,
        isMuted: Boolean
    ): Result<FriendSetting> {
        val normalizedFriendId = friendId.clean()
        if (normalizedFriendId.isBlank()) {
            return Result.failure(IllegalStateException("friendId 为空"))
        }
        val response = patchJson(
            sessionToken,
            currentUserId,
            "/api/friends/settings/$normalizedFriendId",
            JSONObject().put("isMuted", isMuted)
        )
        return response.map { json ->
            val setting = parseFriendSetting(json.optJSONObject("setting"))
            setting.copy(
                isMuted = json.optJSONObject("setting")?.optBoolean("isMuted") ?: isMuted
            ).also {
                // Passes no Context, so only an existing memory list is updated. Call
                // persistFriendMutedState to write the flag to SQLite as well.
                syncContactMutedState(
                    context = null,
                    ownerUserId = currentUserId,
                    friendId = normalizedFriendId,
                    isMuted = it.isMuted
                )
            }
        }
    }

    /**
     * With a Context, the contact list can be loaded from SQLite when memory is empty, and the
     * updated list is saved there too.
     */
    fun persistFriendMutedState(
        context: Context,
        ownerUserId: String,
        friendId: String,
        isMuted: Boolean
    ) {
        syncContactMutedState(
            context = context,
            ownerUserId = ownerUserId,
            friendId = friendId,
            isMuted = isMuted
        )
    }

    /**
     * Works like updateFriendMuted but for the pinned flag. A setting object without "isPinned"
     * also reads as false, and the cache update here is memory-only.
     */
    fun updateFriendPinned(
        sessionToken: String,
        currentUserId: String,
        friendId: String,
        isPinned: Boolean
    ): Result<FriendSetting> {
        val normalizedFriendId = friendId.clean()
        if (normalizedFriendId.isBlank()) {
            return Result.failure(IllegalStateException("friendId 为空"))
        }
        val response = patchJson(
            sessionToken,
            currentUserId,
            "/api/friends/settings/$normalizedFriendId",
            JSONObject().put("isPinned", isPinned)
        )
        return response.map { json ->
            parseFriendSetting(json.optJSONObject("setting")).copy(
                isPinned = json.optJSONObject("setting")?.optBoolean("isPinned") ?: isPinned
            ).also {
                syncContactPinnedState(
                    context = null,
                    ownerUserId = currentUserId,
                    friendId = normalizedFriendId,
                    isPinned = it.isPinned
                )
            }
        }
    }

    /**
     * The pinned counterpart of persistFriendMutedState, writing the flag to both memory and
     * SQLite.
     */
    fun persistFriendPinnedState(
        context: Context,
        ownerUserId: String,
        friendId: String,
        isPinned: Boolean
    ) {
        syncContactPinnedState(
            context = context,
            ownerUserId = ownerUserId,
            friendId = friendId,
            isPinned = isPinned
        )
    }

    /**
     * Same server call as the Context-free overload, but also deletes the request from SQLite.
     */
    fun acceptRequest(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        requestId: String
    ): Result<Unit> {
        val response = postJson(sessionToken, currentUserId, "/api/friends/request/$requestId/accept", JSONObject())
        return response.map {
            removeIncomingRequestFromCaches(context = context, currentUserId = currentUserId, requestId = requestId)
        }
    }

    fun rejectRequest(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        requestId: String
    ): Result<Unit> {
        val response = postJson(sessionToken, currentUserId, "/api/friends/request/$requestId/reject", JSONObject())
        return response.map {
            removeIncomingRequestFromCaches(context = context, currentUserId = currentUserId, requestId = requestId)
        }
    }

    /**
     * If there is no token, no request is made. The caller gets an empty list only if nothing was
     * delivered yet, and that completion runs synchronously on the current thread.
     */
    private fun syncContactsRemote(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        localReturned: Boolean,
        completion: (Result<List<ContactItem>>) -> Unit
    ) {
        if (sessionToken.isBlank()) {
            if (!localReturned) {
                completion(Result.success(emptyList()))
            }
            return
        }

        // The fetch, persisting and avatar prefetch all run on a new plain thread. Only the
        // completion is posted to the main looper.
        thread {
            val remoteResult = fetchContacts(sessionToken, currentUserId)
            if (remoteResult.isSuccess) {
                val remoteItems = remoteResult.getOrThrow()
                persistContacts(context, currentUserId, remoteItems)
                prefetchContactAvatars(context, sessionToken, remoteItems)
            }
            // Delivers a failure only when no cached data went out first, so a UI showing cached
            // rows is not replaced by an error.
            if (!localReturned || remoteResult.isSuccess) {
                mainHandler.post { completion(remoteResult) }
            }
        }
    }

    /**
     * Mirrors syncContactsRemote for incoming requests, including the rule that a failure is
     * reported only when nothing was delivered yet.
     */
    private fun syncIncomingRequestsRemote(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        localReturned: Boolean,
        completion: (Result<List<FriendRequestItem>>) -> Unit
    ) {
        if (sessionToken.isBlank()) {
            if (!localReturned) {
                completion(Result.success(emptyList()))
            }
            return
        }

        thread {
            val remoteResult = fetchIncomingRequests(sessionToken, currentUserId)
            if (remoteResult.isSuccess) {
                val remoteItems = remoteResult.getOrThrow()
                persistIncomingRequests(context, currentUserId, remoteItems)
                prefetchRequestAvatars(context, sessionToken, remoteItems)
            }
            if (!localReturned || remoteResult.isSuccess) {
                mainHandler.post { completion(remoteResult) }
            }
        }
    }

    /**
     * Runs on the sync worker thread. URLs that are blank or already have cached data are skipped,
     * and the empty callback ignores the download result.
     */
    private fun prefetchContactAvatars(context: Context, sessionToken: String, items: List<ContactItem>) {
        val apiService = FriendAPIService(baseUrl)
        items.forEach { item ->
            val avatarUrl = item.avatarUrl
            if (avatarUrl.isNotBlank() && apiService.cachedAvatarData(context, avatarUrl) == null) {
                apiService.fetchAvatarData(context, sessionToken, avatarUrl) {}
            }
        }
    }

    /**
     * Same skip rules as prefetchContactAvatars, applied to each requester's avatar URL.
     */
    private fun prefetchRequestAvatars(context: Context, sessionToken: String, items: List<FriendRequestItem>) {
        val apiService = FriendAPIService(baseUrl)
        items.forEach { item ->
            val avatarUrl = item.requesterAvatarUrl
            if (avatarUrl.isNotBlank() && apiService.cachedAvatarData(context, avatarUrl) == null) {
                apiService.fetchAvatarData(context, sessionToken, avatarUrl) {}
            }
        }
    }

    /**
     * Context is nullable so the Context-free accept and reject calls can still update memory;
     * SQLite is touched only when a Context is given.
     */
    private fun removeIncomingRequestFromCaches(
        context: Context?,
        currentUserId: String,
        requestId: String
    ) {
        if (currentUserId.isBlank() || requestId.isBlank()) return

        // A null result means no memory list exists for this user, and clearing keeps that state
        // instead of storing a list.
        val remaining = ContactsMemoryCache.getIncomingRequests(currentUserId)
            ?.filterNot { it.id == requestId }
        if (remaining != null) {
            ContactsMemoryCache.putIncomingRequests(currentUserId, remaining)
        } else {
            ContactsMemoryCache.clearIncomingRequests(currentUserId)
        }
        if (context != null) {
            ContactsSQLiteStore.getInstance(context).deleteIncomingRequest(currentUserId, requestId)
        }
    }

    /**
     * Returns without writing when no list is found, so a contact cannot be created from a mute
     * change alone. A friend id not in the list leaves it unchanged, but it is written back
     * anyway.
     */
    private fun syncContactMutedState(
        context: Context?,
        ownerUserId: String,
        friendId: String,
        isMuted: Boolean
    ) {
        if (ownerUserId.isBlank() || friendId.isBlank()) return
        val existing = ContactsMemoryCache.getContacts(ownerUserId)
            ?: context?.let { ContactsSQLiteStore.getInstance(it).loadContacts(ownerUserId) }
            ?: emptyList()
        if (existing.isEmpty()) return
        val updated = existing.map { contact ->
            if (contact.id == friendId) contact.copy(isMuted = isMuted) else contact
        }
        ContactsMemoryCache.putContacts(ownerUserId, updated)
        context?.let {
            ContactsSQLiteStore.getInstance(it).saveContacts(ownerUserId, updated)
        }
    }

    /**
     * Has the same lookup, no-list early return and write-back order as syncContactMutedState, for
     * isPinned.
     */
    private fun syncContactPinnedState(
        context: Context?,
        ownerUserId: String,
        friendId: String,
        isPinned: Boolean
    ) {
        if (ownerUserId.isBlank() || friendId.isBlank()) return
        val existing = ContactsMemoryCache.getContacts(ownerUserId)
            ?: context?.let { ContactsSQLiteStore.getInstance(it).loadContacts(ownerUserId) }
            ?: emptyList()
        if (existing.isEmpty()) return
        val updated = existing.map { contact ->
            if (contact.id == friendId) contact.copy(isPinned = isPinned) else contact
        }
        ContactsMemoryCache.putContacts(ownerUserId, updated)
        context?.let {
            ContactsSQLiteStore.getInstance(it).saveContacts(ownerUserId, updated)
        }
    }

    /**
     * Unlike the mute and pin helpers, this always needs a Context. It stores the filtered list in
     * memory and deletes only the one SQLite row rather than rewriting the whole table.
     */
    private fun removeFriendLocally(context: Context, ownerUserId: String, friendId: String) {
        if (ownerUserId.isBlank() || friendId.isBlank()) return
        val existing = ContactsMemoryCache.getContacts(ownerUserId)
            ?: ContactsSQLiteStore.getInstance(context).loadContacts(ownerUserId)
        val updated = existing.filterNot { it.id == friendId }
        ContactsMemoryCache.putContacts(ownerUserId, updated)
        ContactsSQLiteStore.getInstance(context).deleteContact(ownerUserId, friendId)
    }

    /**
     * Returns the first non-blank value in the order remark, name, username, fallback. The
     * fallback is the id, so a display name is never blank.
     */
    private fun preferredDisplayName(remark: String, name: String, username: String, fallback: String): String {
        return remark.ifBlank { name.ifBlank { username.ifBlank { fallback } } }
    }

    /**
     * Throws instead of returning a Result; fetchContacts, fetchIncomingRequests and
     * fetchFriendSetting wrap it in runCatching.
     */
    private fun getJson(sessionToken: String, currentUserId: String, path: String): JSONObject {
        val connection = openConnection(sessionToken, currentUserId, path, "GET")
        try {
            val code = connection.responseCode
            // An error status reads errorStream, which can be null; the safe call and orEmpty turn
            // that into an empty body.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader().readText() }
                .orEmpty()
            // A non-empty body that is not valid JSON throws a JSONException on a 2xx status;
            // otherwise it reads as an empty object, so the status-code message follows.
            val json = if (body.isBlank()) JSONObject() else runCatching { JSONObject(body) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            // An absent "ok" counts as success. The message prefers "error", then "message", then
            // the status code. For example, a 404 with {"message":"gone"} throws "gone", and a 500
            // with an empty body throws 请求失败(500).
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                throw IllegalStateException(json.optString("error").ifBlank { json.optString("message").ifBlank { "请求失败($code)" } })
            }
            return json
        } finally {
            // disconnect runs in finally, so the connection is released on success, on an error
            // status and on a thrown exception alike.
            connection.disconnect()
        }
    }

    /**
     * Same status, body and ok-flag rules as getJson, but the error is returned as a failed Result
     * instead of being thrown.
     */
    private fun deleteJson(sessionToken: String, currentUserId: String, path: String): Result<JSONObject> = runCatching {
        val connection = openConnection(sessionToken, currentUserId, path, "DELETE")
        try {
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader().readText() }
                .orEmpty()
            val json = if (body.isBlank()) JSONObject() else runCatching { JSONObject(body) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                throw IllegalStateException(
                    json.optString("error").ifBlank { json.optString("message").ifBlank { "请求失败($code)" } }
                )
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * doOutput and Content-Type must be set before the output stream is opened, because that opens
     * the connection and fixes the request headers.
     */
    private fun postJson(sessionToken: String, currentUserId: String, path: String, body: JSONObject): Result<JSONObject> = runCatching {
        val connection = openConnection(sessionToken, currentUserId, path, "POST")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        try {
            // The body is written and closed before responseCode is read; reading the code first
            // would send the request without its body.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader().readText() }
                .orEmpty()
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                throw IllegalStateException(json.optString("error").ifBlank { json.optString("message").ifBlank { "请求失败($code)" } })
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same write-then-read order and error rules as postJson, using the PATCH method. Every
     * settings update goes through here.
     */
    private fun patchJson(sessionToken: String, currentUserId: String, path: String, body: JSONObject): Result<JSONObject> = runCatching {
        val connection = openConnection(sessionToken, currentUserId, path, "PATCH")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader().readText() }
                .orEmpty()
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                throw IllegalStateException(json.optString("error").ifBlank { json.optString("message").ifBlank { "请求失败($code)" } })
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A null setting yields remark null, updatedAt null and all three flags false.
     */
    private fun parseFriendSetting(setting: JSONObject?): FriendSetting {
        return FriendSetting(
            remark = setting?.optString("remark").clean().ifBlank { null },
            isMuted = setting?.optBoolean("isMuted") == true,
            isPinned = setting?.optBoolean("isPinned") == true,
            isBlocked = setting?.optBoolean("isBlocked") == true,
            updatedAt = setting?.optString("updatedAt").clean().ifBlank { null }
        )
    }

    /**
     * Trims the text and maps any case of the literal text "null", which optString can return for
     * a JSON null, to an empty string. A null receiver also becomes empty. For example, " NULL "
     * becomes "" and " Amy " becomes "Amy".
     */
    private fun String?.clean(): String {
        val normalized = this?.trim().orEmpty()
        return if (normalized.equals("null", ignoreCase = true)) "" else normalized
    }

    private fun openConnection(
        sessionToken: String,
        currentUserId: String,
        path: String,
        method: String
    ): HttpURLConnection {
        // path is appended as is, so it must start with "/" and carry its own query string.
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Both connect and read time out after 20 seconds, and a timeout surfaces as an exception
        // through the caller's runCatching.
        connection.connectTimeout = 20000
        connection.readTimeout = 20000
        connection.doInput = true
        connection.setRequestProperty("Accept", "application/json")
        // The token is sent both as a Bearer header and as the lc_session cookie. With a blank
        // token no credentials are sent at all.
        if (sessionToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $sessionToken")
            connection.setRequestProperty("Cookie", "lc_session=$sessionToken")
        }
        if (currentUserId.isNotBlank()) {
            connection.setRequestProperty("X-User-Id", currentUserId)
        }
        return connection
    }

    /**
     * Bound to the main looper when the repository is constructed; the sync methods use it to
     * deliver remote results on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
}
