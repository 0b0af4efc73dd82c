package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityModelChatBinding
import com.rennetro.app.databinding.ItemFriendChatPlusActionBinding
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// This excerpt holds one section of the chat screen class. It covers stopping a streamed model reply,
// wiring the plus-menu actions, queueing picked and captured files, and uploading or naming them.
// Members used here but declared in other sections:
//   private fun updateModelAssistantMessage(msgId: String, text: String, isFinished: Boolean)
//   private fun replyPlainText(message: ModelChatMessage): String
//   fun updatePlusPanelVisibility(animated: Boolean)
//   fun updateComposerFocusState(focused: Boolean)
//   private fun refreshCollapsedComposerText()
//   private fun updateActionButton()
//   private fun setModelResponseStreaming(streaming: Boolean)
//   private fun extensionFromMime(mimeType: String): String
//   private fun copyUriToCache(uri: Uri, fileName: String): File
//   private fun uploadModelFile(chatId: String, fileName: String, mimeType: String, fileData: ByteArray): UploadedModelFile
//   fun showKeyboard(view: View)
//   private fun showCapabilityToast(name: String)
//   private fun bindRawSvg(view: ImageView, rawRes: Int)
//   class PendingInputFile
//   private class PreparedModelChatFile
//   private class UploadedModelFile
class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private lateinit var binding: ActivityModelChatBinding
    private var showPlusPanel = false
    private lateinit var currentChatId: String
    private var sessionToken: String? = null
    @Volatile private var currentModelConnection: java.net.HttpURLConnection? = null
    @Volatile private var currentModelStreamThread: Thread? = null
    @Volatile private var modelStreamCancelled = false
    @Volatile private var lastCancelledAssistantMsgId: String? = null

    private fun stopCurrentModelStream() {
        // Set before disconnecting so the flag is already visible to the stream thread when its
        // blocked read fails, letting it tell a user stop from a network error.
        modelStreamCancelled = true
        currentModelConnection?.disconnect()
        currentModelConnection = null
        currentModelStreamThread?.interrupt()
        currentModelStreamThread = null

        val list = ModelChatLocalStore.loadMessages(this, currentChatId)
        // Only the newest assistant message still marked "streaming" (compared case-insensitively)
        // is finalized; earlier ones are left as they are.
        val streaming = list.lastOrNull { it.role == "assistant" && it.receiptType.equals("streaming", true) }
        if (streaming != null) {
            lastCancelledAssistantMsgId = streaming.id
            // Keeps whatever text had arrived, and uses "已停止" when nothing had, so the finished
            // bubble is never blank.
            val playable = replyPlainText(streaming).trim().ifEmpty { "已停止" }
            updateModelAssistantMessage(streaming.id, playable, true)
        } else {
            // No streaming message is stored, but the streaming state must still be cleared.
            setModelResponseStreaming(false)
        }
    }

    private val pendingInputFiles = mutableListOf<PendingInputFile>()

    private lateinit var voiceRecordLauncher: ActivityResultLauncher<Intent>
    private lateinit var mediaPickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var chatCaptureLauncher: ActivityResultLauncher<Intent>

    private fun configurePlusAction(itemBinding: ItemFriendChatPlusActionBinding, rawRes: Int, title: String) {
        itemBinding.tvTitle.text = title
        bindRawSvg(itemBinding.ivIcon, rawRes)
        itemBinding.root.setOnClickListener {
            showPlusPanel = false
            updatePlusPanelVisibility(false)
            // Dispatch is keyed on the displayed title, so titles must match these exact strings;
            // any other title only shows a toast.
            when (title) {
                "图片" -> launchImagePicker()
                "拍摄" -> launchCameraCapture()
                "文件" -> launchFilePicker()
                "语音" -> launchVoiceRecorder()
                else -> showCapabilityToast(title)
            }
        }
    }

    private fun launchImagePicker() {
        mediaPickerLauncher.launch(ChatMediaPickerActivity.createIntent(this))
        // Zero resources disable the transition animation.
        overridePendingTransition(0, 0)
    }

    private fun launchVoiceRecorder() {
        val intent = Intent(this, VoiceRecordActivity::class.java)
            .putExtra("extra_session_token", sessionToken)
            .putExtra("extra_usage_mode", "model_chat")
        voiceRecordLauncher.launch(intent)
        overridePendingTransition(0, 0)
    }

    private fun launchCameraCapture() {
        val intent = ChatCaptureActivity.createIntent(this)
            .putExtra("extra_usage_mode", "model_chat")
        chatCaptureLauncher.launch(intent)
        overridePendingTransition(0, 0)
    }

    private fun launchFilePicker() {
        filePickerLauncher.launch(ChatFilePickerActivity.createIntent(this, "", ""))
        overridePendingTransition(0, 0)
    }

    private fun handleVoiceConvertedText(text: String) {
        val value = text.trim()
        // A blank transcription leaves the composer untouched.
        if (value.isEmpty()) return
        binding.etComposer.setText(value)
        // Puts the cursor at the end of the inserted text.
        binding.etComposer.setSelection(value.length)
        showPlusPanel = false
        updatePlusPanelVisibility(false)
        updateComposerFocusState(true)
        binding.etComposer.visibility = View.VISIBLE
        binding.etComposer.requestFocus()
        showKeyboard(binding.etComposer)
        updateActionButton()
        refreshCollapsedComposerText()
    }

    private fun handleCapturedPhoto(filePath: String) {
        // Captured so the result can be checked against the chat that is open once the upload
        // ends.
        val chatId = currentChatId
        val file = File(filePath)
        if (!file.exists()) {
            Toast.makeText(this, "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val result = runCatching {
                val uri = android.net.Uri.fromFile(file)
                // Uses the resolver's type, or "image/jpeg" when it reports none.
                val mimeType = contentResolver.getType(android.net.Uri.fromFile(file)).orEmpty().ifBlank { "image/jpeg" }
                uploadImageAsPendingFile(chatId, uri, mimeType)
            }
            runOnUiThread {
                // Drop the result if the user switched to another chat meanwhile
                if (chatId != currentChatId) return@runOnUiThread
                result.onSuccess {
                    pendingInputFiles.add(it)
                    renderPendingInputFiles()
                    showPlusPanel = false
                    updatePlusPanelVisibility(false)
                    updateComposerFocusState(true)
                    binding.etComposer.visibility = View.VISIBLE
                    binding.etComposer.requestFocus()
                    showKeyboard(binding.etComposer)
                }
                result.onFailure {
                    Toast.makeText(this, it.message ?: "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun enqueuePickedFiles(
        names: List<String>,
        urls: List<String>,
        mimes: List<String>,
        docIds: List<String>,
        localPaths: List<String>,
        sizes: List<Long>
    ) {
        val chatId = currentChatId
        thread {
            // The lists are parallel and indexed by names; a missing entry in any other list is
            // treated as blank. Files upload one at a time, and each result is posted separately.
            names.forEachIndexed { index, name ->
                if (chatId != currentChatId) return@thread
                val localPath = localPaths.getOrNull(index).orEmpty()
                val preparedUri = when {
                    // A local path is used only if that file exists. Otherwise the urls entry is
                    // treated as a filesystem path. If neither is usable, the item is skipped with
                    // no message.
                    localPath.isNotBlank() && File(localPath).exists() -> android.net.Uri.fromFile(File(localPath))
                    !urls.getOrNull(index).isNullOrBlank() -> android.net.Uri.fromFile(File(urls[index]))
                    else -> null
                } ?: return@forEachIndexed
                val result = runCatching {
                    uploadUriAsPendingFile(
                        chatId = chatId,
                        uri = preparedUri,
                        fileNameHint = name,
                        mimeTypeHint = mimes.getOrNull(index).orEmpty().ifBlank { "application/octet-stream" }
                    )
                }
                runOnUiThread {
                    if (chatId != currentChatId) return@runOnUiThread
                    result.onSuccess {
                        pendingInputFiles.add(it)
                        renderPendingInputFiles()
                    }
                    result.onFailure {
                        Toast.makeText(this, it.message ?: "文件处理失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Posted after every per-file post, so it runs after them. It runs even when every
            // file failed or was skipped.
            runOnUiThread {
                if (chatId != currentChatId) return@runOnUiThread
                showPlusPanel = false
                updatePlusPanelVisibility(true)
                updateComposerFocusState(true)
                binding.etComposer.visibility = View.VISIBLE
                binding.etComposer.requestFocus()
                showKeyboard(binding.etComposer)
            }
        }
    }

    private fun enqueuePickedImages(items: List<ChatMediaSelectionResult>) {
        val chatId = currentChatId
        thread {
            items.forEach { item ->
                if (chatId != currentChatId) return@thread
                val result = runCatching {
                    uploadImageAsPendingFile(
                        chatId = chatId,
                        uri = android.net.Uri.parse(item.uri),
                        mimeTypeHint = item.mimeType
                    )
                }
                runOnUiThread {
                    if (chatId != currentChatId) return@runOnUiThread
                    result.onSuccess {
                        pendingInputFiles.add(it)
                        renderPendingInputFiles()
                    }
                    result.onFailure {
                        Toast.makeText(this, it.message ?: "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            runOnUiThread {
                if (chatId != currentChatId) return@runOnUiThread
                showPlusPanel = false
                updatePlusPanelVisibility(true)
                updateComposerFocusState(true)
                binding.etComposer.visibility = View.VISIBLE
                binding.etComposer.requestFocus()
                showKeyboard(binding.etComposer)
            }
        }
    }

    /**
     * Rebuilds every card from pendingInputFiles each time instead of patching individual views.
     */
    private fun renderPendingInputFiles() {
        binding.pendingFileContainer.removeAllViews()
        if (pendingInputFiles.isEmpty()) {
            binding.pendingFileScroll.visibility = View.GONE
            updateActionButton()
            return
        }
        val inflater = LayoutInflater.from(this)
        pendingInputFiles.forEachIndexed { index, file ->
            val cardView = inflater.inflate(R.layout.item_model_chat_pending_file, binding.pendingFileContainer, false)
            val ivFileIcon = cardView.findViewById<ImageView>(R.id.ivFileIcon)
            val tvFileName = cardView.findViewById<TextView>(R.id.tvFileName)
            val tvFileMeta = cardView.findViewById<TextView>(R.id.tvFileMeta)
            val btnRemove = cardView.findViewById<ImageView>(R.id.btnRemove)
            FileIconHelper.loadIcon(ivFileIcon, file.fileName)
            tvFileName.text = file.fileName
            tvFileMeta.text = buildString {
                append(FileIconHelper.formatSize(file.fileSizeBytes).ifBlank { "文件" })
                // A non-blank docId marks a file the server has accepted.
                if (file.docId.isNotBlank()) append("  已上传")
            }
            btnRemove.setOnClickListener {
                deletePendingLocalFile(file)
                // The captured index stays valid because every removal re-renders and rebinds
                // every card's index.
                pendingInputFiles.removeAt(index)
                renderPendingInputFiles()
            }
            binding.pendingFileContainer.addView(cardView)
        }
        binding.pendingFileScroll.visibility = View.VISIBLE
        // Posted so the scroll runs after the new cards are laid out, keeping the newest file in
        // view.
        binding.pendingFileScroll.post { binding.pendingFileScroll.fullScroll(View.FOCUS_RIGHT) }
        updateActionButton()
    }

    private fun deletePendingLocalFile(file: PendingInputFile) {
        // Files without a local copy have nothing to delete.
        val path = file.localPath.takeIf { it.isNotBlank() } ?: return
        // A failed delete is ignored; the card is removed either way.
        runCatching {
            val target = File(path)
            if (target.exists()) {
                target.delete()
            }
        }
    }

    /**
     * One object per file, with the keys name, ext, size and docId.
     */
    private fun buildUserFilesPayload(files: List<PreparedModelChatFile>): JSONArray {
        return JSONArray().apply {
            files.forEach {
                put(JSONObject().apply {
                    put("name", it.name)
                    put("ext", it.ext)
                    put("size", it.size)
                    put("docId", it.docId)
                })
            }
        }
    }

    private fun uploadImageAsPendingFile(
        chatId: String,
        uri: android.net.Uri,
        mimeTypeHint: String
    ): PendingInputFile {
        // A blank display name gets a timestamped name, with the extension taken from the MIME
        // type or "jpg" if none maps.
        val fileName = resolveDisplayName(uri).ifBlank {
            val ext = extensionFromMime(mimeTypeHint).ifBlank { "jpg" }
            "图片_${System.currentTimeMillis()}.$ext"
        }
        return uploadUriAsPendingFile(
            chatId = chatId,
            uri = uri,
            fileNameHint = fileName,
            mimeTypeHint = mimeTypeHint.ifBlank { "image/jpeg" }
        )
    }

    private fun uploadUriAsPendingFile(
        chatId: String,
        uri: android.net.Uri,
        fileNameHint: String,
        mimeTypeHint: String
    ): PendingInputFile {
        // An explicit hint wins over the provider's display name, and "upload.bin" is the last
        // resort.
        val fileName = fileNameHint.ifBlank { resolveDisplayName(uri).ifBlank { "upload.bin" } }
        // The resolver's type is preferred over the hint.
        val mimeType = contentResolver.getType(uri).orEmpty().ifBlank { mimeTypeHint.ifBlank { "application/octet-stream" } }
        // Reads the whole file into memory. A null stream throws, and callers' runCatching turns
        // the message into a toast.
        val fileData = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("读取文件失败")
        // Blocking network call. Every caller reaches this from a background thread.
        val uploaded = uploadModelFile(chatId, fileName, mimeType, fileData)
        val resolvedName = uploaded.fileName.ifBlank { fileName }
        // Server values are preferred. A size of zero or less falls back to the byte count read.
        val resolvedSize = if (uploaded.size > 0L) uploaded.size else fileData.size.toLong()
        val resolvedMime = uploaded.mime.ifBlank { mimeType }
        // Falls back to the local name's suffix, e.g. "Report.PDF" gives "pdf"; a name without a
        // dot gives "".
        val resolvedExt = uploaded.fileExtension.ifBlank { fileName.substringAfterLast('.', "").trim().lowercase() }
        // The cache copy is made only after a successful upload. Its path is what
        // deletePendingLocalFile removes.
        return PendingInputFile(
            resolvedName,
            resolvedSize,
            resolvedMime,
            resolvedExt,
            uploaded.docId,
            copyUriToCache(uri, fileName).absolutePath
        )
    }

    private fun resolveDisplayName(uri: android.net.Uri): String {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider lacks the column, so that case falls
            // through to the path segment.
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index).orEmpty().trim()
            }
        }
        // For example, a path ending "/a/photo.jpg" yields "photo.jpg".
        return uri.lastPathSegment.orEmpty().substringAfterLast('/').trim()
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ModelChatActivity::class.java)
    }
}
