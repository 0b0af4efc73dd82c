package com.rennetro.app.ui.info

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.rennetro.app.databinding.ActivityModelChatBinding
import java.io.File
import java.util.UUID

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    companion object {
        private const val DOC_CONTENT_OPEN_TAG = "<doc_content>"
        private const val DOC_CONTENT_CLOSE_TAG = "</doc_content>"

        fun createIntent(context: Context): Intent = Intent(context, ModelChatActivity::class.java)
    }

    private lateinit var binding: ActivityModelChatBinding
    private lateinit var messageAdapter: ModelChatAdapter

    private var currentChatId: String = ""
    private val pendingInputFiles = mutableListOf<PendingInputFile>()
    private var pendingExportFile: PendingExportFile? = null
    private lateinit var exportDocumentLauncher: ActivityResultLauncher<String>
    private var streamingAutoScroll = false
    private fun appendAssistantStep(msgId: String, step: String) {
        // Reloads from the store on every event, so the stored list stays the single source of the
        // message state.
        val messages = ModelChatLocalStore.loadMessages(this, currentChatId).toMutableList()
        val index = messages.indexOfFirst { it.id == msgId }
        if (index < 0) return
        val current = messages[index]
        // Skips a step equal to the last one, so repeated progress events do not stack duplicates.
        if (current.steps.lastOrNull() == step) return
        val updated = current.copy(steps = current.steps + step)
        messages[index] = updated
        // History is not re-rendered for each streamed step; only the message row is updated in
        // place.
        persistModelConversation(messages, refreshHistory = false)
        messageAdapter.updateMessageInPlace(binding.rvMessages, updated)
        if (streamingAutoScroll) scheduleScrollToBottom()
    }

    private fun updateModelAssistantMessage(msgId: String, text: String, isFinished: Boolean) {
        val messages = ModelChatLocalStore.loadMessages(this, currentChatId).toMutableList()
        val index = messages.indexOfFirst { it.id == msgId }
        if (index < 0) return
        val updated = messages[index].copy(
            text = text,
            status = if (isFinished) "" else "streaming"
        )
        messages[index] = updated
        // The history list is refreshed only once, when the reply finishes.
        persistModelConversation(messages, refreshHistory = isFinished)
        messageAdapter.updateMessageInPlace(binding.rvMessages, updated)
        if (streamingAutoScroll) scheduleScrollToBottom()
        // Auto-scroll stops after the final chunk, so later updates do not move the list.
        if (isFinished) {
            streamingAutoScroll = false
            setModelResponseStreaming(false)
        }
    }

    /**
     * Only non-blank text messages are sent, trimmed; any role other than "user" is sent as
     * "assistant".
     */
    private fun currentModelHistoryMessages(): List<Map<String, String>> {
        return ModelChatLocalStore.loadMessages(this, currentChatId)
            .filter { it.msgType == "text" }
            .mapNotNull { item ->
                val text = item.text.trim()
                if (text.isEmpty()) null else mapOf(
                    "role" to if (item.role == "user") "user" else "assistant",
                    "content" to text
                )
            }
    }

    private fun modelHistoryMessages(appendingUserText: String): List<Map<String, String>> {
        // The new user text is appended last, untrimmed and unfiltered.
        return currentModelHistoryMessages() + mapOf("role" to "user", "content" to appendingUserText)
    }

    private fun persistModelConversation(
        messages: List<ModelChatMessage>,
        refreshHistory: Boolean = true
    ) {
        // Keep the stored title; otherwise fall back to the first user text, then the first user file name.
        val preview = ModelChatLocalStore.loadSessionPreviews(this)
            .firstOrNull { it.chatId == currentChatId }
            ?.title
            .orEmpty()
            .ifBlank {
                messages.firstOrNull { it.role == "user" && it.msgType == "text" }
                    ?.text
                    ?.trim()
                    ?.take(24)
                    .orEmpty()
            }
            .ifBlank {
                messages.firstOrNull { it.role == "user" && it.msgType == "file" }
                    ?.fileName
                    ?.trim()
                    ?.take(24)
                    .orEmpty()
            }

        ModelChatLocalStore.saveConversation(
            context = this,
            chatId = currentChatId,
            title = preview,
            lastMessageAt = System.currentTimeMillis(),
            messages = messages
        )
        if (refreshHistory) {
            renderHistory()
        }
    }

    private fun clearPendingInputFiles() {
        // The early return avoids a needless re-render when nothing is pending.
        if (pendingInputFiles.isEmpty()) return
        // Local copies are deleted before the list is cleared, while their paths are still known.
        pendingInputFiles.forEach(::deletePendingLocalFile)
        pendingInputFiles.clear()
        renderPendingInputFiles()
    }

    private fun appendOutgoingUserMessages(text: String, pendingFiles: List<PendingInputFile>) {
        val baseTimestamp = System.currentTimeMillis()
        val messages = ModelChatLocalStore.loadMessages(this, currentChatId).toMutableList()

        // Files get consecutive timestamps ahead of the text, so they sort first: with two files
        // at base B, they get B and B+1 and the text gets B+2.
        pendingFiles.forEachIndexed { index, file ->
            messages.add(
                ModelChatMessage(
                    id = UUID.randomUUID().toString() + "-file-$index",
                    role = "user",
                    msgType = "file",
                    text = file.fileName,
                    timestamp = baseTimestamp + index,
                    fileName = file.fileName,
                    fileSizeBytes = file.fileSizeBytes,
                    docId = file.docId,
                    localPath = file.localPath,
                    localUri = file.localPath,
                    mimeType = file.mimeType,
                    fileExtension = file.fileExtension
                )
            )
        }

        if (text.isNotBlank()) {
            messages.add(
                ModelChatMessage(
                    id = UUID.randomUUID().toString(),
                    role = "user",
                    msgType = "text",
                    text = text,
                    timestamp = baseTimestamp + pendingFiles.size
                )
            )
        }

        persistModelConversation(messages)
        renderCurrentConversation(true)
    }

    fun copyModelReplyTable(message: ModelChatMessage, tableIndex: Int) {
        // getOrNull turns an out-of-range table index into the "not found" toast instead of an
        // exception.
        val content = ModelChatAdapter.extractTableCopies(message.text).getOrNull(tableIndex).orEmpty().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "未找到表格内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Without a clipboard service the copy is dropped silently.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("model-reply-table", content))
        Toast.makeText(this, "已复制表格", Toast.LENGTH_SHORT).show()
    }

    private fun shareExportedFile(bytes: ByteArray, fileName: String, mimeType: String) {
        val file = runCatching {
            // Writes into cacheDir under the given name, replacing any earlier file with that
            // name.
            File(cacheDir, fileName).apply { writeBytes(bytes) }
        }.getOrElse {
            Toast.makeText(this, "文件保存失败", Toast.LENGTH_SHORT).show()
            return
        }

        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    private fun presentExportOptions(file: PendingExportFile) {
        AlertDialog.Builder(this)
            .setTitle("导出文件")
            .setItems(arrayOf("保存到文件", "用其他应用打开")) { _, which ->
                when (which) {
                    // The indices follow the order of the item array above.
                    0 -> saveExportedFile(file)
                    1 -> openExportedFileWithOtherApp(file)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveExportedFile(file: PendingExportFile) {
        // Kept in a field because the launch returns before the user picks a destination.
        pendingExportFile = file
        exportDocumentLauncher.launch(file.fileName)
    }

    private fun openExportedFileWithOtherApp(file: PendingExportFile) {
        val exportFile = runCatching { File(cacheDir, file.fileName).apply { writeBytes(file.bytes) } }.getOrElse {
            Toast.makeText(this, "文件保存失败", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", exportFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, file.mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // startActivity throws when no app can handle the file; that case shows a toast.
        runCatching { startActivity(Intent.createChooser(intent, "打开方式")) }
            .onFailure { Toast.makeText(this, "没有可打开该文件的应用", Toast.LENGTH_SHORT).show() }
    }

    fun openReplyLink(url: String) {
        // This custom scheme opens a law detail screen in the app. "name" is required; "article"
        // may be empty.
        if (url.startsWith("came-law://")) {
            val uri = url.toUri()
            val name = uri.getQueryParameter("name").orEmpty().trim()
            val article = uri.getQueryParameter("article").orEmpty().trim()
            if (name.isBlank()) {
                Toast.makeText(this, "缺少法规名称", Toast.LENGTH_SHORT).show()
                return
            }
            startActivity(ModelLawDetailActivity.createIntent(this, name, article))
            return
        }

        // Every other URL goes to the system, and a failure to resolve it shows a toast.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        }.onFailure {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    private fun replyPlainText(message: ModelChatMessage): String {
        return ModelChatAdapter.makeCopyableModelText(message.text)
    }

    /**
     * Tags match case-insensitively. Both searches start at the beginning of the text, so a close
     * tag before the first open tag gives null. Blank content also gives null; "a<DOC_CONTENT> x
     * </doc_content>" gives "x".
     */
    private fun extractDocContent(text: String): String? {
        val openTag = text.indexOf(DOC_CONTENT_OPEN_TAG, ignoreCase = true)
        val closeTag = text.indexOf(DOC_CONTENT_CLOSE_TAG, ignoreCase = true)
        if (openTag < 0 || closeTag <= openTag) return null
        return text.substring(openTag + DOC_CONTENT_OPEN_TAG.length, closeTag).trim().takeIf { it.isNotEmpty() }
    }
}
