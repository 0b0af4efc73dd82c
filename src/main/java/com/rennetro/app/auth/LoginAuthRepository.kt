/*
 * Signs users in over an HTTP JSON API with email and password, phone and password, or phone and
 * SMS code, and requests login SMS codes. Each public method builds a JSON body and sends it
 * through post. Each method runs inside runCatching, so network, HTTP and parsing errors come back
 * as Result.failure. The three login methods share parseLoginResult.
 */
package com.rennetro.app.auth

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

class LoginAuthRepository(private val baseUrl: String) {
    /**
     * getOrThrow rethrows a failed post inside runCatching, so the HTTP error message becomes this
     * Result's failure.
     */
    fun loginWithEmail(email: String, password: String): Result<LoginResult> = runCatching {
        val body = JSONObject().put("email", email).put("password", password)
        parseLoginResult(post("/api/auth/login", body).getOrThrow())
    }

    fun loginWithPhonePassword(phone: String, password: String): Result<LoginResult> = runCatching {
        val body = JSONObject()
            .put("type", "password")
            .put("phone", phone)
            .put("password", password)
        parseLoginResult(post("/api/auth/phone/login", body).getOrThrow())
    }

    fun loginWithPhoneCode(phone: String, code: String): Result<LoginResult> = runCatching {
        val body = JSONObject()
            .put("type", "code")
            .put("phone", phone)
            .put("code", code)
        parseLoginResult(post("/api/auth/phone/login", body).getOrThrow())
    }

    fun sendLoginSmsCode(phone: String): Result<Unit> = runCatching {
        val body = JSONObject().put("phone", phone).put("scene", "login")
        val resp = post("/api/sms/send", body).getOrThrow()
        // A reply with no ok field counts as success here, while parseLoginResult treats a missing
        // ok as failure.
        val ok = resp.optBoolean("ok", true)
        if (!ok) {
            error(
                resp.optString("error").ifBlank {
                    resp.optString("message").ifBlank { "服务端返回失败" }
                },
            )
        }
    }

    private fun parseLoginResult(body: JSONObject): LoginResult {
        if (!body.optBoolean("ok", false)) {
            error(body.optString("error").ifBlank { body.optString("message").ifBlank { "服务端返回失败" } })
        }
        // The ID comes from top-level objectId, or from user.id if that is blank. For example,
        // {"ok":true,"user":{"id":"u1"}} gives userId u1 and a null accessToken.
        val userId = body.optString("objectId").ifBlank {
            body.optJSONObject("user")?.optString("id").orEmpty()
        }
        if (userId.isBlank()) error("登录失败：缺少用户ID")
        return LoginResult(
            accessToken = body.optString("sessionToken").takeIf { it.isNotBlank() },
            userId = userId,
        )
    }

    /**
     * Sends the body as UTF-8 JSON to baseUrl plus path and blocks for up to 20 seconds to connect
     * and 20 to read. For 2xx codes it returns the parsed reply.
     */
    private fun post(path: String, body: JSONObject): Result<JSONObject> = runCatching {
        val url = URL("$baseUrl$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }

        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            val code = connection.responseCode
            // errorStream can be null for error codes, so the text falls back to an empty string
            // and then an empty JSONObject. A non-JSON body makes JSONObject throw, which becomes
            // a failure.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
            } ?: ""
            val jsonBody = if (text.isBlank()) JSONObject() else JSONObject(text)

            // The message uses error first, then message, then the status text. So a 500 with an
            // empty body reports code 500.
            if (code !in 200..299) {
                val msg = jsonBody.optString("error")
                    .ifBlank { jsonBody.optString("message").ifBlank { "服务错误($code)" } }
                error(msg)
            }

            jsonBody
        } finally {
            connection.disconnect()
        }
    }
}
