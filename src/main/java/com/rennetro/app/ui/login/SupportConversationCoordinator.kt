/*
 * Works out which account acts as the support contact and builds a display profile for it, using
 * shared-preferences, contact caches and several backend lookups. resolveSupportCandidate finds
 * the support user by a configured keyword and remembers the last match in preferences, falling
 * back to that saved copy when there is no token, no keyword or a failed lookup.
 * resolveSupportProfile layers the owner's contact entry and a user lookup over that candidate for
 * a title and avatar, then writes the result into both contact stores. warmup runs that same chain
 * on a background thread and also requests the avatar.
 */
package com.rennetro.app.ui.login

import android.content.Context
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.contacts.ContactsSQLiteStore
import com.rennetro.app.ui.info.FriendSearchRepository
import com.rennetro.app.ui.info.ScanResultRepository
import kotlin.concurrent.thread

/**
 * The repository calls here hand back their Result directly, so every lookup runs on the calling
 * thread; warmup is the only entry point that starts its own thread.
 */
object SupportConversationCoordinator {

    data class SupportProfile(
        val id: String,
        val title: String,
        val avatarUrl: String,
        val sourceName: String,
        val sourceUsername: String
    )

    /**
     * Only the application context is captured, so the thread never holds the caller's context;
     * nothing is reported back, and a failed or empty profile just ends the thread.
     */
    fun warmup(context: Context, sessionToken: String) {
        if (sessionToken.isBlank()) return
        val appContext = context.applicationContext
        thread(name = "support-conversation-warmup") {
            val currentUserId = AuthSessionStore.currentUserId(appContext)
            val profile = resolveSupportProfile(appContext, sessionToken, currentUserId).getOrNull() ?: return@thread
            if (profile.id.isBlank()) return@thread
            if (profile.avatarUrl.isNotBlank()) {
                val baseUrl = AuthBackendConfig.baseUrl(appContext)
                // The callback does nothing with the avatar data; the request is made only for
                // whatever fetchAvatarData does with it.
                FriendAPIService(baseUrl).fetchAvatarData(
                    appContext,
                    sessionToken,
                    profile.avatarUrl
                ) { }
            }
        }
    }

    /**
     * A failure is returned only when the lookup fails and nothing is saved in preferences. A
     * successful lookup that finds no one also falls back to the saved candidate.
     */
    fun resolveSupportCandidate(context: Context, sessionToken: String): Result<FriendSearchRepository.FriendCandidate?> {
        if (sessionToken.isBlank()) {
            return Result.success(cachedCandidate(context))
        }
        val keyword = supportLookupKeyword(context)
        // An unconfigured lookup keyword falls back to the cached candidate
        if (keyword.isBlank() || keyword == "REPLACE_WITH_SUPPORT_PHONE_OR_EMAIL") {
            return Result.success(cachedCandidate(context))
        }

        val baseUrl = AuthBackendConfig.baseUrl(context.applicationContext)
        val result = FriendSearchRepository(baseUrl).lookupCandidate(sessionToken, keyword)
        val candidate = result.getOrNull()
        if (candidate != null) {
            // A fresh match replaces the saved candidate before any fallback is checked, so later
            // calls without a token still see it.
            saveCandidate(context.applicationContext, candidate)
        }
        result.exceptionOrNull()?.let { throwable ->
            val cached = cachedCandidate(context)
            return if (cached != null) Result.success(cached) else Result.failure(throwable)
        }
        return Result.success(candidate ?: cachedCandidate(context))
    }

    /**
     * A blank saved id means nothing usable is stored, so the other fields are ignored and null is
     * returned.
     */
    fun cachedCandidate(context: Context): FriendSearchRepository.FriendCandidate? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY_ID, "").orEmpty().trim()
        if (id.isBlank()) return null
        return FriendSearchRepository.FriendCandidate(
            id = id,
            name = prefs.getString(KEY_NAME, "").orEmpty().trim(),
            username = prefs.getString(KEY_USERNAME, "").orEmpty().trim(),
            avatarUrl = prefs.getString(KEY_AVATAR_URL, "").orEmpty().trim(),
            email = prefs.getString(KEY_EMAIL, "").orEmpty().trim(),
            phone = prefs.getString(KEY_PHONE, "").orEmpty().trim()
        )
    }

    /**
     * Candidates with a blank id are dropped here; saveCandidate itself writes whatever it is
     * given.
     */
    fun cacheCandidate(context: Context, candidate: FriendSearchRepository.FriendCandidate) {
        if (candidate.id.isBlank()) return
        saveCandidate(context.applicationContext, candidate)
    }

    fun resolveSupportProfile(context: Context, sessionToken: String, currentUserId: String): Result<SupportProfile?> {
        val appContext = context.applicationContext
        val candidateResult = resolveSupportCandidate(appContext, sessionToken)
        // map keeps a failure as it is and turns success(null) into success(null) with the profile
        // type, so "no support user" is not reported as an error.
        val candidate = candidateResult.getOrNull() ?: return candidateResult.map { null }

        val contact = resolveSupportContact(appContext, sessionToken, currentUserId, candidate.id)
        val user = resolveSupportUserById(appContext, sessionToken, candidate.id)

        // Name priority runs contact, then user name, then username, then the candidate's own
        // fields. For example, a contact named "" and a user named "Help Desk" give "Help Desk".
        val displayName = contact?.name?.takeIf { it.isNotBlank() }
            ?: user?.name?.takeIf { it.isNotBlank() }
            ?: user?.username?.takeIf { it.isNotBlank() }
            ?: preferredSupportName(candidate)
        val avatarUrl = contact?.avatarUrl?.takeIf { it.isNotBlank() }
            ?: user?.avatarUrl?.takeIf { it.isNotBlank() }
            ?: candidate.avatarUrl

        val profile = SupportProfile(
            id = candidate.id,
            title = displayName.ifBlank { candidate.id },
            avatarUrl = avatarUrl,
            sourceName = user?.name.orEmpty(),
            sourceUsername = user?.username.orEmpty()
        )

        // This writes to the cache and SQLite store that resolveSupportContact reads first, so
        // later calls usually skip the contacts fetch.
        persistSupportLocally(appContext, currentUserId, profile, candidate, contact)
        return Result.success(profile)
    }

    /**
     * The string resource and candidate id are used only when preferredSupportName returns blank.
     */
    fun supportTitle(context: Context, candidate: FriendSearchRepository.FriendCandidate): String {
        return preferredSupportName(candidate).ifBlank {
            context.getString(R.string.support_conversation_title).trim().ifBlank { candidate.id }
        }
    }

    /**
     * The candidate's own avatar wins; the resource value is trimmed and may itself be blank.
     */
    fun supportAvatarUrl(context: Context, candidate: FriendSearchRepository.FriendCandidate): String {
        return candidate.avatarUrl.ifBlank {
            context.getString(R.string.support_conversation_avatar_url).trim()
        }
    }

    fun preferredSupportName(user: FriendSearchRepository.FriendCandidate): String {
        // Blank fields fall through in order name, username, email, phone, ending at a fixed
        // default label, so the result is never blank.
        return user.name.ifBlank { user.username.ifBlank { user.email.ifBlank { user.phone.ifBlank { "在线客服" } } } }
    }

    private fun supportLookupKeyword(context: Context): String {
        return context.getString(R.string.support_conversation_lookup_keyword).trim()
    }

    private fun resolveSupportContact(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        supportUserId: String
    ): ContactsRepository.ContactItem? {
        // Contacts are stored per owner, so a blank owner or support id cannot be matched.
        if (currentUserId.isBlank() || supportUserId.isBlank()) return null

        ContactsMemoryCache.contact(currentUserId, supportUserId)?.let { return it }
        ContactsSQLiteStore.getInstance(context).loadContacts(currentUserId).firstOrNull { it.id == supportUserId }?.let { return it }

        val repository = ContactsRepository(AuthBackendConfig.baseUrl(context))
        // A failed fetch becomes an empty list, so the method returns null rather than an error,
        // and nothing is persisted.
        val remoteContacts = repository.fetchContacts(sessionToken, currentUserId).getOrNull().orEmpty()
        // Only a non-empty list is written back, so an empty response does not overwrite locally
        // stored contacts.
        if (remoteContacts.isNotEmpty()) {
            repository.persistContacts(context, currentUserId, remoteContacts)
        }
        return remoteContacts.firstOrNull { it.id == supportUserId }
    }

    private fun resolveSupportUserById(
        context: Context,
        sessionToken: String,
        supportUserId: String
    ): ScanResultRepository.ScannedUser? {
        // Unlike resolveSupportContact, this lookup needs a session token, so a blank one skips
        // it.
        if (sessionToken.isBlank() || supportUserId.isBlank()) return null

        return ScanResultRepository(AuthBackendConfig.baseUrl(context))
            .lookupUser(sessionToken, supportUserId, supportUserId)
            .getOrNull()
    }

    private fun persistSupportLocally(
        context: Context,
        ownerUserId: String,
        profile: SupportProfile,
        candidate: FriendSearchRepository.FriendCandidate,
        contact: ContactsRepository.ContactItem?
    ) {
        val ownerId = ownerUserId.trim()
        // The owner id is trimmed before the check, so whitespace-only ids also skip the write.
        if (ownerId.isBlank() || profile.id.isBlank()) return

        // Fields the profile does not carry are taken from the existing contact, so a remark, mute
        // or pin already set on that contact is kept.
        val contactItem = ContactsRepository.ContactItem(
            id = profile.id,
            name = profile.title.ifBlank { candidate.id },
            phone = contact?.phone.orEmpty().ifBlank { candidate.phone },
            email = contact?.email.orEmpty().ifBlank { candidate.email },
            company = contact?.company.orEmpty(),
            address = contact?.address.orEmpty(),
            avatarUrl = profile.avatarUrl,
            updatedAt = contact?.updatedAt.orEmpty(),
            remark = contact?.remark.orEmpty(),
            isMuted = contact?.isMuted == true,
            isPinned = contact?.isPinned == true
        )

        // Both stores get the same item, so the memory cache and SQLite agree on the merged entry.
        ContactsMemoryCache.upsertContact(ownerId, contactItem)
        ContactsSQLiteStore.getInstance(context).upsertContact(ownerId, contactItem)
    }

    /**
     * Values are trimmed before writing, and apply() writes to disk asynchronously; the in-memory
     * preferences already show the new values to cachedCandidate.
     */
    private fun saveCandidate(context: Context, candidate: FriendSearchRepository.FriendCandidate) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ID, candidate.id.trim())
            .putString(KEY_NAME, candidate.name.trim())
            .putString(KEY_USERNAME, candidate.username.trim())
            .putString(KEY_AVATAR_URL, candidate.avatarUrl.trim())
            .putString(KEY_EMAIL, candidate.email.trim())
            .putString(KEY_PHONE, candidate.phone.trim())
            .apply()
    }

    /**
     * These keys are shared between saveCandidate and cachedCandidate, so renaming one orphans
     * values already stored under the old name.
     */
    private const val PREFS_NAME = "support_conversation_cache"
    private const val KEY_ID = "id"
    private const val KEY_NAME = "name"
    private const val KEY_USERNAME = "username"
    private const val KEY_AVATAR_URL = "avatar_url"
    private const val KEY_EMAIL = "email"
    private const val KEY_PHONE = "phone"
}
