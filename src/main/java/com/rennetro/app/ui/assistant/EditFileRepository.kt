/*
 * Wraps a backend's file endpoints in blocking calls that each return a Result, so network, HTTP
 * and JSON errors come back as failures instead of escaping as exceptions. Every call builds its
 * URL from AuthBackendConfig.baseUrl and opens it through openConnection, which adds the stored
 * session token and user id. Some calls then write a multipart or JSON body. The response always
 * passes through readJson, which throws on a non-2xx status or when both result flags are false.
 * The parsed JSON is mapped into the nested data classes, and every connection is disconnected in
 * a finally block, even when parsing fails.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Context, which is used on every request to look up the backend address and the
 * current session, so a change of sign-in takes effect on the next call.
 */
class EditFileRepository(private val context: Context) {

    fun fetchMyFiles(): Result<List<MyFileItem>> {
        return runCatching {
            val url = URL("${baseUrl()}/api/my/files")
            val conn = openConnection(url, "GET")
            try {
                val json = conn.readJson()
                // A response without a "files" array yields an empty list rather than a failure.
                val filesJson = json.optJSONArray("files") ?: JSONArray()
                val results = mutableListOf<MyFileItem>()
                for (i in 0 until filesJson.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val item = filesJson.optJSONObject(i) ?: continue
                    // Unlike the other fields, id keeps optString's empty-string result when it is
                    // missing. A missing, zero or negative sizeBytes becomes null.
                    results += MyFileItem(
                        id = item.optString("id"),
                        name = item.optString("name").ifBlank { null },
                        ext = item.optString("ext").ifBlank { null },
                        sizeBytes = item.optInt("sizeBytes").takeIf { it > 0 },
                        createdAt = item.optString("createdAt").ifBlank { null },
                        updatedAt = item.optString("updatedAt").ifBlank { null },
                        originalStorageKey = item.optString("originalStorageKey").ifBlank { null },
                        fileUrl = item.optString("fileUrl").ifBlank { null }
                    )
                }
                results
            } finally {
                conn.disconnect()
            }
        }
    }

    fun uploadMyFile(fileData: ByteArray, fileName: String, mimeType: String): Result<MyFileUploadResponse> {
        return runCatching {
            val url = URL("${baseUrl()}/api/my/upload")
            // Each request gets a new random boundary, which separates the single file part from
            // the rest of the body.
            val boundary = "Boundary-${UUID.randomUUID()}"
            val conn = openConnection(url, "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            try {
                // use closes the buffered stream, which flushes the whole body before readJson
                // asks for the response code.
                BufferedOutputStream(conn.outputStream).use { out ->
                    fun write(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
                    write("--$boundary\r\n")
                    // Quotes, CR and LF are percent-escaped so the name cannot end the quoted
                    // value or start a new header line, e.g. a"b.docx becomes a%22b.docx.
                    val headerFileName = fileName.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
                    write("Content-Disposition: form-data; name=\"file\"; filename=\"$headerFileName\"\r\n")
                    write("Content-Type: $mimeType\r\n\r\n")
                    out.write(fileData)
                    // The closing delimiter has the trailing "--" that marks the last part.
                    write("\r\n--$boundary--\r\n")
                }
                val json = conn.readJson()
                // ok reads "ok", falls back to "success", and is false when both are absent.
                // Example: {"success":true} gives ok = true, while {} passes readJson but gives ok
                // = false.
                MyFileUploadResponse(
                    ok = json.optBoolean("ok", json.optBoolean("success", false)),
                    docId = json.optString("docId").ifBlank { null },
                    name = json.optString("name").ifBlank { null },
                    ext = json.optString("ext").ifBlank { null },
                    sizeBytes = json.optInt("sizeBytes").takeIf { it > 0 },
                    url = json.optString("url").ifBlank { null },
                    error = json.optString("error").ifBlank { null }
                )
            } finally {
                conn.disconnect()
            }
        }
    }

    fun fetchDatabaseEditor(kind: DatabaseAssetKind, id: String): Result<DatabaseEditorResponse> {
        return runCatching {
            // Only id is URL-encoded. kind.rawValue is inserted as it stands.
            val url = URL("${baseUrl()}/api/database/editor?kind=${kind.rawValue}&id=${URLEncoder.encode(id, "UTF-8")}")
            val conn = openConnection(url, "GET")
            try {
                val json = conn.readJson()
                // Here missing flags default to true, the opposite of the upload response.
                DatabaseEditorResponse(
                    success = json.optBoolean("success", true),
                    ok = json.optBoolean("ok", true),
                    docId = json.optString("doc_id").ifBlank { null },
                    name = json.optString("name").ifBlank { null },
                    url = json.optString("url").ifBlank { null },
                    key = json.optString("key").ifBlank { null },
                    ext = json.optString("ext").ifBlank { null },
                    ooKey = json.optString("ooKey").ifBlank { null },
                    fileUrl = json.optString("fileUrl").ifBlank { null },
                    docxUrl = json.optString("docxUrl").ifBlank { null },
                    error = json.optString("error").ifBlank { null }
                )
            } finally {
                conn.disconnect()
            }
        }
    }

    fun fetchDatabaseDownloadItem(kind: DatabaseAssetKind, id: String): Result<DatabaseDownloadResponse> {
        return runCatching {
            val url = URL("${baseUrl()}/api/database/download-item?kind=${kind.rawValue}&id=${URLEncoder.encode(id, "UTF-8")}")
            val conn = openConnection(url, "GET")
            try {
                val json = conn.readJson()
                DatabaseDownloadResponse(
                    success = json.optBoolean("success", true),
                    url = json.optString("url").ifBlank { null },
                    name = json.optString("name").ifBlank { null },
                    error = json.optString("error").ifBlank { null }
                )
            } finally {
                conn.disconnect()
            }
        }
    }

    fun renameDatabaseItem(kind: DatabaseAssetKind, id: String, newName: String): Result<Boolean> {
        return runCatching {
            val url = URL("${baseUrl()}/api/database/rename")
            val conn = openConnection(url, "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(JSONObject().put("kind", kind.rawValue).put("id", id).put("newName", newName).toString())
                }
                val json = conn.readJson()
                // readJson throws only when "success" and "ok" are both false, so
                // {"success":false} with no "ok" still reaches this line and returns false, while
                // {} returns true.
                json.optBoolean("success", true)
            } finally {
                conn.disconnect()
            }
        }
    }

    fun deleteDatabaseItem(kind: DatabaseAssetKind, id: String): Result<Boolean> {
        return runCatching {
            val url = URL("${baseUrl()}/api/database/delete")
            val conn = openConnection(url, "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(JSONObject().put("kind", kind.rawValue).put("id", id).toString())
                }
                val json = conn.readJson()
                // Same result rules as renameDatabaseItem: an explicit "success": false returns
                // false unless "ok" is also false, in which case the call fails.
                json.optBoolean("success", true)
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Matching ignores case, so "DOCX" maps like "docx". Any unlisted or empty extension falls
     * back to application/octet-stream.
     */
    fun mimeTypeFor(ext: String): String = when (ext.lowercase()) {
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xls" -> "application/vnd.ms-excel"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "ppt" -> "application/vnd.ms-powerpoint"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "pdf" -> "application/pdf"
        "csv" -> "text/csv"
        "txt" -> "text/plain"
        "odt" -> "application/vnd.oasis.opendocument.text"
        "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
        "odp" -> "application/vnd.oasis.opendocument.presentation"
        "rtf" -> "application/rtf"
        "html", "htm" -> "text/html"
        else -> "application/octet-stream"
    }

    private fun baseUrl(): String = AuthBackendConfig.baseUrl(context)

    private fun openConnection(url: URL, method: String): HttpURLConnection {
        // Both values are trimmed, and a blank one simply leaves out its headers, so requests
        // still go out without a session.
        val token = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 30 s to connect and 60 s for each read.
            connectTimeout = 30_000
            readTimeout = 60_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                // The same token is sent both as a bearer header and as a cookie value.
                setRequestProperty("Cookie", "lc_session=$token")
            }
            if (userId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", userId)
            }
        }
    }

    private fun HttpURLConnection.readJson(): JSONObject {
        val code = responseCode
        val raw = readBytes().toString(Charsets.UTF_8)
        // A body that is not valid JSON fails the call only on 2xx. For an error status it is
        // replaced by an empty object, so the error message below can still be built. Example: a
        // 404 with an HTML body gives {} and the status-code fallback message.
        val json = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
        if (code !in 200..299) {
            // The message is taken from "error", then "message", then a fixed text that includes
            // the status code.
            val error = json.optString("error").ifBlank { json.optString("message").ifBlank { "服务错误($code)" } }
            throw IllegalStateException(error)
        }
        // A 2xx response still fails when both "success" and "ok" are explicitly false
        if (!json.optBoolean("success", true) && !json.optBoolean("ok", true)) {
            throw IllegalStateException(json.optString("error").ifBlank { "请求失败" })
        }
        return json
    }

    private fun HttpURLConnection.readBytes(): ByteArray {
        // errorStream can be null, for example when there is no body, and then an empty array is
        // returned, which readJson treats as {}.
        val stream = if (responseCode in 200..299) inputStream else errorStream
        return stream?.use { it.readBytes() } ?: ByteArray(0)
    }

    /**
     * rawValue is the text sent to the backend, in the query string or in the JSON body.
     */
    enum class DatabaseAssetKind(val rawValue: String) {
        DOCUMENT("document")
    }

    data class MyFileItem(
        val id: String,
        val name: String?,
        val ext: String?,
        val sizeBytes: Int?,
        val createdAt: String?,
        val updatedAt: String?,
        val originalStorageKey: String?,
        val fileUrl: String?
    ) {
        /**
         * A null or blank name is shown as a fixed placeholder label.
         */
        val displayName: String
            get() = name?.takeIf { it.isNotBlank() } ?: "未命名文件"
        /**
         * A null ext gives an empty string.
         */
        val displayExt: String
            get() = (ext ?: "").uppercase()
        /**
         * The accepted set matches the extensions that mimeTypeFor maps explicitly. The check
         * ignores case, and a null ext is false.
         */
        val canOpenWithWps: Boolean
            get() = (ext ?: "").lowercase() in setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "csv", "txt", "odt", "ods", "odp", "rtf", "html", "htm")
    }

    /**
     * ok folds the backend's "ok" or "success" flag into one value, and error holds the backend's
     * message when one is given.
     */
    data class MyFileUploadResponse(
        val ok: Boolean,
        val docId: String?,
        val name: String?,
        val ext: String?,
        val sizeBytes: Int?,
        val url: String?,
        val error: String?
    )

    /**
     * Both success and ok are kept because the backend may send either one. Either one can be
     * false here only if the other was not also false.
     */
    data class DatabaseEditorResponse(
        val success: Boolean,
        val ok: Boolean,
        val docId: String?,
        val name: String?,
        val url: String?,
        val key: String?,
        val ext: String?,
        val ooKey: String?,
        val fileUrl: String?,
        val docxUrl: String?,
        val error: String?
    )

    /**
     * url and name are null when the backend omits them or sends them blank.
     */
    data class DatabaseDownloadResponse(
        val success: Boolean,
        val url: String?,
        val name: String?,
        val error: String?
    )
}
