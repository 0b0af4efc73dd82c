package com.rennetro.app.ui.info

import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class ChatFilePreviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChatFilePreviewBinding
    private var editorWebView: WebView? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private fun parseFavoriteError(responseText: String): String? {
        val json = runCatching { JSONObject(responseText) }.getOrNull()
            ?: return responseText.takeIf { it.isNotBlank() }
        return json.optString("message").trim().takeIf { it.isNotBlank() }
            ?: json.optString("error").trim().takeIf { it.isNotBlank() }
            ?: json.optJSONObject("data")
                ?.optString("message")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
    }

    private fun currentFileMessage(): FriendChatMessage? {
        val userId = AuthSessionStore.currentUserId(this).trim()
        if (userId.isBlank()) return null
        val conversationId = intent.getStringExtra("extra_conversation_id")?.trim().orEmpty()
        val msgId = intent.getStringExtra("extra_msg_id")?.trim().orEmpty()
        if (conversationId.isBlank() || msgId.isBlank()) return null
        return getFriendChatRepository()
            .loadMessagesCached(this, userId, conversationId)
            .firstOrNull { it.msgId == msgId }
    }

    private fun createFileUri(file: File): Uri? {
        return runCatching {
            FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file,
            )
        }.onFailure {
            Log.e("ChatFilePreview", "createFileUri failed", it)
        }.getOrNull()
    }

    private fun findCachedFile(): File? {
        val dir = File(cacheDir, "chat_file_preview")
        if (!dir.exists()) return null
        val msgId = intent.getStringExtra("extra_msg_id")?.trim().orEmpty()
        if (msgId.isEmpty()) return null
        val prefix = "${msgId.replace("/", "_")}_file."
        return dir.listFiles()?.firstOrNull { it.name.startsWith(prefix) && it.length() > 0L }
    }

    private fun persistDocId(docId: String) {
        val cacheKey = docCacheKey() ?: return
        getSharedPreferences("chat_file_doc_ids", MODE_PRIVATE)
            .edit()
            .putString(cacheKey, docId)
            .apply()
        Log.d("ChatFilePreview", "persistDocId key=$cacheKey docId=$docId")
    }

    private fun persistUploadResultToLocalMessage(result: UploadFileResult) {
        val userId = AuthSessionStore.currentUserId(this).trim()
        val conversationId = intent.getStringExtra("extra_conversation_id")?.trim().orEmpty()
        val msgId = intent.getStringExtra("extra_msg_id")?.trim().orEmpty()
        if (userId.isBlank() || conversationId.isBlank() || msgId.isBlank()) return
        runCatching {
            getFriendChatRepository().persistLocalFileUploadResult(
                context = this,
                userId = userId,
                conversationId = conversationId,
                msgId = msgId,
                docId = result.docId,
                fileUrl = result.fileUrl,
                ossKey = result.ossKey,
            )
        }.onFailure {
            Log.e("ChatFilePreview", "persistUploadResultToLocalMessage failed msgId=$msgId", it)
        }.getOrDefault(false).also { updated ->
            Log.d(
                "ChatFilePreview",
                "persistUploadResultToLocalMessage msgId=$msgId updated=$updated docId=${result.docId} fileUrl=${result.fileUrl?.take(120)}",
            )
        }
    }

    private fun cachedDocId(): String? {
        val cacheKey = docCacheKey() ?: return null
        return getSharedPreferences("chat_file_doc_ids", MODE_PRIVATE)
            .getString(cacheKey, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.also { Log.d("ChatFilePreview", "cachedDocId hit key=$cacheKey docId=$it") }
    }

    private fun docCacheKey(): String? {
        intent.getStringExtra("extra_msg_id")?.trim()?.takeIf { it.isNotEmpty() }?.let { return "msg:$it" }
        intent.getStringExtra("extra_file_url")?.trim()?.takeIf { it.isNotEmpty() }?.let { return "url:$it" }
        intent.getStringExtra("extra_local_path")?.trim()?.takeIf { it.isNotEmpty() }?.let { return "local:$it" }
        intent.getStringExtra("extra_file_local_path")?.trim()?.takeIf { it.isNotEmpty() }?.let { return "fileLocal:$it" }
        return null
    }

    private fun cacheTargetFile(url: String): File {
        val dir = File(cacheDir, "chat_file_preview")
        dir.mkdirs()
        val rawId = intent.getStringExtra("extra_msg_id")?.trim().orEmpty()
        val idPart = rawId.takeIf { it.isNotEmpty() }?.replace("/", "_") ?: System.currentTimeMillis().toString()
        val ext = intent.getStringExtra("extra_file_extension")?.trim().orEmpty().ifBlank {
            url.substringAfterLast('.', "").substringBefore('?').takeIf { it.length in 1..8 } ?: "bin"
        }
        return File(dir, "${idPart}_file.$ext")
    }

    // Dispatches messages posted by the editor page through the JS bridge.
    private fun handleBridgeMessage(name: String, payloadJson: String?) {
        Log.d("ChatFilePreview", "handleBridgeMessage name=$name payload=${payloadJson?.take(300)}")
        when (name) {
            "contractReviewLog" -> {
                val payload = parseJsonValue(payloadJson)
                Log.d("ChatFilePreview", "[WebLog] ${payload?.toString() ?: "null"}")
            }

            "contractReviewEvent" -> {
                val event = parseJsonObject(payloadJson)
                val eventName = event?.optString("name").orEmpty()
                Log.d("ChatFilePreview", "[WebEvent] name=$eventName payload=$event")
                if (eventName == "documentReady") {
                    runOnUiThread {
                        binding.progressBar.visibility = View.GONE
                    }
                } else if (eventName == "documentError") {
                    val message = event?.optJSONObject("payload")?.optString("message").orEmpty()
                    runOnUiThread {
                        binding.progressBar.visibility = View.GONE
                        Toast.makeText(this, message.ifBlank { "文档打开失败" }, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            "contractReviewRequest" -> {
                val request = parseJsonObject(payloadJson) ?: return
                performBridgeRequest(request)
            }
        }
    }

    private fun performBridgeRequest(payload: JSONObject) {
        val requestId = payload.optString("requestId").trim()
        val url = payload.optString("url").trim()
        if (requestId.isEmpty() || url.isEmpty()) return
        Log.d(
            "ChatFilePreview",
            "performBridgeRequest requestId=$requestId method=${payload.optString("method")} url=$url headers=${payload.optJSONObject("headers")?.keys()?.asSequence()?.toList()}",
        )
        executor.execute {
            val response = runCatching {
                val method = payload.optString("method").trim().ifBlank { "GET" }.uppercase(Locale.ROOT)
                executeBridgeHttpRequest(
                    rawUrl = url,
                    method = method,
                    headers = payload.optJSONObject("headers"),
                    body = takeBodyString(payload),
                    requestId = requestId,
                )
            }.getOrElse { error ->
                Log.e("ChatFilePreview", "performBridgeRequest failed url=$url", error)
                0 to JSONObject().put("ok", false).put("error", error.message ?: error.toString())
            }
            sendBridgeResponse(requestId, response.first, response.second)
        }
    }

    private fun executeBridgeHttpRequest(
        rawUrl: String,
        method: String,
        headers: JSONObject?,
        body: String?,
        requestId: String,
    ): Pair<Int, Any?> {
        val connection = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            headers?.keys()?.forEach { key ->
                val value = headers.optString(key)
                if (value.isNotEmpty()) {
                    setRequestProperty(key, value)
                }
            }
        }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
        }
        return try {
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            Log.e(
                "ChatFilePreview",
                "performBridgeRequest response requestId=$requestId method=$method status=$statusCode body=${responseText.take(500)}",
            )
            statusCode to parseJsonValue(responseText)
        } finally {
            connection.disconnect()
        }
    }

    private fun sendBridgeResponse(requestId: String, statusCode: Int, body: Any?) {
        val webView = editorWebView ?: return
        val serializedBody = serializeJsValue(body)
        Log.e(
            "ChatFilePreview",
            "sendBridgeResponse requestId=$requestId status=$statusCode body=${serializedBody.take(500)}",
        )
        val script =
            "window.__contractReviewNativeResolve(${JSONObject.quote(requestId)}, $statusCode, $serializedBody);"
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            webView.evaluateJavascript(script) { }
        }
    }

    private fun parseJsonObject(raw: String?): JSONObject? {
        return parseJsonValue(raw) as? JSONObject
    }
}
