package com.rennetro.app.ui.info

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

class ChatFilePreviewActivity : AppCompatActivity() {

    private fun uploadFileForDocId(file: File): UploadFileResult? {
        val token = AuthSessionStore.currentAccessToken(this)
        val userId = AuthSessionStore.currentUserId(this)
        val userName = AuthSessionStore.currentDisplayName(this)
        // No request is made without a token or for a missing or empty file.
        if (token.isBlank() || !file.exists() || file.length() <= 0L) return null

        return try {
            val endpoint = "${AuthBackendConfig.baseUrl(this)}/api/my/upload"
            val boundary = "Boundary-${System.currentTimeMillis()}"
            val lineEnd = "\r\n"
            val twoHyphens = "--"

            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 30000
            connection.readTimeout = 120000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            // The session cookie carries the URL-encoded token as well.
            val cookieToken = runCatching { URLEncoder.encode(token, Charsets.UTF_8.name()) }
                .getOrElse { token }
            connection.setRequestProperty("Cookie", "lc_session=$cookieToken")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (userId.isNotBlank()) {
                connection.setRequestProperty("X-App-User-Id", userId)
            }
            if (userName.isNotBlank()) {
                connection.setRequestProperty("X-App-User-Name", userName)
            }

            try {
                connection.outputStream.use { output ->
                    output.write((twoHyphens + boundary + lineEnd).toByteArray(Charsets.UTF_8))
                    output.write(
                        ("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"" + lineEnd)
                            .toByteArray(Charsets.UTF_8)
                    )
                    output.write(
                        ("Content-Type: ${resolveUploadMimeType(file)}" + lineEnd + lineEnd)
                            .toByteArray(Charsets.UTF_8)
                    )
                    FileInputStream(file).use { input -> input.copyTo(output) }
                    // The CRLF ends the file bytes, and the trailing "--" after the boundary
                    // closes the multipart body.
                    output.write(
                        (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).toByteArray(Charsets.UTF_8)
                    )
                }

                // The status is read only after the output stream is closed, so the whole
                // multipart body has been sent first.
                val status = connection.responseCode
                val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    .orEmpty()
                Log.e("ChatFilePreview", "uploadFileForDocId status=$status body=${responseText.take(300)}")
                if (status !in 200..299) return null

                val json = runCatching { JSONObject(responseText) }.getOrNull() ?: return null
                // A response with neither "ok" nor "success" counts as success, but a doc id is
                // still required below.
                val ok = when {
                    json.has("ok") -> json.optBoolean("ok")
                    json.has("success") -> json.optBoolean("success")
                    else -> true
                }
                if (!ok) return null

                // "docId" wins over "doc_id"; blank values count as absent, and no id at all makes
                // the upload fail with null.
                val docId = json.optString("docId").trim().takeIf { it.isNotBlank() }
                    ?: json.optString("doc_id").trim().takeIf { it.isNotBlank() }
                    ?: return null
                val fileUrl = json.optString("url").trim().takeIf { it.isNotBlank() }
                    ?: json.optString("fileUrl").trim().takeIf { it.isNotBlank() }
                val ossKey = json.optString("ossKey").trim().takeIf { it.isNotBlank() }

                UploadFileResult(docId, fileUrl, ossKey)
            } finally {
                connection.disconnect()
            }
        } catch (t: Throwable) {
            Log.e("ChatFilePreview", "uploadFileForDocId failed path=${file.absolutePath}", t)
            null
        }
    }

    private fun resolveUploadMimeType(file: File): String {
        // A MIME type passed in the intent overrides the guess from the file name; octet-stream is
        // the last resort.
        val explicitMimeType = intent.getStringExtra("extra_mime_type")?.trim().orEmpty()
        if (explicitMimeType.isNotEmpty()) return explicitMimeType
        val guessed = URLConnection.guessContentTypeFromName(file.name)
        if (!guessed.isNullOrBlank()) return guessed
        return "application/octet-stream"
    }

    private fun downloadPreviewFile(url: String): File? {
        return try {
            val target = cacheTargetFile(url)
            // Any non-empty file already at the cache target counts as complete and is returned
            // without a request, which is why a failed copy deletes what it wrote.
            if (target.exists() && target.length() > 0L) return target
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 60000
                instanceFollowRedirects = true
            }
            try {
                // Non-2xx statuses return null, and the finally block still disconnects.
                if (connection.responseCode !in 200..299) return null
                connection.inputStream.use { input ->
                    try {
                        target.outputStream().use { output -> input.copyTo(output) }
                    } catch (t: Throwable) {
                        // Drop the partial file so it is not served from the cache later.
                        target.delete()
                        throw t
                    }
                }
                target
            } finally {
                connection.disconnect()
            }
        } catch (t: Throwable) {
            Log.e("ChatFilePreview", "downloadPreviewFile failed url=${url.take(120)}", t)
            null
        }
    }

}
