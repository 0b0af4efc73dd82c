package com.rennetro.app.ui.info

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ChatFilePreviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatFilePreviewBinding
    private var fileName: String = ""
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private fun downloadModelChatFileByDocId(docId: String): File? {
        val token = AuthSessionStore.currentAccessToken(this)
        // Without a token no request is made.
        if (token.isBlank()) return null
        return try {
            val base = AuthBackendConfig.baseUrl(this)
            // If encoding the token throws, the raw token goes into the cookie unencoded.
            val cookieToken = runCatching { URLEncoder.encode(token, Charsets.UTF_8.name()) }.getOrDefault(token)
            val api = URL(base + "/api/database/download-item?kind=chat-file&id=" + URLEncoder.encode(docId, Charsets.UTF_8.name()))
            val conn = (api.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 30_000
                readTimeout = 60_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=$cookieToken")
            }
            try {
                val statusCode = conn.responseCode
                // The body is read on both success and error paths; a missing error stream reads
                // as empty text.
                val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
                val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Non-2xx responses give null only after the body has been read.
                if (statusCode !in 200..299) return null
                val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
                // Either flag counts as success; a body that is not JSON already returned null.
                val ok = json.optBoolean("success") || json.optBoolean("ok")
                if (!ok) return null
                // "url" wins, and "fileUrl" is used only when "url" is blank after trimming.
                val signed = json.optString("url").trim().ifBlank { json.optString("fileUrl").trim() }
                if (signed.isBlank()) return null
                downloadPreviewFile(signed)
            } finally {
                conn.disconnect()
            }
        } catch (e: Throwable) {
            Log.e("ChatFilePreview", "downloadModelChatFileByDocId failed docId=$docId", e)
            null
        }
    }

    private fun isModelChatFilePreview(): Boolean {
        return intent.getBooleanExtra("extra_model_chat_file", false)
    }

    private fun favoriteFile(tag: String) {
        val token = AuthSessionStore.currentAccessToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "\u672a\u767b\u5f55\u6216\u4f1a\u8bdd\u5931\u6548", Toast.LENGTH_SHORT).show()
            return
        }
        binding.progressBar.isVisible = true
        // The progress bar shown above is hidden on the UI thread whether the request succeeds or
        // fails. The single-thread executor runs favorite requests one at a time.
        executor.execute {
            val requestJson = buildFileFavoriteRequest(tag)
            val result = runCatching {
                val backendUrl = AuthBackendConfig.baseUrl(this)
                val url = URL("$backendUrl/api/favorites")
                val cookieToken = runCatching { URLEncoder.encode(token, Charsets.UTF_8.name()) }.getOrDefault(token)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20_000
                    readTimeout = 20_000
                    doOutput = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty(
                        "Cookie",
                        "lc_session=$cookieToken"
                    )
                }
                try {
                    conn.outputStream.use { it.write(requestJson.toByteArray(Charsets.UTF_8)) }
                    val statusCode = conn.responseCode
                    val raw = (if (statusCode in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()
                        ?.use { it.readText() }
                        .orEmpty()
                    if (statusCode !in 200..299) {
                        throw IllegalStateException(parseFavoriteError(raw) ?: "收藏失败")
                    }
                    // A body that is not JSON leaves obj null, so ok is false and the request
                    // fails.
                    val obj = runCatching { JSONObject(raw) }.getOrNull()
                    // The backend may report success in any of these response shapes.
                    val ok = (obj?.optBoolean("success") == true) ||
                        obj?.optString("status").equals("ok", ignoreCase = true) ||
                        (obj?.optJSONObject("item") != null) ||
                        (obj?.optJSONObject("data")?.optJSONObject("item") != null) ||
                        (obj?.optJSONObject("data") != null)
                    if (!ok) {
                        throw IllegalStateException(parseFavoriteError(raw) ?: "收藏失败")
                    }
                    // The favorite is cached locally only after the server has confirmed it.
                    getFavoriteRepository().cacheCreatedFavorite(requestJson, raw)
                } finally {
                    conn.disconnect()
                }
            }
            runOnUiThread {
                binding.progressBar.isVisible = false
                // A failure shows the exception message, or the fixed fallback text when it has
                // none.
                val msg = if (result.isSuccess) "收藏成功" else result.exceptionOrNull()?.message ?: "收藏失败"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun buildFileFavoriteRequest(tag: String): String {
        val message = currentFileMessage()
        // A missing message counts as outgoing.
        val senderName = if (message != null && !message.isOutgoing) "\u5BF9\u65B9" else "\u6211"
        val messageId = intent.getStringExtra("extra_msg_id").orEmpty().trim()
        val conversationId = intent.getStringExtra("extra_conversation_id").orEmpty().trim()
        val fileSize = intent.getStringExtra("extra_file_size").orEmpty().trim()
        val fileExtension = intent.getStringExtra("extra_file_extension").orEmpty().trim()
        // A missing or non-positive server time falls back to now, and sortAt is built from the
        // same value as ISO-8601 UTC.
        val serverTimeMs = message?.serverTimeMs?.takeIf { it > 0L } ?: System.currentTimeMillis()

        val payload = JSONObject().apply {
            put("senderName", senderName)
            put("serverTimeMs", serverTimeMs)
            // Optional fields are sent only when non-empty after trimming.
            if (messageId.isNotEmpty()) put("messageId", messageId)
            put("fileName", fileName)
            if (fileSize.isNotEmpty()) put("fileSize", fileSize)
            if (fileExtension.isNotEmpty()) put("fileExtension", fileExtension)
            intent.getStringExtra("extra_doc_id").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("docId", it) }
            intent.getStringExtra("extra_file_url").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("fileUrl", it) }
            intent.getStringExtra("extra_oss_key").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("ossKey", it) }
            intent.getStringExtra("extra_local_path").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("localPath", it) }
            intent.getStringExtra("extra_file_local_path").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("fileLocalPath", it) }
        }
        // Size wins, then the uppercased extension, then a fixed label. With size blank and
        // extension "pdf", the summary is "PDF".
        val summary = fileSize.ifBlank { fileExtension.uppercase(Locale.ROOT).ifBlank { "\u6587\u4EF6" } }
        // Blank parts are dropped. For "a.pdf", "PDF", the sender label and an empty tag, the
        // result is those three joined by single spaces.
        val searchText = listOf(fileName, summary, senderName, tag)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        return JSONObject().apply {
            put("kind", "file")
            put("source", "chat_message")
            put("title", fileName)
            put("summary", summary)
            put("searchText", searchText)
            put("payload", payload)
            put("tags", JSONArray().put(tag))
            put("sortAt", Instant.ofEpochMilli(serverTimeMs).toString())
            if (messageId.isNotEmpty()) put("messageId", messageId)
            if (conversationId.isNotEmpty()) put("conversationId", conversationId)
            message?.peerUserId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("peerUserId", it) }
        }.toString()
    }
}
