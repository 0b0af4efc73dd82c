/*
 * Requests and verifies reset codes and resets passwords against a JSON-over-HTTP backend built
 * from baseUrl. The email flow sends a code, verifies it to get a ticket, then resets with that
 * ticket. The phone flow sends an SMS code, then resets with the phone and code together. Every
 * call goes through post, which blocks the calling thread. Network or server errors come back as a
 * failed Result carrying the server's error or message text.
 */
package com.rennetro.app.auth

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ResetPasswordRepository(
    private val baseUrl: String
) {
    /**
     * The response body is discarded, so the Result only reports whether the request succeeded.
     */
    fun sendEmailResetCode(email: String): Result<Unit> {
        val body = JSONObject().put("email", email).put("scene", "reset")
        return post("/api/email/send", body).map { }
    }

    fun verifyEmailCode(email: String, code: String): Result<String> {
        val body = JSONObject().put("email", email).put("code", code).put("scene", "reset")
        // mapCatching turns the thrown exceptions into a failed Result. A 2xx reply without ok set
        // to true fails with the server's error text, then its message text, then a fixed text.
        return post("/api/email/verify", body).mapCatching { r ->
            if (!r.optBoolean("ok", false)) {
                throw IllegalStateException(
                    r.optString("error").ifBlank {
                        r.optString("message").ifBlank { "验证码校验失败：验证未通过" }
                    }
                )
            }
            // resetPasswordByEmail expects this ticket, so the email reset needs this call to
            // succeed first.
            val ticket = r.optString("ticket")
            if (ticket.isBlank()) throw IllegalStateException("验证码校验失败：返回解析异常")
            ticket
        }
    }

    fun sendPhoneResetCode(phone: String): Result<Unit> {
        val body = JSONObject().put("phone", phone).put("scene", "reset")
        return post("/api/sms/send", body).map { }
    }

    fun resetPasswordByPhone(phone: String, code: String, newPassword: String): Result<LoginResult> {
        val body = JSONObject().put("phone", phone).put("code", code).put("newPassword", newPassword)
        return post("/api/auth/phone/reset", body).mapCatching { parseLoginResult(it) }
    }

    fun resetPasswordByEmail(ticket: String, newPassword: String): Result<LoginResult> {
        val body = JSONObject().put("ticket", ticket).put("newPassword", newPassword)
        return post("/api/auth/email/reset", body).mapCatching { parseLoginResult(it) }
    }

    /**
     * objectId comes from the top level, or else from user.id. A missing sessionToken gives a null
     * accessToken rather than a failure, so {"ok":true,"user":{"id":"u1"}} yields userId u1 with
     * accessToken null.
     */
    private fun parseLoginResult(body: JSONObject): LoginResult {
        if (!body.optBoolean("ok", false)) {
            throw IllegalStateException(body.optString("error").ifBlank { body.optString("message").ifBlank { "服务端返回失败" } })
        }
        val objectId = body.optString("objectId").ifBlank { body.optJSONObject("user")?.optString("id").orEmpty() }
        if (objectId.isBlank()) throw IllegalStateException("返回解析异常")
        return LoginResult(accessToken = body.optString("sessionToken").ifBlank { null }, userId = objectId)
    }

    private fun post(path: String, body: JSONObject): Result<JSONObject> = runCatching {
        val url = URL(baseUrl + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val code = conn.responseCode
            // errorStream can be null. The text then becomes empty, and the fallback message
            // includes the status code.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An unparseable body fails the call only on a 2xx code. On an error code it is
            // replaced by an empty object, so the status-code message is used.
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            if (code !in 200..299) {
                throw IllegalStateException(json.optString("error").ifBlank { json.optString("message").ifBlank { "服务错误($code)" } })
            }
            json
        } finally {
            // disconnect runs even when writing or reading throws.
            conn.disconnect()
        }
    }
}
