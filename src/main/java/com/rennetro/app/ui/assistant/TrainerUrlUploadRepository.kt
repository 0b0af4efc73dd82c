/*
 * Wraps three authenticated JSON calls to the backend's user-law URL endpoints: submitting a URL
 * for ingestion, listing earlier submissions, and deleting one entry. Every public method returns
 * a Result, so network, HTTP and parse errors come back as failures instead of being thrown. Each
 * call opens its own connection through openConnection, reads and checks the response through
 * readBytes or readJson, and disconnects in a finally block. The base URL and session credentials
 * are read again on every request, so no state is kept between calls.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class TrainerUrlUploadRepository(
    private val context: Context,
) {
    data class IngestResponse(
        val success: Boolean,
        val error: String?,
    )

    data class UrlHistoryItem(
        val id: String,
        val url: String,
        val title: String?,
        val status: String,
        val createdAt: String?,
    ) {
        /**
         * Falls back to the URL when the title is null or blank, so there is always something to
         * show.
         */
        val displayTitle: String
            get() = title?.takeIf { it.isNotBlank() } ?: url
    }

    fun ingestUrl(urlString: String): Result<IngestResponse> = runCatching {
        val body = JSONObject()
            .put("url", urlString)
        // The request is only sent when the response is first read, so the body must be written
        // before readJson asks for the status code.
        val connection = openConnection(
            url = URL("$baseUrl/api/user-law/ingest-url"),
            method = "POST",
        )
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            val json = connection.readJson()
            // readJson has already thrown if both flags are false. Example:
            // {"success":false,"ok":true} passes readJson but gives success=false here, and {}
            // passes with success=false because neither flag is present.
            IngestResponse(
                success = json.optBoolean("success", json.optBoolean("ok", false)),
                error = json.optString("error").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    fun fetchUrlHistory(): Result<List<UrlHistoryItem>> = runCatching {
        val connection = openConnection(
            url = URL("$baseUrl/api/user-law/url-history"),
            method = "GET",
        )
        try {
            // readBytes picks the error stream for non-2xx codes, so the error payload is still
            // available to parseError.
            val bytes = connection.readBytes()
            val payload = bytes.toString(Charsets.UTF_8)
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(parseError(payload, connection.responseCode))
            }
            val list = parseItems(payload)
            buildList {
                for (index in 0 until list.length()) {
                    // Entries that are not objects, or that have no usable url or sourceUrl, are
                    // skipped rather than failing the whole list.
                    val item = list.optJSONObject(index) ?: continue
                    val urlValue = firstNonBlank(
                        item.optString("url"),
                        item.optString("sourceUrl"),
                    )
                    if (urlValue.isBlank()) continue
                    add(
                        UrlHistoryItem(
                            id = item.optString("id"),
                            url = urlValue,
                            title = firstNonBlank(
                                if (item.isNull("title")) "" else item.optString("title"),
                                item.optString("documentName"),
                                item.optString("siteName"),
                            ).takeIf { it.isNotBlank() },
                            status = firstNonBlank(
                                item.optString("status"),
                                item.optString("processStatus"),
                                "success",
                            ),
                            createdAt = item.optString("createdAt").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun deleteUrlHistory(id: String): Result<Unit> = runCatching {
        val connection = openConnection(
            url = URL("$baseUrl/api/user-law/url-history/$id"),
            method = "DELETE",
        )
        try {
            // The parsed body is discarded; the call is only used for its exceptions on a non-2xx
            // status or on false success/ok flags.
            connection.readJson()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Accepts either a bare JSON array or an object holding an "items" array. A blank body gives
     * an empty list, and a body that is not JSON throws, which becomes a failed Result.
     */
    private fun parseItems(payload: String): JSONArray {
        if (payload.isBlank()) return JSONArray()
        if (payload.trimStart().startsWith("[")) {
            return JSONArray(payload)
        }
        val root = JSONObject(payload)
        return root.optJSONArray("items") ?: JSONArray()
    }

    private fun openConnection(url: URL, method: String): HttpURLConnection {
        // The token and user id are read for each request, and a header is only set when its value
        // is non-blank.
        val token = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 30_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                // The same token is sent both as a bearer header and as a session cookie.
                setRequestProperty("Cookie", "lc_session=$token")
            }
            if (userId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", userId)
            }
        }
    }

    /**
     * The status is taken before the body. A non-2xx status is reported before the body is parsed
     * as JSON.
     */
    private fun HttpURLConnection.readJson(): JSONObject {
        val statusCode = responseCode
        val payload = readBytes().toString(Charsets.UTF_8)
        if (statusCode !in 200..299) {
            throw IllegalStateException(parseError(payload, statusCode))
        }
        val json = if (payload.isBlank()) JSONObject() else JSONObject(payload)
        // Fails only when both flags are present and false (missing flags count as success)
        val succeeded = json.optBoolean("success", true) || json.optBoolean("ok", true)
        if (!succeeded) {
            throw IllegalStateException(
                json.optString("error").takeIf { it.isNotBlank() }
                    ?: json.optString("message").takeIf { it.isNotBlank() }
                    ?: "请求失败",
            )
        }
        return json
    }

    private fun HttpURLConnection.readBytes(): ByteArray {
        val statusCode = responseCode
        // errorStream can be null, in which case an empty array is returned and callers see a
        // blank payload.
        val stream: InputStream? = if (statusCode in 200..299) inputStream else errorStream
        return stream?.use { input ->
            ByteArrayOutputStream().also { output ->
                input.copyTo(output)
            }.toByteArray()
        } ?: ByteArray(0)
    }

    /**
     * Used only for non-2xx responses. A body that is not JSON, such as an HTML error page with
     * status 502, falls through to the fixed message carrying 502.
     */
    private fun parseError(payload: String, statusCode: Int): String {
        val parsed = runCatching { JSONObject(payload) }.getOrNull()
        return parsed?.optString("error")?.takeIf { it.isNotBlank() }
            ?: parsed?.optString("message")?.takeIf { it.isNotBlank() }
            ?: "服务错误($statusCode)"
    }

    private val baseUrl: String
        get() = AuthBackendConfig.baseUrl(context)

    /**
     * Returns "" when every value is blank, so callers test for blank rather than null.
     */
    private fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()
}
