package com.rennetro.app.ui.info

import android.graphics.Bitmap
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.databinding.ActivityModelChatBinding
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.util.UUID

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private lateinit var binding: ActivityModelChatBinding
    private lateinit var messageAdapter: ModelChatAdapter
    private lateinit var currentChatId: String
    private var selfAvatarBitmap: Bitmap? = null
    private val modelFileDebugTag = "ModelChatFileFlow"
    private var lastMessageListBottomInset = 0
    private var pendingStickyScrollToBottom = false
    private var scrollToBottomPosted = false
    private var streamingAutoScroll = false

    private fun uploadModelFile(
        chatId: String,
        fileName: String,
        mimeType: String,
        fileData: ByteArray
    ): UploadedModelFile {
        // A random boundary keeps the delimiter from turning up inside the file bytes, which would
        // cut the part short.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val connection = openApiConnection("/api/chat/upload", "POST")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            connection.outputStream.use { output ->
                appendMultipartField(output, boundary, "chatId", chatId)
                appendMultipartFile(output, boundary, "file", fileName, mimeType, fileData)
                // The closing delimiter ends with "--" and must come after every part. It is
                // written inside use so the stream is closed before the response is read.
                output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            // Asking for the response code sends the finished request and waits for the status.
            val code = connection.responseCode
            // The error stream can be null, and then the body becomes empty, so the thrown message
            // falls back to one carrying the status code.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (code !in 200..299) {
                throw IllegalStateException(body.ifBlank { "文件上传失败($code)" })
            }
            return parseUploadedModelFile(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun parseUploadedModelFile(body: String): UploadedModelFile {
        // A blank body is parsed as an empty object, so "ok" reads false and the generic upload
        // failure is thrown.
        val obj = if (body.isBlank()) JSONObject() else JSONObject(body)
        if (!obj.optBoolean("ok", false)) {
            throw IllegalStateException(obj.optString("message").ifBlank { "文件上传失败" })
        }
        // The server's "docId" is preferred, with "id" as the fallback. An upload with neither
        // counts as failed.
        val docId = obj.optString("docId").trim().ifBlank { obj.optString("id").trim() }
        if (docId.isBlank()) {
            throw IllegalStateException("文件上传缺少 docId")
        }
        return UploadedModelFile(
            obj.optString("name").trim().ifBlank { "upload.bin" },
            obj.optString("ext").trim().lowercase(),
            docId,
            obj.optString("mime").trim(),
            when (val raw = obj.opt("sizeBytes")) {
                is Number -> raw.toLong()
                is String -> raw.toLongOrNull() ?: 0L
                else -> 0L
            }
        )
    }

    private fun prepareModelChatFilesForRequest(files: List<PendingInputFile>): List<PreparedModelChatFile> {
        return files.map { item ->
            if (item.docId.isNotBlank()) {
                Log.d(modelFileDebugTag, "prepareModelChatFile reuseDocId name=${item.fileName} docId=${item.docId}")
                PreparedModelChatFile(
                    item.fileName,
                    item.fileExtension,
                    item.fileSizeBytes,
                    item.docId
                )
            } else {
                val file = item.localPath.takeIf { it.isNotBlank() }?.let { File(it) }
                if (file == null || !file.exists()) {
                    Log.e(modelFileDebugTag, "prepareModelChatFile missingLocal name=${item.fileName} local=${item.localPath}")
                    throw IllegalStateException("文件不存在，无法上传")
                }
                Log.d(modelFileDebugTag, "prepareModelChatFile uploadLocal name=${item.fileName} path=${file.absolutePath} size=${file.length()}")
                // Each file is read whole into memory and uploaded one after another. The first
                // failure throws and aborts the whole list.
                val uploaded = uploadModelFile(
                    chatId = currentChatId,
                    fileName = item.fileName,
                    mimeType = item.mimeType.ifBlank { "application/octet-stream" },
                    fileData = file.readBytes()
                )
                Log.d(modelFileDebugTag, "prepareModelChatFile uploaded name=${uploaded.fileName} docId=${uploaded.docId} size=${uploaded.size}")
                // Server values win, and local ones fill in when the server's are blank or the
                // size is 0.
                PreparedModelChatFile(
                    uploaded.fileName.ifBlank { item.fileName },
                    uploaded.fileExtension.ifBlank { item.fileExtension },
                    if (uploaded.size > 0L) uploaded.size else item.fileSizeBytes,
                    uploaded.docId
                )
            }
        }
    }

    private fun extractCombinedTextFromModelFiles(
        files: List<PreparedModelChatFile>,
        assistantMsgId: String
    ): String {
        // With no files, no request is made and the extracted text is empty.
        if (files.isEmpty()) return ""
        val connection = openApiConnection("/api/chat/extract-batch", "POST")
        connection.doOutput = true
        try {
            val payload = JSONObject().apply {
                val filesArr = JSONArray()
                files.forEach { file ->
                    filesArr.put(JSONObject().apply {
                        put("docId", file.docId)
                        put("name", file.name)
                    })
                }
                put("files", filesArr)
            }
            Log.d(modelFileDebugTag, "extractCombinedText request=$payload")
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val body = readJsonResponse(connection)
            Log.d(modelFileDebugTag, "extractCombinedText response=$body")
            val obj = JSONObject(body)
            if (!obj.optBoolean("ok", false)) {
                throw IllegalStateException(obj.optString("message").ifBlank { "文档解析失败" })
            }
            // Posted to the UI thread, because this method does blocking network I/O and the
            // message list is a view.
            runOnUiThread {
                appendAssistantStep(assistantMsgId, "文档解析完成，正在整合信息思考回答...")
            }
            return obj.optString("combinedText").trim().also {
                Log.d(modelFileDebugTag, "extractCombinedText done length=${it.length}")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For example, ("hi", "") gives "hi" and ("", "doc") gives "doc". Only when both are present
     * is the file text appended after a separator.
     */
    private fun finalModelRequestContent(userInput: String, extractedText: String): String {
        return when {
            userInput.isBlank() -> extractedText
            extractedText.isBlank() -> userInput
            else -> "$userInput\n\n下面是用户本次上传的文件内容，请一并参考：\n\n$extractedText"
        }
    }

    private fun appendMultipartField(
        output: OutputStream,
        boundary: String,
        name: String,
        value: String
    ) {
        output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
        output.write(value.toByteArray(Charsets.UTF_8))
        output.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun appendMultipartFile(
        output: OutputStream,
        boundary: String,
        name: String,
        fileName: String,
        mimeType: String,
        data: ByteArray
    ) {
        output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        output.write(
            "Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n"
                .toByteArray(Charsets.UTF_8)
        )
        output.write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
        output.write(data)
        output.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun renderCurrentConversation(
        forceScrollToBottom: Boolean = false,
        fromStreamUpdate: Boolean = false
    ) {
        val messages = ModelChatLocalStore.loadMessages(this, currentChatId)
        messageAdapter.updateSelfAvatar(selfAvatarBitmap)
        messageAdapter.submitMessages(messages)
        updateWelcomeOverlay(messages)
        // During streaming, auto-scroll follows streamingAutoScroll. Otherwise it scrolls only
        // when forced or when the list is already near the bottom.
        if (forceScrollToBottom || (fromStreamUpdate && streamingAutoScroll) || shouldAutoScrollModelToBottom()) {
            scheduleScrollToBottom()
        }
    }

    private fun applyMessageListBottomInset(keyboardBottomInset: Int) {
        val inputToolboxHeight = binding.bottomArea.height
        // For example, a 800px keyboard plus a 150px toolbox plus 20dp (40px at 2x density)
        // reserves 990px.
        val bottomReserved = keyboardBottomInset + inputToolboxHeight + dpInt(20)
        applyMessageListBottomInsetNow(bottomReserved)
    }

    private fun applyMessageListBottomInsetNow(bottomReserved: Int) {
        // Skips setPadding when the value hasn't changed, avoiding a needless relayout.
        if (lastMessageListBottomInset == bottomReserved) return
        lastMessageListBottomInset = bottomReserved
        binding.rvMessages.setPadding(
            binding.rvMessages.paddingLeft,
            binding.rvMessages.paddingTop,
            binding.rvMessages.paddingRight,
            bottomReserved
        )
    }

    private fun scrollMessagesToBottom(force: Boolean = false) {
        val recyclerView = binding.rvMessages
        val itemCount = messageAdapter.itemCount
        if (itemCount <= 0) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val lastPosition = itemCount - 1
        // Posted so the offset is measured after the pending layout pass.
        recyclerView.post {
            // Align the last item's bottom with the list's padded bottom edge
            val lastView = layoutManager.findViewByPosition(lastPosition)
            val offset = if (lastView != null) {
                // For example, height 2000, bottom padding 990 and a last item 300 tall give an
                // offset of 710.
                recyclerView.height - recyclerView.paddingBottom - lastView.height
            } else {
                0
            }
            layoutManager.scrollToPositionWithOffset(lastPosition, offset)
        }
    }

    private fun requestStickyScrollToBottom() {
        scheduleScrollToBottom()
    }

    private fun scheduleScrollToBottom() {
        // Requests within one frame collapse into a single posted scroll. The flags clear before
        // scrolling so later calls can post again.
        if (scrollToBottomPosted) return
        scrollToBottomPosted = true
        pendingStickyScrollToBottom = true
        binding.rvMessages.post {
            scrollToBottomPosted = false
            pendingStickyScrollToBottom = false
            scrollMessagesToBottom(force = true)
        }
    }

    private fun shouldAutoScrollModelToBottom(): Boolean {
        return isMessageListNearBottom()
    }

}
