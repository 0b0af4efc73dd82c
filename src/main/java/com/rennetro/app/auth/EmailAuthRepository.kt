/*
 * Drives email signup in three steps: request a code, trade the email and code for a ticket, then
 * trade the ticket, password and name for a session token and user id. Each step posts JSON
 * through post(), which does blocking HTTP on the calling thread. post() turns network errors, bad
 * JSON and non-2xx replies into a failed Result. Each step then checks the reply inside
 * mapCatching, so a thrown IllegalStateException also becomes a failure. That failure carries the
 * server's error or message text, or else a fixed fallback.
 */
package com.rennetro.app.auth

import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class EmailAuthRepository(private val baseUrl: String) {
    fun sendSignupCode(email: String): Result<Unit> {
        return post(
            path = "/api/email/send",
            body = JSONObject()
                .put("email", email)
                .put("scene", "signup")
        ).mapCatching { json ->
            if (json.optBoolean("ok", true)) {
                // ok defaults to true here, so a 2xx reply without the flag counts as sent. Verify
                // and signup default it to false and need an explicit true.
                return@mapCatching
            }
            val message = json.optString("error").ifBlank {
                json.optString("message").ifBlank { "验证码发送失败：服务端返回失败" }
            }
            throw IllegalStateException(message)
        }
    }

    fun verifySignupCode(email: String, code: String): Result<String> {
        return post(
            path = "/api/email/verify",
            body = JSONObject()
                .put("email", email)
                .put("code", code)
                .put("scene", "signup")
        ).mapCatching { json ->
            if (!json.optBoolean("ok", false)) {
                val message = json.optString("error").ifBlank {
                    json.optString("message").ifBlank { "验证码校验失败：验证未通过" }
                }
                throw IllegalStateException(message)
            }
            // The ticket is what signUpByEmail takes, so a reply with ok true but no ticket still
            // fails.
            val ticket = json.optString("ticket")
            if (ticket.isBlank()) {
                throw IllegalStateException("验证码校验失败：服务端未返回 ticket")
            }
            ticket
        }
    }

    fun signUpByEmail(ticket: String, password: String, displayName: String): Result<EmailSignupResult> {
        return post(
            path = "/api/email/signup",
            body = JSONObject()
                .put("ticket", ticket)
                .put("password", password)
                .put("displayName", displayName)
        ).mapCatching { json ->
            if (!json.optBoolean("ok", false)) {
                val message = json.optString("error").ifBlank {
                    json.optString("message").ifBlank { "注册失败：服务端返回失败" }
                }
                throw IllegalStateException(message)
            }
            val sessionToken = json.optString("sessionToken")
            val user = json.optJSONObject("user")
            // Takes the top-level objectId, else user.id. For example, {ok:true, sessionToken:"t",
            // user:{id:"u1"}} yields userId u1.
            val userId = json.optString("objectId").ifBlank { user?.optString("id").orEmpty() }
            if (sessionToken.isBlank() || userId.isBlank()) {
                throw IllegalStateException("注册失败：缺少登录信息")
            }
            EmailSignupResult(accessToken = sessionToken, userId = userId)
        }
    }

    private fun post(path: String, body: JSONObject): Result<JSONObject> {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // A connect or read exceeding 20 seconds throws, and the catch below turns it into
                // a failure.
                connectTimeout = 20_000
                readTimeout = 20_000
                doInput = true
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            val statusCode = connection.responseCode
            // errorStream can be null, which leaves rawText empty and json an empty object. A
            // non-JSON body makes JSONObject throw, and the catch turns that into a failure.
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val rawText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = if (rawText.isBlank()) JSONObject() else JSONObject(rawText)
            // Checked before the general status test, so a missing endpoint gets a path-specific
            // message rather than the server's body.
            if (statusCode == 404) {
                val missingApiMessage = when (path) {
                    "/api/email/send" -> "服务端未实现邮箱验证码接口：/api/email/send"
                    "/api/email/verify" -> "服务端未实现邮箱验证码接口：/api/email/verify"
                    "/api/email/signup" -> "服务端未实现邮箱注册接口：/api/email/signup"
                    else -> "服务错误(404)"
                }
                throw IllegalStateException(missingApiMessage)
            }
            if (statusCode !in 200..299) {
                // For example, status 500 with {"message":"busy"} fails with "busy". With an empty
                // body it fails with the fixed text carrying 500.
                val message = json.optString("error").ifBlank {
                    json.optString("message").ifBlank { "服务错误($statusCode)" }
                }
                throw IllegalStateException(message)
            }
            Result.success(json)
        } catch (error: Throwable) {
            Result.failure(error)
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            connection?.disconnect()
        }
    }
}
