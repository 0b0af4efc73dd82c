/*
 * Wraps a backend's trainer-text and text-history endpoints in blocking calls that each return a
 * Result. Every network call goes through openConnection, which adds the stored session token and
 * user id as headers. The call writes an optional JSON body, reads the response through readJson
 * or readBytes, and always disconnects in a finally block. HTTP error statuses, negative success
 * flags and malformed JSON all become exceptions that runCatching turns into a failed Result. The
 * mapped response fields use blank-to-null and fallback-key rules.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Context, used to look up the base URL and session values on every call, so a
 * login change takes effect on the next request without rebuilding this object.
 */
class TrainerTextUploadRepository(
    private val context: Context,
) {
    data class IngestTextResponse(
        val success: Boolean,
        val error: String?,
    )

    data class DraftResponse(
        val exists: Boolean,
        val text: String?,
    )

    data class DeleteResponse(
        val success: Boolean,
        val error: String?,
    )

    data class TextHistoryItem(
        val id: String,
        val title: String,
        val rawText: String,
        val createdAt: String?,
    ) {
        /**
         * Gives the first 80 characters of rawText, or the whole text when it is shorter.
         */
        val preview: String
            get() = rawText.take(80)
    }

    data class ExportedText(
        val data: ByteArray,
        val fileName: String,
        val contentType: String,
    )

    /**
     * Blocks the calling thread for the full round trip; the title key is sent only when the title
     * is non-blank, and success falls back to the "ok" key and then to false.
     */
    fun ingestText(text: String, title: String?): Result<IngestTextResponse> = runCatching {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/user-law/ingest-text"),
            method = "POST",
        )
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val payload = JSONObject()
                .put("text", text)
                .apply {
                    if (!title.isNullOrBlank()) {
                        put("title", title)
                    }
                }
            // The writer is closed before readJson asks for the response code, so the whole body
            // is sent before the reply is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val json = connection.readJson()
            IngestTextResponse(
                success = json.optBoolean("success", json.optBoolean("ok", false)),
                error = json.optString("error").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    fun saveDraft(text: String): Result<DraftResponse> = runCatching {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/trainer/text/draft"),
            method = "POST",
        )
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(JSONObject().put("text", text).toString())
            }
            val json = connection.readJson()
            DraftResponse(
                exists = json.optBoolean("exists", json.optString("text").isNotBlank()),
                text = json.optString("text").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    fun loadDraft(): Result<DraftResponse> = runCatching {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/trainer/text/draft"),
            method = "GET",
        )
        try {
            val json = connection.readJson()
            val text = json.optString("text")
            DraftResponse(
                exists = json.optBoolean("exists", text.isNotBlank()),
                text = json.optString("text").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    fun deleteDraft(): Result<DraftResponse> = runCatching {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/trainer/text/draft"),
            method = "DELETE",
        )
        try {
            val json = connection.readJson()
            DraftResponse(
                exists = json.optBoolean("exists", false),
                text = json.optString("text").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    fun fetchTextHistory(): Result<List<TextHistoryItem>> = runCatching {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/user-law/text-history?take=200"),
            method = "GET",
        )
        try {
            // readBytes picks the input or error stream from the status code itself, so the body
            // is available for parseError when the status is not 2xx.
            val responseText = connection.readBytes().toString(Charsets.UTF_8)
            val code = connection.responseCode
            if (code !in 200..299) {
                error(parseError(responseText, connection.responseCode))
            }
            // A blank body yields an empty list rather than a failure.
            val items = parseItems(responseText)
            buildList {
                for (index in 0 until items.length()) {
                    // Entries that are not JSON objects are skipped silently instead of failing
                    // the whole list.
                    val item = items.optJSONObject(index) ?: continue
                    // Body text is taken from rawText, then plainText, then content; if all are
                    // blank the item keeps an empty text.
                    val rawText = firstNonBlank(
                        item.optString("rawText"),
                        item.optString("plainText"),
                        item.optString("content"),
                    )
                    // The isNull check keeps a JSON null title out of optString, so the fallback
                    // order stays title, then documentName, then a title generated from the text.
                    val title = firstNonBlank(
                        if (item.isNull("title")) "" else item.optString("title"),
                        item.optString("documentName"),
                        TrainerTextTitleHelper.generateTitle(rawText),
                    )
                    add(
                        TextHistoryItem(
                            id = item.optString("id"),
                            title = title,
                            rawText = rawText,
                            createdAt = item.optString("createdAt").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun deleteTextHistory(id: String): Result<DeleteResponse> = runCatching {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/user-law/text-history/$id"),
            method = "DELETE",
        )
        try {
            val json = connection.readJson()
            DeleteResponse(
                success = json.optBoolean("success", json.optBoolean("ok", false)),
                error = json.optString("error").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds the file locally without any network call; the text is encoded as UTF-8 and the name
     * is run through sanitizeFileName.
     */
    fun exportTextHistory(
        title: String,
        text: String,
    ): Result<ExportedText> = runCatching {
        ExportedText(
            data = text.toByteArray(Charsets.UTF_8),
            fileName = "${sanitizeFileName(title)}.txt",
            contentType = "text/plain",
        )
    }

    /**
     * Accepts either a bare JSON array or an object with an "items" array; malformed JSON throws
     * here and surfaces as a failed Result from the caller.
     */
    private fun parseItems(text: String): JSONArray {
        if (text.isBlank()) return JSONArray()
        if (text.trimStart().startsWith("[")) return JSONArray(text)
        return JSONObject(text).optJSONArray("items") ?: JSONArray()
    }

    /**
     * Token and user id are read and trimmed on every call; each header is set only when its value
     * is non-blank, so a signed-out request goes out without auth headers.
     */
    private fun openConnection(url: URL, method: String): HttpURLConnection {
        val token = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both the connect and the read wait are capped at 30 seconds; a timeout throws and
            // becomes a failed Result.
            connectTimeout = 30_000
            readTimeout = 30_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=$token")
            }
            if (userId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", userId)
            }
        }
    }

    /**
     * Reads the status first, then the body from the matching stream; a blank 2xx body becomes an
     * empty object rather than a parse error.
     */
    private fun HttpURLConnection.readJson(): JSONObject {
        val code = responseCode
        val text = readBytes().toString(Charsets.UTF_8)
        if (code !in 200..299) {
            error(parseError(text, code))
        }
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        // An absent key counts as true, so this throws only when neither flag reads true;
        // {"success":false} alone passes through, while {"success":false,"ok":false} fails.
        if (!json.optBoolean("success", true) && !json.optBoolean("ok", true)) {
            // The failure message is taken from error, then message, then a fixed fallback text.
            error(json.optString("error").ifBlank { json.optString("message").ifBlank { "请求失败" } })
        }
        return json
    }

    private fun HttpURLConnection.readBytes(): ByteArray {
        // errorStream can be null when there is no error body, which the elvis below turns into an
        // empty array.
        val stream = if (responseCode in 200..299) inputStream else errorStream
        return stream?.use { input ->
            ByteArrayOutputStream().also { output ->
                input.copyTo(output)
            }.toByteArray()
        } ?: ByteArray(0)
    }

    /**
     * A body that is not JSON, or that has no error or message, falls back to a generic text
     * carrying the status, e.g. an HTML 502 page gives a message ending in (502).
     */
    private fun parseError(payload: String, statusCode: Int): String {
        val error = runCatching { JSONObject(payload) }
            .getOrNull()
            ?.let { json ->
                json.optString("error").ifBlank { json.optString("message") }
            }
            ?.takeIf { it.isNotBlank() }
        return error ?: "服务错误($statusCode)"
    }

    private fun baseUrl(): String = AuthBackendConfig.baseUrl(context)

    // Returns the first non-blank value, or an empty string when all are blank.
    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() } ?: ""

    /**
     * Each run of path separators, reserved characters or line breaks becomes one underscore, e.g.
     * "a//b:c" becomes "a_b_c"; a blank title, or one left blank after trimming, gets a fixed
     * default name.
     */
    private fun sanitizeFileName(title: String): String {
        val safe = title.trim().ifBlank { "未命名文本" }
            .replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]+"), "_")
            .trim()
        return safe.ifBlank { "未命名文本" }
    }
}
