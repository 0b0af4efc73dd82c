/*
 * Keeps current-user profiles in a process-wide map keyed by profile id. put skips blank ids and
 * replaces any earlier entry; get returns null when no entry exists.
 */
package com.rennetro.app.ui.profile

import java.util.concurrent.ConcurrentHashMap

object CurrentUserProfileMemoryCache {
    private val profileCache = ConcurrentHashMap<String, CurrentProfileRepository.CurrentUserProfile>()

    fun get(userId: String): CurrentProfileRepository.CurrentUserProfile? {
        return profileCache[userId]
    }

    fun put(profile: CurrentProfileRepository.CurrentUserProfile) {
        if (profile.id.isBlank()) return
        profileCache[profile.id] = profile
    }
}
