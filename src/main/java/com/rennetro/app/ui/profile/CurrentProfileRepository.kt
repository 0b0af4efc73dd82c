/*
 * Talks to the backend at baseUrl over blocking HttpURLConnection calls to read and update the
 * signed-in user's profile, download avatar images, and run the send-code, verify and commit
 * requests for changing email or phone. Each public method wraps its work in runCatching or
 * returns a Result, so network and parse errors come back as a failed Result instead of being
 * thrown. JSON replies all go through the same check: a 2xx status and an ok flag that is not
 * false. Profile replies are mapped by parseProfile into CurrentUserProfile. verifyContactCode
 * yields a ticket string, and commitContactChange takes tickets as newTicket and an optional
 * oldTicket.
 */
package com.rennetro.app.ui.profile

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

class CurrentProfileRepository(
    private val baseUrl: String
) {
    /**
     * Immutable snapshot built by parseProfile, which trims every string and turns a literal null
     * into empty text, so no field is ever null; updatedAt stays 0 when no timestamp field parses
     * to a positive number.
     */
    data class CurrentUserProfile(
        val id: String,
        val name: String,
        val username: String,
        val avatarUrl: String,
        val email: String,
        val phone: String,
        val company: String,
        val title: String,
        val address: String,
        val updatedAt: Long = 0L
    ) {
        /**
         * Picks the first non-blank of name, username, email and phone; e.g. a blank name with
         * username 'amy' gives 'amy'. With all four blank it falls back to a fixed label.
         */
        val displayName: String
            get() = when {
                name.isNotBlank() -> name
                username.isNotBlank() -> username
                email.isNotBlank() -> email
                phone.isNotBlank() -> phone
                else -> "我的"
            }
    }

    /**
     * Fails when the status is outside 2xx, when the body sets ok to false, or when parseProfile
     * finds no user object in the reply.
     */
    fun fetchCurrentUserProfile(sessionToken: String): Result<CurrentUserProfile> = runCatching {
        val connection = (URL("${baseUrl}/api/me").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $sessionToken")
            setRequestProperty("Cookie", "lc_session=$sessionToken")
        }

        try {
            // Reading responseCode sends the request and waits for the reply; a 20-second connect
            // or read timeout surfaces here as an IOException, which runCatching turns into the
            // failure.
            val statusCode = connection.responseCode
            // For non-2xx replies the body is on errorStream, which can be null; then raw ends up
            // empty.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.use { it.bufferedReader(StandardCharsets.UTF_8).readText() }.orEmpty()
            // A non-JSON body throws on a 2xx status, and runCatching turns that into the failure;
            // on another status it reads as empty, so the status-code message is used.
            val json = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { if (statusCode in 200..299) throw it else JSONObject() }
            // A missing ok key counts as true, so only an explicit false fails a 2xx reply. The
            // message falls back from error to message to the status text, e.g. a bare 404 yields
            // the fixed text ending in '(404)'.
            if (statusCode !in 200..299 || !json.optBoolean("ok", true)) {
                error(
                    json.optString("error").ifBlank {
                        json.optString("message").ifBlank { "请求失败($statusCode)" }
                    }
                )
            }
            // parseProfile returns null when the reply has none of the expected shapes, and that
            // becomes a failure here.
            parseProfile(json) ?: error("用户信息解析失败")
        } finally {
            // Runs on success and on failure alike, so the connection is released even when
            // error() throws above.
            connection.disconnect()
        }
    }

    /**
     * Uploads avatar bytes as the file part of a multipart POST to /api/profile/update and returns
     * the profile from the reply; mimeType and fileName go into the part headers unchanged.
     */
    fun updateCurrentUserAvatar(
        sessionToken: String,
        imageData: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "avatar.jpg"
    ): Result<CurrentUserProfile> = runCatching {
        // A random UUID makes it unlikely the boundary appears inside the image bytes; the same
        // string must be used in the body and in the Content-Type header below.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val body = buildMultipartBody(
            boundary = boundary,
            fields = emptyMap(),
            imageData = imageData,
            mimeType = mimeType,
            fileName = fileName
        )
        val connection = (URL("${baseUrl}/api/profile/update").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 30000
            doInput = true
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $sessionToken")
            setRequestProperty("Cookie", "lc_session=$sessionToken")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        try {
            // The whole body is built in memory first; closing the stream completes the upload
            // before responseCode is read.
            connection.outputStream.use { it.write(body) }
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.use { it.bufferedReader(StandardCharsets.UTF_8).readText() }.orEmpty()
            val json = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { if (statusCode in 200..299) throw it else JSONObject() }
            if (statusCode !in 200..299 || !json.optBoolean("ok", true)) {
                error(
                    json.optString("error").ifBlank {
                        json.optString("message").ifBlank { "头像更新失败($statusCode)" }
                    }
                )
            }
            // Unlike updateProfileFields, this call requires the reply to carry the updated user.
            parseProfile(json) ?: error("头像更新后资料解析失败")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts text fields to the same endpoint as the avatar upload. Only the status and ok flag are
     * checked and the reply body is discarded, so callers see the new values only by fetching the
     * profile again.
     */
    fun updateProfileFields(
        sessionToken: String,
        fields: Map<String, String>
    ): Result<Unit> = runCatching {
        val boundary = "Boundary-${UUID.randomUUID()}"
        // Each map entry becomes one form part, with its value trimmed.
        val body = buildMultipartBody(boundary, fields)
        val connection = (URL("${baseUrl}/api/profile/update").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 30000
            doInput = true
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $sessionToken")
            setRequestProperty("Cookie", "lc_session=$sessionToken")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        try {
            connection.outputStream.use { it.write(body) }
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.use { it.bufferedReader(StandardCharsets.UTF_8).readText() }.orEmpty()
            val json = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { if (statusCode in 200..299) throw it else JSONObject() }
            if (statusCode !in 200..299 || !json.optBoolean("ok", true)) {
                error(
                    json.optString("error").ifBlank {
                        json.optString("message").ifBlank { "资料更新失败($statusCode)" }
                    }
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Tries the candidate URLs built from avatarUrl in order and returns the first 2xx, non-empty
     * body that passes isLikelyImagePayload.
     */
    fun fetchAvatar(
        sessionToken: String,
        avatarUrl: String,
        currentUserId: String = ""
    ): Result<ByteArray> = runCatching {
        // openConnection does not contact the server, so building every candidate up front costs
        // nothing until responseCode is read in the loop.
        val targets = buildAvatarCandidateConnections(
            sessionToken = sessionToken,
            rawUrl = avatarUrl,
            currentUserId = currentUserId
        )
        var lastError: Throwable? = null

        // Tries each candidate in order; an unusable response moves on to the next one.
        for (connection in targets) {
            try {
                val statusCode = connection.responseCode
                val contentType = connection.getHeaderField("Content-Type").orEmpty()
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                // readBytes holds the whole body in memory; a null errorStream yields an empty
                // array.
                val body = stream?.use { it.readBytes() } ?: byteArrayOf()
                if (statusCode in 200..299 && body.isNotEmpty() && isLikelyImagePayload(body, contentType)) {
                    // This return leaves runCatching with the image as the success value; the
                    // finally block below still disconnects this connection.
                    return@runCatching body
                }
                lastError = IllegalStateException("头像加载失败")
            } catch (e: IOException) {
                // Only IOException is caught, so any other exception ends the loop and fails the
                // whole call.
                lastError = e
            } finally {
                connection.disconnect()
            }
        }

        // Every response miss records the same message, so the final failure does not say which
        // candidate failed or why.
        throw lastError ?: IllegalStateException("头像加载失败")
    }

    /**
     * Turns a stored avatar reference into candidate URLs, kept in a linked set so order is
     * preserved and duplicates drop out. For example 'osskey:a/b.png' gives the friends and then
     * the profile avatar endpoint with key=a%2Fb.png&preview=1, '/files/x.png' gives baseUrl plus
     * '/files/x.png', and a bare 'x.png' gives baseUrl plus '/x.png'.
     */
    private fun buildAvatarCandidateConnections(
        sessionToken: String,
        rawUrl: String,
        currentUserId: String
    ): List<HttpURLConnection> {
        val candidateUrls = linkedSetOf<String>()
        val trimmed = rawUrl.trim()

        if (trimmed.startsWith("osskey:") || trimmed.startsWith("oss://")) {
            val key = trimmed.removePrefix("osskey:").removePrefix("oss://")
            // URLEncoder uses form encoding, so a space becomes '+' and a slash becomes %2F in the
            // query value.
            val encodedKey = URLEncoder.encode(key, StandardCharsets.UTF_8.name())
            candidateUrls.add("${baseUrl}/api/friends/avatar?key=$encodedKey&preview=1")
            candidateUrls.add("${baseUrl}/api/profile/avatar?key=$encodedKey&preview=1")
        } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            // Absolute URLs are used as given, except that the two avatar endpoints get preview=1
            // added.
            candidateUrls.add(appendPreviewIfNeeded(trimmed))
        } else if (trimmed.startsWith("/")) {
            candidateUrls.add(appendPreviewIfNeeded("${baseUrl}$trimmed"))
        } else {
            candidateUrls.add(appendPreviewIfNeeded("${baseUrl}/$trimmed"))
        }

        return candidateUrls.map { url ->
            val target = URL(url)
            // The session headers and X-User-Id are attached only when the URL shares baseUrl's
            // scheme, host and port, so a request to another host goes out without them.
            val sendSession = isBaseOrigin(target)
            (target.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20000
                readTimeout = 20000
                doInput = true
                // Accepts any type at lower weight, since a body sent with a non-image type can
                // still pass the byte checks in isLikelyImagePayload.
                setRequestProperty("Accept", "image/*,*/*;q=0.8")
                if (sendSession) {
                    setRequestProperty("Authorization", "Bearer $sessionToken")
                    setRequestProperty("Cookie", "lc_session=$sessionToken")
                    if (currentUserId.isNotBlank()) {
                        setRequestProperty("X-User-Id", currentUserId)
                    }
                }
            }
        }
    }

    private fun isBaseOrigin(target: URL): Boolean {
        val base = runCatching { URL(baseUrl) }.getOrNull() ?: return false
        fun effectivePort(u: URL): Int = if (u.port == -1) u.defaultPort else u.port
        return base.protocol.equals(target.protocol, ignoreCase = true) &&
            base.host.equals(target.host, ignoreCase = true) &&
            effectivePort(base) == effectivePort(target)
    }

    /**
     * Adds preview=1 only for the two avatar endpoints and only when no preview parameter is
     * present; e.g. '/api/profile/avatar?key=k' becomes '?key=k&preview=1', while
     * '/api/profile/avatar?preview=0' is left alone.
     */
    private fun appendPreviewIfNeeded(url: String): String {
        if (
            !url.contains("/api/profile/avatar") &&
            !url.contains("/api/friends/avatar")
        ) return url
        if (url.contains("preview=")) return url
        val separator = if (url.contains("?")) "&" else "?"
        return "$url${separator}preview=1"
    }

    private fun isLikelyImagePayload(body: ByteArray, contentType: String): Boolean {
        val normalizedType = contentType.lowercase()
        if (normalizedType.startsWith("image/") || normalizedType.contains("svg")) return true
        // PNG signature
        if (body.size >= 4 &&
            body[0] == 0x89.toByte() &&
            body[1] == 0x50.toByte() &&
            body[2] == 0x4E.toByte() &&
            body[3] == 0x47.toByte()
        ) {
            return true
        }
        // JPEG signature
        if (body.size >= 3 &&
            body[0] == 0xFF.toByte() &&
            body[1] == 0xD8.toByte() &&
            body[2] == 0xFF.toByte()
        ) {
            return true
        }
        // minOf keeps copyOfRange in bounds for bodies shorter than 256 bytes, and an empty body
        // gives an empty head that matches nothing.
        val head = String(body.copyOfRange(0, minOf(body.size, 256)), StandardCharsets.UTF_8)
            .trim()
            .lowercase()
        // An XML declaration counts only when an svg tag also appears within those first 256
        // bytes.
        return head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"))
    }

    /**
     * Sends by email only when channel is exactly 'email'; any other value, including a
     * differently cased one, goes to the SMS endpoint with a phone key.
     */
    fun sendContactChangeCode(
        sessionToken: String,
        channel: String,
        target: String,
        scene: String
    ): Result<Unit> {
        val endpoint = if (channel == "email") "/api/email/send" else "/api/sms/send"
        val payload = JSONObject()
            .put("scene", scene)
            .apply {
                if (channel == "email") {
                    put("email", target)
                } else {
                    put("phone", target)
                }
            }
        return postJson(
            sessionToken = sessionToken,
            path = endpoint,
            body = payload
        ).map { Unit }
    }

    /**
     * Must use the same channel, target and scene as the code request. A success reply without a
     * non-blank ticket is still turned into a failure.
     */
    fun verifyContactCode(
        sessionToken: String,
        channel: String,
        target: String,
        code: String,
        scene: String
    ): Result<String> {
        val endpoint = if (channel == "email") "/api/email/verify" else "/api/sms/verify"
        val payload = JSONObject()
            .put("code", code)
            .put("scene", scene)
            .apply {
                if (channel == "email") {
                    put("email", target)
                } else {
                    put("phone", target)
                }
            }
        // mapCatching, unlike map, turns the error thrown for a missing ticket into a failed
        // Result instead of letting it escape.
        return postJson(
            sessionToken = sessionToken,
            path = endpoint,
            body = payload
        ).mapCatching { json ->
            json.optString("ticket").ifBlank { error("服务端未返回 ticket") }
        }
    }

    /**
     * oldTicket is added only when non-blank, so the key is left out of the payload rather than
     * sent empty.
     */
    fun commitContactChange(
        sessionToken: String,
        type: String,
        newValue: String,
        oldTicket: String?,
        newTicket: String
    ): Result<Unit> {
        val payload = JSONObject()
            .put("type", type)
            .put("newValue", newValue)
            .put("newTicket", newTicket)
            .apply {
                if (!oldTicket.isNullOrBlank()) {
                    put("oldTicket", oldTicket)
                }
            }

        return postJson(
            sessionToken = sessionToken,
            path = "/api/profile/contact/change",
            body = payload
        ).map { Unit }
    }

    /**
     * Shared JSON POST that applies the same status, ok flag and error message rules as
     * fetchCurrentUserProfile. It returns the parsed reply, or an empty object when the body is
     * blank.
     */
    private fun postJson(
        sessionToken: String,
        path: String,
        body: JSONObject
    ): Result<JSONObject> = runCatching {
        val connection = (URL("${baseUrl}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $sessionToken")
            setRequestProperty("Cookie", "lc_session=$sessionToken")
        }

        try {
            // Closing the writer flushes the encoded text and closes the output stream, so the
            // full JSON is sent before responseCode is read.
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.use { it.bufferedReader(StandardCharsets.UTF_8).readText() }.orEmpty()
            val json = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { if (statusCode in 200..299) throw it else JSONObject() }
            if (statusCode !in 200..299 || !json.optBoolean("ok", true)) {
                error(
                    json.optString("error").ifBlank {
                        json.optString("message").ifBlank { "请求失败($statusCode)" }
                    }
                )
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Produces a body with one part per text field, then a file part named avatar holding
     * imageData, then the closing boundary. Text goes through a UTF-8 writer and the image bytes
     * go straight into output.
     */
    private fun buildMultipartBody(
        boundary: String,
        fields: Map<String, String?>,
        imageData: ByteArray,
        mimeType: String,
        fileName: String
    ): ByteArray {
        val output = ByteArrayOutputStream()
        val writer = OutputStreamWriter(output, StandardCharsets.UTF_8)

        fields.forEach { (name, value) ->
            writer.write("--$boundary\r\n")
            writer.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
            writer.write(value?.trim().orEmpty())
            writer.write("\r\n")
            // Flushing after each part keeps the writer's buffered text ahead of anything later
            // written directly to output.
            writer.flush()
        }

        writer.write("--$boundary\r\n")
        writer.write(
            "Content-Disposition: form-data; name=\"avatar\"; filename=\"$fileName\"\r\n"
        )
        writer.write("Content-Type: $mimeType\r\n\r\n")
        // Without this flush the part headers would still sit in the writer's buffer and land
        // after the image bytes.
        writer.flush()
        output.write(imageData)

        // The leading CRLF ends the file data, and the trailing '--' marks this as the final
        // boundary.
        writer.write("\r\n--$boundary--\r\n")
        writer.flush()
        return output.toByteArray()
    }

    /**
     * Text-only variant; an empty map gives a body that is just the closing boundary.
     */
    private fun buildMultipartBody(
        boundary: String,
        fields: Map<String, String?>
    ): ByteArray {
        val output = ByteArrayOutputStream()
        val writer = OutputStreamWriter(output, StandardCharsets.UTF_8)

        fields.forEach { (name, value) ->
            writer.write("--$boundary\r\n")
            writer.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
            writer.write(value?.trim().orEmpty())
            writer.write("\r\n")
            writer.flush()
        }

        writer.write("--$boundary--\r\n")
        writer.flush()
        return output.toByteArray()
    }

    /**
     * Finds the user object in one of three shapes: under 'user', under 'data.user', or the reply
     * itself when it has any of the id, email, phone, name or avatarUrl keys. 'user' wins when
     * several are present. Returns null when nothing matches, or when 'user' or 'data.user' exists
     * but is not an object.
     */
    private fun parseProfile(json: JSONObject): CurrentUserProfile? {
        val user = when {
            json.has("user") -> json.optJSONObject("user")
            json.has("data") -> json.optJSONObject("data")?.optJSONObject("user")
            json.has("id") || json.has("email") || json.has("phone") || json.has("name") || json.has("avatarUrl") -> json
            else -> null
        } ?: return null

        // id falls back to objectId and avatarUrl to avatar when the first key is blank; every
        // other field reads a single key.
        return CurrentUserProfile(
            id = user.optString("id").ifBlank { user.optString("objectId") }.clean(),
            name = user.optString("name").clean(),
            username = user.optString("username").clean(),
            avatarUrl = user.optString("avatarUrl").clean().ifBlank { user.optString("avatar").clean() },
            email = user.optString("email").clean(),
            phone = user.optString("phone").clean(),
            company = user.optString("company").clean(),
            title = user.optString("title").clean(),
            address = user.optString("address").clean(),
            updatedAt = parseUpdatedAt(user)
        )
    }

    /**
     * org.json's optString gives the text 'null' for a JSON null value, so that word, in any
     * letter case, is treated as empty.
     */
    private fun String?.clean(): String {
        val value = this?.trim().orEmpty()
        return if (value.equals("null", ignoreCase = true)) "" else value
    }

    /**
     * Blank or non-integer text gives 0; e.g. '42' parses, while 'abc' or '1.5' give 0.
     */
    private fun parseUpdatedAtValue(raw: String?): Long {
        val value = raw.clean()
        if (value.isEmpty()) return 0L
        return value.toLongOrNull() ?: 0L
    }

    // Uses the first positive value among the known timestamp fields.
    private fun parseUpdatedAt(user: JSONObject): Long {
        val avatarVersion = parseUpdatedAtValue(user.optString("avatarVersion"))
        if (avatarVersion > 0L) return avatarVersion

        val avatarUpdatedAt = parseUpdatedAtValue(user.optString("avatarUpdatedAt"))
        if (avatarUpdatedAt > 0L) return avatarUpdatedAt

        val updatedAt = parseUpdatedAtValue(user.optString("updatedAt"))
        if (updatedAt > 0L) return updatedAt

        // This last field is returned without the positive check, so it also yields 0 when none of
        // the four fields parses.
        return parseUpdatedAtValue(user.optString("updated_at"))
    }
}
