package com.rennetro.app.ui.info

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import com.rennetro.app.ui.assistant.EditFileRepository
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChatFilePreviewActivity : AppCompatActivity() {

    companion object {
        private const val CACHE_DIR_NAME = "chat_file_preview"
        private const val DOC_ID_PREFS_NAME = "chat_file_doc_ids"
        private const val EDITOR_BASE_URL = "file:///android_asset/ContractReview/"
        private const val EDITOR_INDEX_PATH = "ContractReview/index.html"
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_DATABASE_ITEM_ID = "extra_database_item_id"
        const val EXTRA_DOC_ID = "extra_doc_id"
        const val EXTRA_FAVORITE_FILE_PREVIEW = "extra_favorite_file_preview"
        const val EXTRA_FAVORITE_ITEM_ID = "extra_favorite_item_id"
        const val EXTRA_FILE_EXTENSION = "extra_file_extension"
        const val EXTRA_FILE_LOCAL_PATH = "extra_file_local_path"
        const val EXTRA_FILE_NAME = "extra_file_name"
        const val EXTRA_FILE_SIZE = "extra_file_size"
        const val EXTRA_FILE_URL = "extra_file_url"
        const val EXTRA_FROM_FAVORITES_ENTRY = "extra_from_favorites_entry"
        const val EXTRA_LOCAL_PATH = "extra_local_path"
        const val EXTRA_MIME_TYPE = "extra_mime_type"
        const val EXTRA_MODEL_CHAT_FILE = "extra_model_chat_file"
        const val EXTRA_MSG_ID = "extra_msg_id"
        const val EXTRA_OSS_KEY = "extra_oss_key"
        private const val JS_BRIDGE_NAME = "contractReviewBridge"
        private const val TAG = "ChatFilePreview"

        private val WPS_EXTENSIONS = setOf(
            "doc", "docx", "xls", "xlsx", "ppt",
            "pptx", "pdf", "csv", "txt", "odt", "ods", "odp", "rtf", "htm", "html",
        )
    }

    private lateinit var binding: ActivityChatFilePreviewBinding
    private var editorWebView: WebView? = null
    private var fileUri: Uri? = null
    private var morePopup: PopupWindow? = null
    private var pendingExportFile: PendingExportFile? = null
    private var resolvedFile: File? = null
    /**
     * One worker thread, so exports, file resolution and uploads run one at a time, in submission
     * order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val favoriteRepository by lazy { FavoriteRepository(this) }
    private var fileName = ""
    private var currentDocId = ""
    private var sourceDocId = ""
    private var databaseItemId = ""
    private var favoriteItemId = ""
    private val editFileRepository by lazy { EditFileRepository(this) }
    private val friendChatRepository by lazy { FriendChatRepository(AuthBackendConfig.baseUrl(this)) }

    // Writes the pending export bytes to the document the user picked.
    private val exportDocumentLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            val pending = pendingExportFile
            // Cleared before the uri check, so a cancelled picker also discards the bytes; each
            // export has to set pendingExportFile again.
            pendingExportFile = null
            if (uri != null && pending != null) {
                executor.execute {
                    val result = runCatching {
                        // A null stream from the resolver is turned into an exception here, so it
                        // reaches the failure toast instead of counting as success.
                        contentResolver.openOutputStream(uri)?.use { stream ->
                            stream.write(pending.bytes)
                        } ?: error("无法写入文件")
                    }
                    runOnUiThread {
                        result.onSuccess {
                            Toast.makeText(this, "已保存到文件", Toast.LENGTH_SHORT).show()
                        }
                        result.onFailure { e ->
                            Toast.makeText(this, e.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

    // Forwards the file to the chats picked in the selection screen.
    private val selectChatLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val peerIds: List<String> =
                result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
            // An empty selection forwards nothing.
            if (peerIds.isEmpty()) return@registerForActivityResult
            forwardFile(peerIds)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatFilePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing or blank name falls back to the default title.
        fileName = intent.getStringExtra(EXTRA_FILE_NAME)?.trim().orEmpty().ifBlank { "文件预览" }
        databaseItemId = intent.getStringExtra(EXTRA_DATABASE_ITEM_ID)?.trim().orEmpty()
        favoriteItemId = intent.getStringExtra(EXTRA_FAVORITE_ITEM_ID)?.trim().orEmpty()
        currentDocId = intent.getStringExtra(EXTRA_DOC_ID)?.trim().orEmpty()
        // Keeps only the id that came in the intent; it stays blank when currentDocId is later
        // filled from the cache or an upload.
        sourceDocId = currentDocId
        if (currentDocId.isBlank()) {
            currentDocId = cachedDocId().orEmpty()
        }
        // The URL is cut to 120 characters to keep the log line short.
        Log.e(TAG, "onCreate fileName=$fileName currentDocId=$currentDocId ext=${intent.getStringExtra(EXTRA_FILE_EXTENSION).orEmpty()} local=${intent.getStringExtra(EXTRA_LOCAL_PATH).orEmpty()} fileLocal=${intent.getStringExtra(EXTRA_FILE_LOCAL_PATH).orEmpty()} fileUrl=${intent.getStringExtra(EXTRA_FILE_URL).orEmpty().take(120)}")
        binding.tvTitle.text = fileName
        binding.btnBack.setOnClickListener { finish() }
        binding.btnMenu.setOnClickListener { anchor -> showMoreMenu(anchor) }
        // WPS-type files outside model chat always go through the upload path. Otherwise an
        // existing doc id opens the editor, except for model chat files, which are always
        // previewed directly.
        if (!isModelChatFilePreview() && shouldOpenWithWps()) {
            ensureDocIdAndOpenWps()
        } else if (currentDocId.isNotEmpty()) {
            if (isModelChatFilePreview()) {
                resolveAndPreviewFile()
            } else {
                loadWpsEditor()
            }
        } else {
            resolveAndPreviewFile()
        }
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy finishing=${isFinishing} destroyed=${isDestroyed}")
        morePopup?.dismiss()
        morePopup = null
        super.onDestroy()
        // The WebView is detached from its container and loses its JS bridge before destroy().
        editorWebView?.let { web ->
            binding.fileContainer.removeView(web)
            web.removeJavascriptInterface(JS_BRIDGE_NAME)
            web.stopLoading()
            web.destroy()
        }
        editorWebView = null
        // Interrupts any running upload or write; callbacks that still reach the UI thread are
        // filtered by the isFinishing check.
        executor.shutdownNow()
    }

    private fun loadWpsEditor() {
        Log.d(TAG, "loadWpsEditor docId=$currentDocId")
        // Clears any earlier preview so the editor is the only child.
        binding.fileContainer.removeAllViews()
        // Without the bundled HTML the spinner is hidden and nothing is shown.
        val rawHtml = readEditorHtml() ?: run {
            binding.progressBar.visibility = android.view.View.GONE
            Toast.makeText(this, "未找到本地 WPS 资源", Toast.LENGTH_SHORT).show()
            return
        }
        val web = buildEditorWebView()
        editorWebView = web
        binding.fileContainer.addView(web, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))

        // The asset base URL lets relative paths in the page resolve inside ContractReview/.
        web.loadDataWithBaseURL(
            EDITOR_BASE_URL,
            injectBootstrapEnvironment(rawHtml),
            "text/html",
            "utf-8",
            null,
        )
    }

    // Uploads the file to obtain a doc id before opening the editor; falls back to a plain preview.
    private fun ensureDocIdAndOpenWps() {
        Log.e(TAG, "ensureDocIdAndOpenWps currentDocId=$currentDocId")
        // An existing doc id skips the upload entirely.
        if (currentDocId.isNotEmpty()) {
            loadWpsEditor()
            return
        }
        binding.progressBar.visibility = android.view.View.VISIBLE
        executor.execute {
            // A local copy is tried first; the remote download runs only when none is found. Both
            // run off the main thread.
            val file = resolveLocalPreviewFile() ?: resolveRemotePreviewFile()
            Log.e(TAG, "ensureDocIdAndOpenWps resolvedFile=${file?.absolutePath ?: "null"}")
            if (file != null) {
                resolvedFile = file
                fileUri = createFileUri(file)
            }
            val uploadResult = file?.let { uploadFileForDocId(it) }
            runOnUiThread {
                // The activity may have closed while the upload ran.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A blank doc id is treated the same as a failed upload.
                val successResult = uploadResult?.takeIf { it.docId.isNotBlank() }
                if (successResult == null) {
                    Log.e(TAG, "ensureDocIdAndOpenWps upload failed, fallback preview")
                    binding.progressBar.visibility = android.view.View.GONE
                    Toast.makeText(this, "文件上传失败，无法打开编辑器", Toast.LENGTH_SHORT).show()
                    // If no file could be resolved, only the toast is shown.
                    file?.let(::previewResolvedFile)
                    return@runOnUiThread
                }
                val resolvedDocId = successResult.docId
                Log.e(TAG, "ensureDocIdAndOpenWps resolvedDocId=$resolvedDocId")
                currentDocId = resolvedDocId
                persistDocId(resolvedDocId)
                persistUploadResultToLocalMessage(successResult)
                binding.progressBar.visibility = android.view.View.GONE
                // Later reads of these extras in this activity see the uploaded values; the URL
                // and key are replaced only when non-blank.
                intent.putExtra(EXTRA_DOC_ID, resolvedDocId)
                if (!successResult.fileUrl.isNullOrBlank()) {
                    intent.putExtra(EXTRA_FILE_URL, successResult.fileUrl)
                }
                if (!successResult.ossKey.isNullOrBlank()) {
                    intent.putExtra(EXTRA_OSS_KEY, successResult.ossKey)
                }
                loadWpsEditor()
            }
        }
    }
}
