/*
 * Starts two independent cached fetches, one for contacts and one for incoming friend requests.
 * For each list that loads successfully, it starts an avatar download for every non-blank avatar
 * URL that is not yet in the avatar cache. Failed fetches are ignored, and the download callbacks
 * are empty, so the only effect is to fill caches before the screens need them.
 */
package com.rennetro.app.ui.contacts

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.model.FriendAPIService

object ContactsWarmupCoordinator {
    // Preloads contacts and incoming requests, then prefetches any avatars not yet cached.
    fun warmup(context: Context, sessionToken: String, currentUserId: String) {
        // A whitespace-only token or id counts as blank, and no service is created.
        if (sessionToken.isBlank() || currentUserId.isBlank()) return

        val repository = ContactsRepository(AuthBackendConfig.baseUrl(context))
        val friendService = FriendAPIService(AuthBackendConfig.baseUrl(context))

        // The request fetch is started without waiting for this one, so the two callbacks may run
        // in either order.
        repository.fetchContactsCached(context, sessionToken, currentUserId) { result ->
            result.onSuccess { contacts ->
                contacts.forEach { contact ->
                    if (
                        contact.avatarUrl.isNotBlank() &&
                        friendService.cachedAvatarData(context, contact.avatarUrl) == null
                    ) {
                        friendService.fetchAvatarData(context, sessionToken, contact.avatarUrl) { }
                    }
                }
            }
        }

        repository.fetchIncomingRequestsCached(context, sessionToken, currentUserId) { result ->
            result.onSuccess { requests ->
                requests.forEach { request ->
                    if (
                        request.requesterAvatarUrl.isNotBlank() &&
                        friendService.cachedAvatarData(context, request.requesterAvatarUrl) == null
                    ) {
                        friendService.fetchAvatarData(context, sessionToken, request.requesterAvatarUrl) { }
                    }
                }
            }
        }
    }
}
