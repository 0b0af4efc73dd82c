/*
 * Wraps a JSON HTTP backend for looking up users, checking friendship, sending friend requests and
 * downloading avatars, with every path resolved against baseUrl. Each public method returns a
 * Result, so network, HTTP and JSON errors come back as failures rather than exceptions. getJson
 * and postJson follow the same steps: open a connection with 20-second timeouts, send the session
 * token as the lc_session cookie, read the body from the success or error stream, and throw when
 * the status is not 2xx or the JSON has ok=false. Values from responses and from user input go
 * through clean, so blank or literal "null" strings become empty.
 */
package com.rennetro.app.ui.info

import android.util.Patterns
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ScanResultRepository(private val baseUrl: String) {
    /**
     * Every field has passed through clean, so a missing or "null" value is an empty string, never
     * null.
     */
    data class ScannedUser(
        val id: String,
        val name: String,
        val username: String,
        val avatarUrl: String,
        val email: String,
        val phone: String
    )

    fun lookupUser(sessionToken: String, targetUserId: String?, keyword: String?): Result<ScannedUser?> =
        runCatching {
            /**
             * Only non-blank arguments become query parameters; if both are blank the request is
             * still sent, with an empty query.
             */
            val parts = mutableListOf<String>()
            if (!targetUserId.isNullOrBlank()) {
                parts += "targetUserId=" + encode(targetUserId)
            }
            if (!keyword.isNullOrBlank()) {
                parts += "keyword=" + encode(keyword)
            }
            val query = parts.joinToString("&")
            val response = getJson(
                sessionToken,
                "/api/friends/lookup?" + query
            )
            /**
             * If the response has no "user" object, the call succeeds with null rather than
             * failing; an exception thrown by getJson becomes a failure through runCatching.
             */
            val user = response.optJSONObject("user") ?: return@runCatching null
            ScannedUser(
                id = clean(user.optString("id")),
                name = clean(user.optString("name")),
                username = clean(user.optString("username")),
                avatarUrl = clean(user.optString("avatarUrl")),
                email = clean(user.optString("email")),
                phone = clean(user.optString("phone"))
            )
        }

    fun checkFriendRelationship(sessionToken: String, friendId: String): Result<Boolean> =
        runCatching {
            // Sends a one-element friendIds array; getOrThrow passes postJson's failure on through
            // this runCatching.
            val response = postJson(
                sessionToken,
                "/api/friends/relationships/check",
                JSONObject().put("friendIds", JSONArray().put(friendId))
            ).getOrThrow()
            // Only the first item is read; a missing items array, item or isFriend field gives
            // false.
            val item = response.optJSONArray("items")?.optJSONObject(0)
            item?.optBoolean("isFriend") == true
        }

    fun sendFriendRequest(
        sessionToken: String,
        keyword: String,
        targetUserId: String?,
        message: String?
    ): Result<Unit> {
        val inputKeyword = clean(keyword)
        val userId = clean(targetUserId)
        // Fails before any network call when there is neither a keyword nor a target user id.
        if (inputKeyword.isBlank() && userId.isBlank()) {
            return Result.failure(IllegalStateException("请输入手机号或邮箱"))
        }
        val payload = JSONObject()
        // A target user id takes precedence, and the keyword is then neither validated nor sent.
        if (userId.isNotBlank()) {
            payload.put("targetUserId", userId)
        } else {
            // Spaces and dashes are removed only for the phone check; e.g. "138 1234-5678" becomes
            // "13812345678", 11 digits, which is inside 10..15.
            val normalizedKeyword = inputKeyword.replace(" ", "").replace("-", "")
            when {
                // The email test runs on the trimmed input as typed and is tried before the phone
                // test; a match is sent lowercased.
                Patterns.EMAIL_ADDRESS.matcher(inputKeyword).matches() ->
                    payload.put("email", inputKeyword.lowercase(Locale.ROOT))
                normalizedKeyword.length in 10..15 && normalizedKeyword.all { it.isDigit() } ->
                    payload.put("phone", normalizedKeyword)
                else -> return Result.failure(IllegalStateException("请输入正确的手机号或邮箱"))
            }
        }
        val normalizedMessage = clean(message)
        if (normalizedMessage.isNotBlank()) {
            payload.put("message", normalizedMessage)
        }
        // The response body is dropped; success means a 2xx status without ok=false.
        return postJson(sessionToken, "/api/friends/request", payload).map { Unit }
    }

    fun fetchAvatar(sessionToken: String, avatarUrl: String): Result<ByteArray> = runCatching {
        // Absolute URLs are used as given, a leading "/" is appended straight to baseUrl, and
        // anything else is joined with "/", e.g. "a/b.png" becomes baseUrl + "/a/b.png".
        val url = when {
            avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://") -> avatarUrl
            avatarUrl.startsWith("/") -> baseUrl + avatarUrl
            else -> "$baseUrl/$avatarUrl"
        }
        val target = URL(url)
        val connection = (target.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 20_000
            doInput = true
            setRequestProperty("Accept", "image/*,*/*")
            // The session cookie is attached only when protocol, host and port match baseUrl, so
            // avatar URLs on other hosts are fetched without it.
            if (isSameOriginAsBase(target)) {
                setRequestProperty("Cookie", "lc_session=$sessionToken")
            }
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("头像加载失败")
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Throws instead of returning a Result; its caller wraps it in runCatching.
     */
    private fun getJson(sessionToken: String, path: String): JSONObject {
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 20_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", "lc_session=$sessionToken")
        }
        try {
            val code = connection.responseCode
            // On a non-2xx status the error stream is read, which may be null; that case yields an
            // empty string.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.reader(Charsets.UTF_8).readText() }
                .orEmpty()
            // A blank body becomes an empty object. JSON that cannot be parsed is fatal on a 2xx
            // status but is replaced by an empty object on an error status, so the status-based
            // message below still applies.
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            // A missing "ok" counts as true; only an explicit false turns a 2xx reply into a
            // failure.
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                // The error text is the "error" field if present, otherwise "message", otherwise a
                // fallback that includes the HTTP status code.
                val message = json.optString("error").ifBlank {
                    json.optString("message").ifBlank { "请求失败(" + code + ")" }
                }
                throw IllegalStateException(message)
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    private fun postJson(sessionToken: String, path: String, body: JSONObject): Result<JSONObject> = runCatching {
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 20_000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", "lc_session=$sessionToken")
        }
        try {
            // The writer is closed, which flushes the body, before responseCode is read, because
            // HttpURLConnection does not accept output once the response has been requested.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.reader(Charsets.UTF_8).readText() }
                .orEmpty()
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                val message = json.optString("error").ifBlank {
                    json.optString("message").ifBlank { "请求失败(" + code + ")" }
                }
                throw IllegalStateException(message)
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form-style UTF-8 encoding: spaces become "+" and non-ASCII characters are percent-encoded.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * If baseUrl cannot be parsed, no target counts as same-origin.
     */
    private fun isSameOriginAsBase(target: URL): Boolean {
        val base = runCatching { URL(baseUrl) }.getOrNull() ?: return false
        // A port of -1 means none was given, so the scheme default is used; e.g. an https URL
        // without a port matches one with port 443.
        val targetPort = if (target.port == -1) target.defaultPort else target.port
        val basePort = if (base.port == -1) base.defaultPort else base.port
        return target.protocol.equals(base.protocol, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            targetPort == basePort
    }

    // Trims the value and treats a literal "null" (any case) as empty.
    private fun clean(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }
}
