/*
 * Keeps the signed-in session in one private SharedPreferences file: the access token, the user id
 * under two keys, the display name and the avatar URL. save and saveProfile write these values,
 * and the getters read them back trimmed. clear erases every key, so hasActiveSession turns false
 * afterwards. A session counts as active only when both a token and a user id are non-blank.
 */
package com.rennetro.app.auth

import android.content.Context

object AuthSessionStore {
    private const val PREFS_NAME = "rennetro_auth"
    private const val KEY_ACCESS_TOKEN = "AppAccessToken"
    private const val KEY_USER_ID = "AppUserID"
    private const val KEY_CURRENT_USER_ID = "currentUserId"
    private const val KEY_USER_NAME = "AppUserName"
    private const val KEY_USER_AVATAR_URL = "AppUserAvatarURL"

    fun hasActiveSession(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_ACCESS_TOKEN, null).orEmpty().trim()
        // Checks AppUserID first and falls back to currentUserId, the reverse of the order in
        // currentUserId(). A non-blank first value is used as stored, untrimmed.
        val userId = prefs.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
            ?: prefs.getString(KEY_CURRENT_USER_ID, null).orEmpty().trim()
        return token.isNotEmpty() && userId.isNotEmpty()
    }

    fun currentUserId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_CURRENT_USER_ID, null)?.takeIf { it.isNotBlank() }
            ?: prefs.getString(KEY_USER_ID, null).orEmpty().trim()
    }

    fun currentAccessToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ACCESS_TOKEN, null).orEmpty().trim()
    }

    fun save(context: Context, accessToken: String?, userId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both id keys get the same value, so either lookup order finds it. The final apply()
        // writes asynchronously.
        prefs.edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_CURRENT_USER_ID, userId)
            .apply {
                // This is Kotlin's scope apply, not the commit. A null or blank token leaves any
                // stored token in place, so a save with only a user id keeps the earlier session.
                if (!accessToken.isNullOrBlank()) {
                    putString(KEY_ACCESS_TOKEN, accessToken)
                }
            }
            .apply()
    }

    fun saveProfile(context: Context, displayName: String?, avatarUrl: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Null inputs are stored as empty strings and overwrite earlier values.
        prefs.edit()
            .putString(KEY_USER_NAME, displayName.orEmpty().trim())
            .putString(KEY_USER_AVATAR_URL, avatarUrl.orEmpty().trim())
            .apply()
    }

    fun currentDisplayName(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USER_NAME, null).orEmpty().trim()
    }

    fun currentAvatarUrl(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USER_AVATAR_URL, null).orEmpty().trim()
    }

    fun clear(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_CURRENT_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_AVATAR_URL)
            .apply()
    }
}
