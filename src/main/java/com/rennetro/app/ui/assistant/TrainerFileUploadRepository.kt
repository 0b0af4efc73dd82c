/*
 * Uploads, ingests, lists, deletes and downloads a user's files through the backend's user-law
 * endpoints over blocking HttpURLConnection calls. Each request builds its URL from the configured
 * base URL and opens the connection through openConnection, which attaches the stored session
 * token and user id. JSON replies pass through readJson, which turns non-2xx statuses and false
 * success/ok flags into exceptions. Each public method wraps its work in runCatching, so any
 * failure comes back as a failed Result. ingestFile takes the same fileName, ossKey, ossFileUrl,
 * ext and fileSize values that uploadFile returns.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the context, which is used on each call to read the session and the base URL, so a
 * new login or backend setting applies to the next request.
 */
class TrainerFileUploadRepository(
    private val context: Context,
) {
    /**
     * A field is null when the server left that key out or sent it blank, and fileSize is also
     * null when it is zero or negative.
     */
    data class UploadResponse(
        val fileName: String?,
        val ext: String?,
        val fileSize: Int?,
        val ossKey: String?,
        val ossFileUrl: String?,
    )

    data class IngestResponse(
        val success: Boolean,
        val error: String?,
    )

    /**
     * Built by fetchUploadedFiles from whichever of several alternative JSON keys the server sent.
     */
    data class UploadedFileItem(
        val id: String,
        val displayName: String,
        val ext: String,
        val fileSize: Int?,
        val status: String,
        val createdAt: String?,
        val downloadUrl: String?,
    )

    /**
     * Holds the whole response body in memory.
     */
    data class DownloadedFile(
        val data: ByteArray,
        val fileName: String,
        val contentType: String?,
    )

    /**
     * Matching ignores case, so "PDF" gives application/pdf. The extension must not have a leading
     * dot, because ".pdf", like an empty or unknown extension, gives application/octet-stream.
     */
    fun mimeTypeFor(ext: String): String {
        return when (ext.lowercase()) {
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "txt" -> "text/plain"
            "csv" -> "text/csv"
            "md" -> "text/markdown"
            "json" -> "application/json"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "xls" -> "application/vnd.ms-excel"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "ppt" -> "application/vnd.ms-powerpoint"
            "html", "htm" -> "text/html"
            else -> "application/octet-stream"
        }
    }

    /**
     * Sends a hand-written multipart body with one part named "file".
     */
    fun uploadFile(
        fileData: ByteArray,
        fileName: String,
        mimeType: String,
    ): Result<UploadResponse> = runCatching {
        val endpoint = URL("${baseUrl()}/api/user-law/upload")
        // A random boundary makes it unlikely that the delimiter appears inside the file bytes.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val connection = openConnection(endpoint, "POST")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            BufferedOutputStream(connection.outputStream).use { out ->
                out.write("--$boundary\r\n".toByteArray())
                // Percent-escapes quotes and line breaks so the name cannot close the quoted value
                // or start a new header line. For example, a"b.pdf is sent as a%22b.pdf.
                val headerFileName = fileName.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
                out.write("Content-Disposition: form-data; name=\"file\"; filename=\"$headerFileName\"\r\n".toByteArray())
                out.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
                out.write(fileData)
                // The CRLF ends the file data, and the delimiter with a trailing "--" closes the
                // multipart body.
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // The output stream is closed by use before this line, which finishes sending the
            // request before the reply is read.
            val json = readJson(connection)
            UploadResponse(
                fileName = json.optString("fileName").takeIf { it.isNotBlank() },
                ext = json.optString("ext").takeIf { it.isNotBlank() },
                fileSize = json.optInt("fileSize").takeIf { it > 0 },
                ossKey = json.optString("ossKey").takeIf { it.isNotBlank() },
                ossFileUrl = json.optString("ossFileUrl").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    fun ingestFile(
        fileName: String,
        ossKey: String,
        ossFileUrl: String,
        ext: String,
        fileSize: Int,
    ): Result<IngestResponse> = runCatching {
        val endpoint = URL("${baseUrl()}/api/user-law/ingest")
        val connection = openConnection(endpoint, "POST")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val payload = JSONObject()
                .put("fileName", fileName)
                .put("ossKey", ossKey)
                .put("ossFileUrl", ossFileUrl)
                .put("ext", ext)
                .put("fileSize", fileSize)
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val json = readJson(connection)
            // Reads "success" first, then falls back to "ok", and defaults to false. An empty 2xx
            // body passes readJson as {} but gives success = false here.
            val success = json.optBoolean("success", json.optBoolean("ok", false))
            IngestResponse(
                success = success,
                error = json.optString("error").takeIf { it.isNotBlank() },
            )
        } finally {
            connection.disconnect()
        }
    }

    fun fetchUploadedFiles(): Result<List<UploadedFileItem>> = runCatching {
        val endpoint = URL("${baseUrl()}/api/user-law/files?source=upload")
        val connection = openConnection(endpoint, "GET")
        try {
            val json = readJson(connection)
            // A reply without a "files" array gives an empty list rather than a failure.
            val files = json.optJSONArray("files") ?: JSONArray()
            buildList<UploadedFileItem> {
                for (i in 0 until files.length()) {
                    // Entries that are not JSON objects are skipped.
                    val item = files.optJSONObject(i) ?: continue
                    // The id is "" if the key is missing. The item is still added.
                    val documentId = item.optString("id")
                    // Tries name, then documentName, then fileName, and ends with a fixed
                    // placeholder name.
                    val displayName = item.optString("name")
                        .ifBlank { item.optString("documentName") }
                        .ifBlank { item.optString("fileName") }
                        .ifBlank { "未命名文件" }
                    val ext = item.optString("ext")
                        .ifBlank { item.optString("fileExt") }
                        .ifBlank { "" }
                        .lowercase()
                    // sizeBytes wins over fileSize. A zero or negative value in both gives null.
                    val fileSize = item.optInt("sizeBytes").takeIf { it > 0 }
                        ?: item.optInt("fileSize").takeIf { it > 0 }
                    val status = item.optString("status")
                        .ifBlank { item.optString("processStatus") }
                        .ifBlank { "success" }
                    val createdAt = item.optString("createdAt").takeIf { it.isNotBlank() }
                    val downloadUrl = item.optString("fileUrl")
                        .ifBlank { item.optString("ossFileUrl") }
                        .takeIf { it.isNotBlank() }
                    add(
                        UploadedFileItem(
                            id = documentId,
                            displayName = displayName,
                            ext = ext,
                            fileSize = fileSize,
                            status = status,
                            createdAt = createdAt,
                            downloadUrl = downloadUrl,
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun deleteUploadedFile(id: String): Result<Unit> = runCatching {
        // Encodes the id so that spaces or '&' cannot break the query string. For example, "a b&c"
        // becomes "a+b%26c".
        val encodedId = URLEncoder.encode(id, Charsets.UTF_8.name())
        val endpoint = URL("${baseUrl()}/api/user-law/files?id=$encodedId")
        val connection = openConnection(endpoint, "DELETE")
        try {
            // The body is discarded. readJson is called only so that error statuses and false
            // flags throw.
            readJson(connection)
        } finally {
            connection.disconnect()
        }
    }

    fun downloadUploadedFile(
        id: String,
        fileName: String,
    ): Result<DownloadedFile> = runCatching {
        val encodedId = URLEncoder.encode(id, Charsets.UTF_8.name())
        val endpoint = URL("${baseUrl()}/api/user-law/download?id=$encodedId")
        val connection = openDownloadConnection(endpoint, "GET")
        try {
            // Reading responseCode sends the request, and the code then decides which stream
            // readBytes uses.
            val code = connection.responseCode
            val bytes = readBytes(connection)
            if (code !in 200..299) {
                // For a non-2xx reply, the raw body text becomes the error message, with a fixed
                // fallback message when the body is blank.
                val message = String(bytes, Charsets.UTF_8).takeIf { it.isNotBlank() } ?: "下载失败"
                error(message)
            }
            // Drops parameters, so "application/pdf; charset=x" becomes "application/pdf".
            val contentType = connection.contentType?.substringBefore(';')?.trim()
            // A 2xx reply typed as JSON whose body starts with '{' is taken as an error payload.
            // If it does not parse, payload is null and the fixed fallback message is used.
            if (contentType?.contains("json", ignoreCase = true) == true) {
                val raw = String(bytes, Charsets.UTF_8)
                if (raw.startsWith("{")) {
                    val payload = runCatching { JSONObject(raw) }.getOrNull()
                    val errorMessage = payload?.optString("error").orEmpty()
                        .ifBlank { payload?.optString("message").orEmpty() }
                        .ifBlank { "下载失败" }
                    error(errorMessage)
                }
            }
            DownloadedFile(
                data = bytes,
                fileName = resolveDownloadFileName(connection, fileName),
                contentType = contentType,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The token is sent both as a Bearer header and as the lc_session cookie. A blank token or
     * user id leaves its headers off. Connect and read timeouts are 30 seconds each.
     */
    private fun openConnection(url: URL, method: String): HttpURLConnection {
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
                setRequestProperty("Cookie", "lc_session=$token")
            }
            if (userId.isNotBlank()) setRequestProperty("X-App-User-Id", userId)
        }
    }

    private fun openDownloadConnection(url: URL, method: String): HttpURLConnection {
        return openConnection(url, method).apply {
            // setRequestProperty replaces the application/json Accept header that openConnection
            // set.
            setRequestProperty("Accept", "*/*")
        }
    }

    private fun readJson(connection: HttpURLConnection): JSONObject {
        // A non-JSON 2xx body throws here.
        val code = connection.responseCode
        val text = String(readBytes(connection), Charsets.UTF_8)
        // A blank body becomes an empty object, so a bodiless 2xx reply succeeds. Non-JSON text
        // in a 2xx reply throws, and runCatching turns that into a failure. A non-2xx reply with
        // non-JSON text is read as an empty object, so the status error below is reported.
        val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse {
            if (code in 200..299) throw it else JSONObject()
        }
        if (code !in 200..299) {
            // The server's "error" text wins over "message", and a fallback message carries the
            // status code.
            val message = json.optString("error")
                .ifBlank { json.optString("message") }
                .ifBlank { "服务错误($code)" }
            error(message)
        }
        // The call fails only when both flags are false. A missing flag defaults to true, so
        // {"success":false} alone passes here and is left for the caller to read.
        if (!json.optBoolean("success", true) && !json.optBoolean("ok", true)) {
            error(json.optString("error").ifBlank { "请求失败" })
        }
        return json
    }

    private fun readBytes(connection: HttpURLConnection): ByteArray {
        val code = connection.responseCode
        // The error stream can be null, for example for a reply with no body, and that gives an
        // empty array.
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream?.use { it.readBytes() } ?: ByteArray(0)
    }

    private fun resolveDownloadFileName(connection: HttpURLConnection, fallback: String): String {
        val disposition = connection.getHeaderField("Content-Disposition").orEmpty()
        // For filename*=UTF-8''my%20file.pdf this yields my%20file.pdf, which is later decoded to
        // "my file.pdf".
        val encoded = disposition.substringAfter("filename*=UTF-8''", "").substringBefore(';')
        // Prefer the RFC 5987 encoded name, then the plain one
        // A quoted name ends at its closing quote, so a semicolon inside it stays.
        val raw = encoded.ifBlank {
            disposition.substringAfter("filename=", "").trim()
                .let { if (it.startsWith('"')) it.drop(1).substringBefore('"') else it.substringBefore(';') }
        }
            .trim()
            .trim('"')
        // URLDecoder also turns '+' into a space. A malformed % escape throws, and then the raw
        // name is kept.
        val decoded = runCatching {
            URLDecoder.decode(raw, Charsets.UTF_8.name())
        }.getOrDefault(raw)
        // With no usable header name, the caller's fileName is returned.
        return decoded.ifBlank { fallback }
    }

    /**
     * Read on every call rather than cached.
     */
    private fun baseUrl(): String = AuthBackendConfig.baseUrl(context)
}
