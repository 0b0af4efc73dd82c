/*
 * Holds the session token and user id returned by email signup.
 */
package com.rennetro.app.auth

data class EmailSignupResult(
    val accessToken: String,
    val userId: String,
)
