package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.auth.AuthSessionStore
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ModelChatActivity::class.java)
        }
    }

    // ── 选择聊天 ──
    private lateinit var selectChatLauncher: ActivityResultLauncher<Intent>

    private var pendingForwardConversationPayload: String? = null

    lateinit var currentChatId: String

    // ── 导出 Word ──

    fun exportWordForReply(message: ModelChatMessage) {
        val docText = extractDocContent(message.text)
        if (docText.isNullOrBlank()) {
            Toast.makeText(this, "未找到文档内容", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "正在生成 Word...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                val conn = openApiConnection("/api/contract/export-free", "POST")
                conn.doOutput = true
                conn.outputStream.use { os ->
                    os.write(
                        JSONObject()
                            .put("docText", docText)
                            .put("fileName", "合同草稿.docx")
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                val code = conn.responseCode
                // On a non-2xx status the error stream may be null, so it falls back to an empty
                // array. That body is only drained, never shown.
                val bytes = (if (code in 200..299) conn.inputStream else conn.errorStream).use { it?.readBytes() ?: ByteArray(0) }
                // A non-2xx status and an empty 2xx body both count as failure. The exception
                // message becomes the toast text.
                if (code !in 200..299 || bytes.isEmpty()) throw IllegalStateException("Word 生成失败")
                PendingExportFile(bytes, "合同草稿.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            }
            // Callbacks hop to the UI thread because toasts and the export sheet cannot run on the
            // worker thread.
            runOnUiThread {
                result.onSuccess { presentExportOptions(it) }
                result.onFailure { Toast.makeText(this, it.message ?: "Word 生成失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // ── 导出 PDF ──

    fun exportPdfForReply(message: ModelChatMessage) {
        val docText = extractDocContent(message.text)
        if (docText.isNullOrBlank()) {
            Toast.makeText(this, "未找到文档内容", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "正在生成 PDF...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                val exportConn = openApiConnection("/api/contract/export-free-to-oss", "POST")
                exportConn.doOutput = true
                exportConn.outputStream.use { os ->
                    os.write(
                        JSONObject()
                            .put("docText", docText)
                            .put("fileName", "合同草稿.docx")
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                // PDF export is three steps in order: upload the docx to get a URL, convert that
                // URL to PDF, then download the PDF. A blank URL at any step stops the chain with
                // its own message.
                val exportData = JSONObject(readJsonResponse(exportConn)).optJSONObject("data")
                val docUrl = exportData?.optString("url").orEmpty()
                if (docUrl.isBlank()) throw IllegalStateException("PDF 生成失败")
                val convertConn = openApiConnection("/api/oo/convert", "POST")
                convertConn.doOutput = true
                convertConn.outputStream.use { os ->
                    os.write(
                        JSONObject()
                            .put("url", docUrl)
                            .put("filetype", "docx")
                            .put("outputtype", "pdf")
                            .put("title", "合同草稿")
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                val pdfUrl = JSONObject(readJsonResponse(convertConn)).optString("fileUrl").trim()
                if (pdfUrl.isBlank()) throw IllegalStateException("PDF 转换失败")
                // The returned file URL is opened directly rather than through openApiConnection,
                // with 30 s connect and read timeouts.
                val downloadConn = URL(pdfUrl).openConnection() as HttpURLConnection
                downloadConn.connectTimeout = 30000
                downloadConn.readTimeout = 30000
                // HttpURLConnection throws from inputStream on an error status. runCatching
                // catches it and the failure toast shows it.
                val bytes = downloadConn.inputStream.use { it.readBytes() }
                if (bytes.isEmpty()) throw IllegalStateException("文件下载失败")
                PendingExportFile(bytes, "合同草稿.pdf", "application/pdf")
            }
            runOnUiThread {
                result.onSuccess { presentExportOptions(it) }
                result.onFailure { Toast.makeText(this, it.message ?: "PDF 生成失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // ── 转发当前对话 ──

    private fun promptForwardCurrentConversation() {
        val payload = buildConversationForwardPayload()
        if (payload.isNullOrBlank()) {
            Toast.makeText(this, "还没有聊天内容，无法转发", Toast.LENGTH_SHORT).show()
            return
        }
        // The payload is kept until the chat picker returns, since the launcher result arrives
        // later.
        pendingForwardConversationPayload = payload
        selectChatLauncher.launch(SelectChatActivity.createIntent(this))
    }

    private fun buildConversationForwardPayload(): String? {
        val rows = currentConversationForwardMessages()
        if (rows.isEmpty()) return null
        val records = JSONArray()
        rows.forEach { item ->
            val summary = conversationForwardSummary(item)
            // Rows whose summary is blank are left out of the records.
            if (summary.isBlank()) return@forEach
            // The sender is "me" only for role "user"; every other role is labelled as the model.
            // The summary is cut to its first 50 characters.
            val row = JSONObject()
                .put("msgId", item.id)
                .put("senderName", if (item.role == "user") "我" else "Mool")
                .put("senderId", if (item.role == "user") "me" else "loop")
                .put("msgType", item.msgType.ifBlank { "text" })
                .put("summary", summary.take(50))
                .put("timestamp", item.createdAt)
                .put("conversationId", currentChatId)
                .put("fileName", item.fileName)
                .put("fileSizeBytes", item.fileSizeBytes)
                .put("fileSize", FileIconHelper.formatSize(item.fileSizeBytes))
            when (item.msgType) {
                "file" -> {
                    row.put("rawText", buildForwardFilePayloadText(item))
                    row.put("fileUrl", item.fileUrl)
                    row.put("docId", item.docId)
                    row.put("ossKey", item.ossKey)
                    row.put("localPath", item.localPath)
                    row.put("fileLocalPath", item.fileLocalPath)
                    row.put("mimeType", item.mimeType)
                    row.put("fileExtension", item.fileExtension)
                }
                "text" -> {
                    row.put("rawText", item.text)
                    // Only model replies carry pre-rendered HTML alongside the raw text.
                    if (item.role != "user") {
                        row.put("renderSource", "model_chat")
                        row.put("renderedHtml", ModelChatAdapter.buildReplyHtml(item.text))
                    }
                }
                else -> row.put("rawText", item.text)
            }
            records.put(row)
        }
        // Returns null when every row was skipped, so the caller sees the same result as for an
        // empty conversation.
        if (records.length() == 0) return null
        // The envelope carries version 1 and kind "mergedForward" around the record list.
        return JSONObject()
            .put("v", 1)
            .put("kind", "mergedForward")
            .put("title", "我和Mool的聊天记录")
            .put("records", records)
            .toString()
    }

    private fun currentConversationForwardMessages(): List<ModelChatMessage> {
        // Only messages with visible content are kept. They are sorted by createdAt ascending, so
        // records read in chronological order.
        return ModelChatLocalStore.loadMessages(this, currentChatId)
            .filter { item ->
                when (item.msgType) {
                    "text" -> replyPlainText(item).trim().isNotEmpty()
                    "file" -> item.fileName.trim().isNotEmpty() || item.text.trim().isNotEmpty()
                    else -> item.text.trim().isNotEmpty()
                }
            }
            .sortedBy { it.createdAt }
    }

    private fun conversationForwardSummary(item: ModelChatMessage): String {
        return if (item.msgType == "file") {
            "[文件] ${item.fileName.ifBlank { item.text }.trim()}".trim()
        } else {
            // Line breaks and whitespace runs collapse to single spaces. For example, "a\r\n  b"
            // becomes "a b".
            replyPlainText(item).replace("\r", " ").replace("\n", " ").replace(Regex("\\s+"), " ").trim()
        }
    }

    private fun forwardModelConversation(payloadText: String, peerIds: List<String>) {
        val token = AuthSessionStore.currentAccessToken(this)
        val userId = AuthSessionStore.currentUserId(this)
        // Login is checked before the worker starts, so no thread is spawned without a token and
        // user id.
        if (token.isBlank() || userId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        thread { forwardConversationOnWorker(peerIds, this, token, userId, payloadText) }
    }
}
