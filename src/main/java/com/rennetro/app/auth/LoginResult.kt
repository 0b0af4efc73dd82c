/*
 * Login outcome: a user ID, plus a token that is null when the server returned none.
 */
package com.rennetro.app.auth

data class LoginResult(
    val accessToken: String?,
    val userId: String,
)
