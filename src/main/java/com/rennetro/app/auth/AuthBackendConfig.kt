/*
 * Returns the backend base URL resource, trimmed, with one trailing slash removed.
 */
package com.rennetro.app.auth

import android.content.Context
import com.rennetro.app.R

object AuthBackendConfig {
    fun baseUrl(context: Context): String {
        return context.getString(R.string.auth_backend_base_url)
            .trim()
            .removeSuffix("/")
    }
}
