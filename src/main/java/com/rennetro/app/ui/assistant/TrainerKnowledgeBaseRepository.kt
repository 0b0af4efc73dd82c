/*
 * Wraps the knowledge endpoints of the backend with HttpURLConnection: it lists items, loads one
 * item, replaces its HTML, renames it and deletes it. Each public method builds a URL from baseUrl
 * and opens the connection through openConnection, which adds the current session credentials. It
 * reads the body with the readBytes extension and turns any non-2xx status into an exception whose
 * text comes from parseError. runCatching turns network, status and JSON failures into
 * Result.failure, and the finally block always disconnects the connection. Apart from the Context,
 * the class keeps no state between calls.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class TrainerKnowledgeBaseRepository(
    private val context: Context
) {
    /**
     * One row of the list. fetchKnowledgeList stores blank strings and non-positive numbers as
     * null, so null here means the field was missing or empty.
     */
    data class KnowledgeItem(
        val id: String,
        val name: String?,
        val documentName: String?,
        val source: String?,
        val status: String?,
        val processStatus: String?,
        val contentLength: Int?,
        val sourceUrl: String?,
        val plainText: String?,
        val htmlContent: String?,
        val fileExt: String?,
        val fileSize: Int?,
        val createdAt: String?,
        val updatedAt: String?
    ) {
        /**
         * Falls back from name to documentName to a fixed placeholder. For example, name "" and
         * documentName "a.pdf" gives "a.pdf".
         */
        val displayName: String
            get() = name?.takeIf { it.isNotBlank() }
                ?: documentName?.takeIf { it.isNotBlank() }
                ?: "未命名"

        /**
         * Prefers status over processStatus and is null when both are blank.
         */
        val displayStatus: String?
            get() = status?.takeIf { it.isNotBlank() } ?: processStatus?.takeIf { it.isNotBlank() }
    }

    /**
     * Result of an update or rename. success is true when the server leaves it out, and error can
     * still be set on a 2xx reply.
     */
    data class KnowledgeMutationResponse(
        val success: Boolean,
        val item: KnowledgeDetailItem?,
        val error: String?
    )

    /**
     * Single-item view built by parseDetailItem. It has fewer fields than KnowledgeItem, with no
     * documentName, processStatus, file or updatedAt data.
     */
    data class KnowledgeDetailItem(
        val id: String,
        val name: String?,
        val source: String?,
        val sourceUrl: String?,
        val status: String?,
        val htmlContent: String?,
        val plainText: String?,
        val contentLength: Int?,
        val createdAt: String?
    )

    fun fetchKnowledgeList(): Result<List<KnowledgeItem>> {
        return runCatching {
            val url = URL("${baseUrl()}/api/user-law/knowledge")
            val connection = openConnection(url, "GET")
            try {
                // The body is read before the status check because readBytes picks the error
                // stream for failures, and parseError needs that text.
                val bytes = connection.readBytes()
                val payload = bytes.toString(Charsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                // parseItems accepts either a bare array or an object with an "items" array, and a
                // blank body gives an empty list.
                val array = parseItems(payload)
                buildList {
                    for (index in 0 until array.length()) {
                        // Entries that are not JSON objects are skipped rather than failing the
                        // whole list.
                        val item = array.optJSONObject(index) ?: continue
                        // A missing key makes optString return "" and optInt return 0, and the
                        // takeIf calls map those to null. A missing id is the exception: it stays
                        // as "".
                        add(
                            KnowledgeItem(
                                id = item.optString("id"),
                                name = item.optString("name").takeIf { it.isNotBlank() },
                                documentName = item.optString("documentName").takeIf { it.isNotBlank() },
                                source = item.optString("source").takeIf { it.isNotBlank() },
                                status = item.optString("status").takeIf { it.isNotBlank() },
                                processStatus = item.optString("processStatus").takeIf { it.isNotBlank() },
                                contentLength = item.optInt("contentLength").takeIf { it > 0 },
                                sourceUrl = item.optString("sourceUrl").takeIf { it.isNotBlank() },
                                plainText = item.optString("plainText").takeIf { it.isNotBlank() },
                                htmlContent = item.optString("htmlContent").takeIf { it.isNotBlank() },
                                fileExt = item.optString("fileExt").takeIf { it.isNotBlank() },
                                fileSize = item.optInt("fileSize").takeIf { it > 0 },
                                createdAt = item.optString("createdAt").takeIf { it.isNotBlank() },
                                updatedAt = item.optString("updatedAt").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Returns success with null when the reply has no "item" object. A blank body counts here,
     * because it parses as an empty JSONObject.
     */
    fun fetchKnowledgePreview(id: String): Result<KnowledgeDetailItem?> {
        return runCatching {
            val url = URL("${baseUrl()}/api/user-law/knowledge/$id")
            val connection = openConnection(url, "GET")
            try {
                val payload = connection.readBytes().toString(Charsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = if (payload.isBlank()) JSONObject() else JSONObject(payload)
                val item = json.optJSONObject("item")
                item?.let { parseDetailItem(it) }
            } finally {
                connection.disconnect()
            }
        }
    }

    fun updateKnowledgeItem(id: String, htmlContent: String): Result<KnowledgeMutationResponse> {
        return runCatching {
            val url = URL("${baseUrl()}/api/user-law/knowledge/$id")
            // doOutput must be set before outputStream is used, or the request body cannot be
            // written.
            val connection = openConnection(url, "PATCH").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                val body = JSONObject().put("htmlContent", htmlContent).toString()
                // The body has to be written before readBytes touches responseCode, because
                // reading the status sends the request.
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
                val payload = connection.readBytes().toString(Charsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = if (payload.isBlank()) JSONObject() else JSONObject(payload)
                // Missing keys keep their defaults: success becomes true, item becomes null and a
                // blank error becomes null.
                KnowledgeMutationResponse(
                    success = json.optBoolean("success", true),
                    item = json.optJSONObject("item")?.let { parseDetailItem(it) },
                    error = json.optString("error").takeIf { it.isNotBlank() }
                )
            } finally {
                connection.disconnect()
            }
        }
    }

    fun renameKnowledgeItem(id: String, title: String): Result<KnowledgeMutationResponse> {
        return runCatching {
            val url = URL("${baseUrl()}/api/user-law/knowledge/$id")
            val connection = openConnection(url, "PATCH").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                // Sends only a "title" key. The rest of the item is not part of this request body.
                val body = JSONObject().put("title", title).toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
                val payload = connection.readBytes().toString(Charsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = if (payload.isBlank()) JSONObject() else JSONObject(payload)
                KnowledgeMutationResponse(
                    success = json.optBoolean("success", true),
                    item = json.optJSONObject("item")?.let { parseDetailItem(it) },
                    error = json.optString("error").takeIf { it.isNotBlank() }
                )
            } finally {
                connection.disconnect()
            }
        }
    }

    fun deleteKnowledgeItem(id: String): Result<Unit> {
        return runCatching {
            val url = URL("${baseUrl()}/api/user-law/knowledge/$id")
            val connection = openConnection(url, "DELETE")
            try {
                // The body is read only so a failed delete can report the server's message. A 2xx
                // reply's content is ignored.
                val payload = connection.readBytes().toString(Charsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Uses the same blank-to-null and zero-to-null rules as the list parsing, so the two item
     * types read alike.
     */
    private fun parseDetailItem(item: JSONObject): KnowledgeDetailItem {
        return KnowledgeDetailItem(
            id = item.optString("id"),
            name = item.optString("name").takeIf { it.isNotBlank() },
            source = item.optString("source").takeIf { it.isNotBlank() },
            sourceUrl = item.optString("sourceUrl").takeIf { it.isNotBlank() },
            status = item.optString("status").takeIf { it.isNotBlank() },
            htmlContent = item.optString("htmlContent").takeIf { it.isNotBlank() },
            plainText = item.optString("plainText").takeIf { it.isNotBlank() },
            contentLength = item.optInt("contentLength").takeIf { it > 0 },
            createdAt = item.optString("createdAt").takeIf { it.isNotBlank() }
        )
    }

    // Accepts either a bare JSON array or an object wrapping the list in "items".
    private fun parseItems(text: String): JSONArray {
        // A blank body counts as an empty list rather than a JSON error.
        if (text.isBlank()) return JSONArray()
        // The shape is chosen by the first character that is not whitespace: "[" means an array,
        // and anything else is parsed as an object.
        return if (text.trimStart().startsWith("[")) {
            JSONArray(text)
        } else {
            // An object without an "items" array yields an empty list. Text that is not valid JSON
            // throws, and runCatching in the caller catches it.
            JSONObject(text).optJSONArray("items") ?: JSONArray()
        }
    }

    private fun openConnection(url: URL, method: String): HttpURLConnection {
        // The token and user id are read fresh for each request, so a login or logout takes effect
        // on the next call.
        val authToken = AuthSessionStore.currentAccessToken(context).trim()
        val appUserId = AuthSessionStore.currentUserId(context).trim()
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read timeouts are both 30 seconds. A slow server surfaces as a failed
            // Result, not a hang.
            connectTimeout = 30000
            readTimeout = 30000
            doInput = true
            setRequestProperty("Accept", "application/json")
            // A non-blank token is sent twice: as a Bearer header and as the URL-encoded
            // lc_session cookie. Blank credentials leave out both headers.
            if (authToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $authToken")
                setRequestProperty("Cookie", "lc_session=${URLEncoder.encode(authToken, Charsets.UTF_8.name())}")
            }
            if (appUserId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", appUserId)
            }
        }
    }

    private fun HttpURLConnection.readBytes(): ByteArray {
        // Reading responseCode sends the request if it has not been sent yet. Failures are read
        // from errorStream, which can be null.
        val stream = if (responseCode in 200..299) inputStream else errorStream
        // A null stream gives an empty array, so callers always get a string to decode, possibly
        // empty.
        return stream?.use { it.readBytes() } ?: ByteArray(0)
    }

    private fun parseError(payload: String, statusCode: Int): String {
        return runCatching {
            JSONObject(payload).let {
                // Tries "error", then "message", then a fixed text with the status code. For
                // example, a 404 with no JSON body gives that fixed text containing 404.
                it.optString("error").ifBlank { it.optString("message") }.ifBlank { "服务错误($statusCode)" }
            }
        }.getOrElse { "服务错误($statusCode)" }
    }

    /**
     * The base URL is looked up again on each request rather than cached.
     */
    private fun baseUrl(): String = AuthBackendConfig.baseUrl(context)
}
