/*
 * signUpByPhone builds this only after checking that both fields are non-blank.
 */
package com.rennetro.app.auth

data class PhoneSignupResult(
    val accessToken: String,
    val userId: String,
)
