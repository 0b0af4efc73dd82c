/*
 * Wraps the app server's friend endpoints for searching, sending friend requests and loading
 * avatars, over HttpURLConnection. Each call takes a session token and sends it as the lc_session
 * cookie. Only fetchAvatar checks the target's origin first. JSON calls go through getJson or
 * postJson, which turn non-2xx statuses and "ok": false replies into exceptions. Public methods
 * return Result, except for the invalid-keyword case in sendFriendRequest.
 */
package com.rennetro.app.ui.info

import android.util.Patterns
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

class FriendSearchRepository(
    private val baseUrl: String,
) {
    /**
     * Every field has already passed through clean, so a missing value is an empty string, never
     * null.
     */
    data class FriendCandidate(
        val id: String,
        val name: String,
        val username: String,
        val avatarUrl: String,
        val email: String,
        val phone: String,
    )

    /**
     * Succeeds with null when the keyword is blank, in which case no request is made, or when the
     * reply has no "user" object. HTTP, server and JSON parse errors from getJson become a failed
     * Result.
     */
    fun lookupCandidate(sessionToken: String, keyword: String): Result<FriendCandidate?> {
        return runCatching {
            val cleanKeyword = clean(keyword)
            if (cleanKeyword.isBlank()) {
                return@runCatching null
            }
            val data = getJson(sessionToken, "/api/friends/lookup?keyword=${encode(cleanKeyword)}")
            val user = data.optJSONObject("user") ?: return@runCatching null
            FriendCandidate(
                id = clean(user.optString("id")),
                name = clean(user.optString("name")),
                username = clean(user.optString("username")),
                avatarUrl = clean(user.optString("avatarUrl")),
                email = clean(user.optString("email")),
                phone = clean(user.optString("phone")),
            )
        }
    }

    /**
     * A non-blank targetUserId takes precedence, and the keyword is then ignored. Otherwise the
     * keyword must classify as an email or a phone number.
     */
    fun sendFriendRequest(
        sessionToken: String,
        keyword: String,
        targetUserId: String?,
        message: String?,
    ): Result<Unit> {
        val cleanKeyword = clean(keyword)
        val cleanUserId = clean(targetUserId)
        if (cleanKeyword.isBlank() && cleanUserId.isBlank()) {
            return Result.failure(IllegalStateException("请输入手机号或邮箱"))
        }

        val body = JSONObject()
        if (cleanUserId.isNotBlank()) {
            body.put("targetUserId", cleanUserId)
        } else {
            // Spaces and dashes are stripped only for the phone test. For example, "555-123-4567"
            // becomes "5551234567", with 10 digits, and is sent as a phone number. "+15551234567"
            // fails because '+' is not a digit.
            val compact = cleanKeyword.replace(" ", "").replace("-", "")
            // The email test runs on the unstripped keyword, so an address containing a space or
            // dash is judged as typed.
            val isEmail = Patterns.EMAIL_ADDRESS.matcher(cleanKeyword).matches()
            val isPhone = compact.length in 10..15 && compact.all { it.isDigit() }
            // Invalid input is returned as a failure, like every other error here.
            when {
                // Locale.ROOT keeps the lowercasing independent of the device language.
                isEmail -> body.put("email", cleanKeyword.lowercase(Locale.ROOT))
                isPhone -> body.put("phone", compact)
                else -> return Result.failure(IllegalStateException("请输入正确的手机号或邮箱"))
            }
        }
        val cleanMessage = clean(message)
        if (cleanMessage.isNotBlank()) {
            body.put("message", cleanMessage)
        }
        // The server's reply is discarded, so only success or failure reaches the caller.
        return postJson(sessionToken, "/api/friends/request", body).map { Unit }
    }

    fun fetchAvatar(sessionToken: String, avatarUrl: String): Result<ByteArray> {
        // Absolute http(s) URLs are used as given. Relative paths are joined to baseUrl with
        // exactly one slash, so "a.png" and "/a.png" both give baseUrl + "/a.png".
        val url = if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
            avatarUrl
        } else {
            baseUrl + if (avatarUrl.startsWith("/")) avatarUrl else "/$avatarUrl"
        }
        return runCatching {
            val target = URL(url)
            val conn = (target.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20000
                readTimeout = 20000
                doInput = true
                setRequestProperty("Accept", "image/*,*/*")
                // The session cookie goes only to a host with the same origin as baseUrl, so
                // absolute avatar URLs on other hosts get no cookie.
                if (isBaseOrigin(target)) {
                    setRequestProperty("Cookie", "lc_session=$sessionToken")
                }
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) {
                    throw IllegalStateException("头像加载失败")
                }
                conn.inputStream.use { input -> input.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Not wrapped in runCatching: it throws, and its callers convert the exception into a Result.
     */
    private fun getJson(sessionToken: String, path: String): JSONObject {
        val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", "lc_session=$sessionToken")
        }
        try {
            val code = conn.responseCode
            // Error bodies are read from errorStream so that the server's error text can be used
            // as the exception message.
            val text = if (code in 200..299) {
                conn.inputStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
            } else {
                conn.errorStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
            }
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            // A missing "ok" field counts as success. The message is taken from "error", then
            // "message", then a fallback that includes the status code.
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                val error = json.optString("error").ifBlank { json.optString("message") }
                throw IllegalStateException(error.ifBlank { "请求失败($code)" })
            }
            return json
        } finally {
            conn.disconnect()
        }
    }

    private fun postJson(sessionToken: String, path: String, body: JSONObject): Result<JSONObject> {
        return runCatching {
            val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20000
                readTimeout = 20000
                doInput = true
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", "lc_session=$sessionToken")
            }
            try {
                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                conn.outputStream.bufferedWriter().use { writer -> writer.write(body.toString()) }
                val code = conn.responseCode
                val text = if (code in 200..299) {
                    conn.inputStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
                } else {
                    conn.errorStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
                }
                val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
                if (code !in 200..299 || !json.optBoolean("ok", true)) {
                    val error = json.optString("error").ifBlank { json.optString("message") }
                    throw IllegalStateException(error.ifBlank { "请求失败($code)" })
                }
                json
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun isBaseOrigin(target: URL): Boolean {
        val base = runCatching { URL(baseUrl) }.getOrNull() ?: return false
        val basePort = if (base.port == -1) base.defaultPort else base.port
        val targetPort = if (target.port == -1) target.defaultPort else target.port
        return base.protocol.equals(target.protocol, ignoreCase = true) &&
            base.host.equals(target.host, ignoreCase = true) &&
            basePort == targetPort
    }

    private fun encode(value: String): String {
        // Uses form encoding for the query value, so a space becomes '+' and '@' becomes "%40".
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    // Trims the value and treats null or the literal "null" as empty.
    private fun clean(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }
}
