/*
 * Registers a user by phone. sendSignupCode asks for an SMS code, and verifySignupCode trades the
 * phone and code for a ticket. signUpByPhone then uses that ticket with a password and display
 * name to get a session token and user ID. All requests go through a private post, which works the
 * same way as the login repository's and reports every error as Result.failure.
 */
package com.rennetro.app.auth

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

class PhoneAuthRepository(private val baseUrl: String) {
    fun sendSignupCode(phone: String): Result<Unit> = runCatching {
        // Only the HTTP status is checked here; the reply body, including any ok field, is
        // ignored.
        post("/api/sms/send", JSONObject().put("phone", phone).put("scene", "signup")).getOrThrow()
        Unit
    }

    fun verifySignupCode(phone: String, code: String): Result<String> = runCatching {
        val body = JSONObject().put("phone", phone).put("code", code).put("scene", "signup")
        val resp = post("/api/sms/verify", body).getOrThrow()
        if (!resp.optBoolean("ok", false)) {
            error(resp.optString("error").ifBlank { resp.optString("message").ifBlank { "验证码校验失败" } })
        }
        // A verified reply must also carry a non-blank ticket, or the call fails even when ok was
        // true.
        resp.optString("ticket").takeIf { it.isNotBlank() } ?: error("验证码校验失败：服务端未返回 ticket")
    }

    fun signUpByPhone(ticket: String, password: String, displayName: String): Result<PhoneSignupResult> = runCatching {
        val body = JSONObject()
            .put("ticket", ticket)
            .put("password", password)
            .put("displayName", displayName)
        val resp = post("/api/auth/phone/signup", body).getOrThrow()
        if (!resp.optBoolean("ok", false)) {
            error(resp.optString("error").ifBlank { resp.optString("message").ifBlank { "注册失败" } })
        }
        val accessToken = resp.optString("sessionToken")
        val userId = resp.optString("objectId").ifBlank { resp.optJSONObject("user")?.optString("id").orEmpty() }
        // Unlike login, signup fails when sessionToken is missing, so a result built here always
        // holds a token.
        if (accessToken.isBlank() || userId.isBlank()) error("注册失败：缺少登录信息")
        PhoneSignupResult(accessToken, userId)
    }

    /**
     * Uses the same request flow as the login repository: 20-second timeouts and error text taken
     * from error, message or the status code. Non-2xx or non-JSON replies become a failure.
     */
    private fun post(path: String, body: JSONObject): Result<JSONObject> = runCatching {
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
            } ?: ""
            val jsonBody = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code !in 200..299) {
                error(jsonBody.optString("error").ifBlank { jsonBody.optString("message").ifBlank { "服务错误($code)" } })
            }
            jsonBody
        } finally {
            connection.disconnect()
        }
    }
}
