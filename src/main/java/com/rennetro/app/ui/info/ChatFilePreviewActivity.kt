/*
 * Shows a chat file in one of two ways: in a bundled HTML editor page hosted in a WebView, or as a
 * plain WebView preview. A popup menu adds forward, export, favorite, tag-edit and delete actions.
 * onCreate chooses the path: non-model-chat files with an extension in WPS_EXTENSIONS are first
 * uploaded to obtain a doc id, and other files are resolved locally or downloaded and then
 * previewed. All network and file work runs on one single-thread executor, and results come back
 * through runOnUiThread after an isFinishing/isDestroyed check. The editor page reaches native
 * code through a JavascriptInterface bridge that logs, reports document events and proxies HTTP
 * requests, whose answers return through __contractReviewNativeResolve.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import com.rennetro.app.ui.assistant.EditFileRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class ChatFilePreviewActivity : AppCompatActivity() {

    companion object {
        /**
         * The same directory name is also written as a literal in findCachedFile and
         * cacheTargetFile, so a change here must be repeated there for cache lookups to keep
         * matching.
         */
        private const val CACHE_DIR_NAME = "chat_file_preview"
        /**
         * persistDocId and cachedDocId open the preferences file by a literal with this same
         * value, so the name must stay in step with them.
         */
        private const val DOC_ID_PREFS_NAME = "chat_file_doc_ids"
        /**
         * Base URL given to loadDataWithBaseURL, so relative script and style paths inside the
         * editor HTML resolve against this asset folder.
         */
        private const val EDITOR_BASE_URL = "file:///android_asset/ContractReview/"
        /**
         * readEditorHtml opens the asset through a literal path of the same value, not through
         * this constant.
         */
        private const val EDITOR_INDEX_PATH = "ContractReview/index.html"
        /**
         * Many methods read these extras through their literal string values (for example
         * "extra_msg_id"), so the values must not change without updating those reads.
         */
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
        /**
         * Must equal the object name the injected bootstrap script calls
         * (window.contractReviewBridge). buildEditorWebView registers the bridge under a literal
         * with the same text.
         */
        private const val JS_BRIDGE_NAME = "contractReviewBridge"
        private const val TAG = "ChatFilePreview"

        /**
         * Entries are lowercase and have no leading dot. shouldOpenWithWps and
         * shouldOpenResolvedFileWithWps compare lowercased extensions against this set to pick the
         * editor path.
         */
        private val WPS_EXTENSIONS = setOf(
            "doc", "docx", "xls", "xlsx", "ppt",
            "pptx", "pdf", "csv", "txt", "odt", "ods", "odp", "rtf", "htm", "html",
        )

        /**
         * These hold the same strings as EXTRA_FAVORITE_FILE_PREVIEW and
         * EXTRA_FROM_FAVORITES_ENTRY, so writing through either name sets the extras that
         * isFavoriteFilePreview and isFromFavoritesEntry read.
         */
        private const val EXTRA_FAVORITE_PREVIEW = "extra_favorite_file_preview"
        private const val EXTRA_FROM_FAVORITES = "extra_from_favorites_entry"

        /**
         * Built only by uploadFileForDocId, which always supplies a non-blank docId; fileUrl and
         * ossKey are null when the response omits or blanks them.
         */
        private data class UploadFileResult(
            val docId: String,
            val fileUrl: String?,
            val ossKey: String?
        )

        /**
         * Copies the payload fields into extras. Conversation id, database item id and the
         * model-chat flag are not set here, so callers that need delete, URL refresh or message
         * lookup must add those extras themselves.
         */
        fun createIntent(
            context: Context,
            msgId: String,
            payload: FriendChatMediaModels.FilePayload,
        ): Intent {
            /**
             * The URL is cut to 120 characters so long signed links stay short in the log.
             */
            android.util.Log.d("ChatFilePreview", "createIntent msgId=$msgId name=${payload.fileName} ext=${payload.fileExtension} docId=${payload.docId} local=${payload.localPath} fileLocal=${payload.fileLocalPath} fileUrl=${payload.fileUrl?.take(120)}")
            return Intent(context, ChatFilePreviewActivity::class.java).apply {
                putExtra(EXTRA_FILE_NAME, payload.fileName)
                putExtra(EXTRA_LOCAL_PATH, payload.localPath)
                putExtra(EXTRA_FILE_LOCAL_PATH, payload.fileLocalPath)
                putExtra(EXTRA_FILE_URL, payload.fileUrl)
                putExtra(EXTRA_FILE_EXTENSION, payload.fileExtension)
                putExtra(EXTRA_FILE_SIZE, payload.fileSize)
                putExtra(EXTRA_MIME_TYPE, payload.mimeType)
                putExtra(EXTRA_DOC_ID, payload.docId)
                putExtra(EXTRA_OSS_KEY, payload.ossKey)
                putExtra(EXTRA_MSG_ID, msgId)
            }
        }

        /**
         * item.id is passed as the msgId as well, so the doc-id cache key ("msg:<id>") and the
         * preview cache file name are both built from the favorite item id.
         */
        fun createFavoriteIntent(
            context: Context,
            item: FavoriteRepository.Item,
            payload: FriendChatMediaModels.FilePayload,
        ): Intent = createIntent(context, item.id, payload).apply {
            putExtra(EXTRA_FAVORITE_PREVIEW, true)
            putExtra(EXTRA_FAVORITE_ITEM_ID, item.id)
            putExtra(EXTRA_FROM_FAVORITES, true)
        }
    }

    private lateinit var binding: ActivityChatFilePreviewBinding
    /**
     * Non-null only while the editor page is loaded. forceSaveEditorIfPossible and
     * sendBridgeResponse do nothing useful without it.
     */
    private var editorWebView: WebView? = null
    /**
     * FileProvider content URI for the most recently resolved file; null when the provider cannot
     * map the path.
     */
    private var fileUri: Uri? = null
    private var morePopup: PopupWindow? = null
    /**
     * Holds the export bytes between launching the document picker and receiving its result, and
     * is cleared in that result callback.
     */
    private var pendingExportFile: PendingExportFile? = null
    /**
     * Last file obtained by preview, upload or export. prepareFileForShare tries it first, as long
     * as it still exists on disk.
     */
    private var resolvedFile: File? = null
    /**
     * Every background job shares this one thread, so uploads, downloads, bridge requests and
     * deletes run one at a time in submission order. onDestroy shuts it down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val favoriteRepository by lazy { FavoriteRepository(this) }
    private var fileName = ""
    /**
     * The doc id the editor opens. It may come from the intent, from the preferences cache or from
     * a fresh upload.
     */
    private var currentDocId = ""
    /**
     * Only ever holds the doc id that came in the intent. prepareFileForShare compares it with
     * currentDocId for model-chat files.
     */
    private var sourceDocId = ""
    private var databaseItemId = ""
    private var favoriteItemId = ""
    private val editFileRepository by lazy { EditFileRepository(this) }
    private val friendChatRepository by lazy { FriendChatRepository(AuthBackendConfig.baseUrl(this)) }

    // Writes the pending export bytes to the document the user picked.
    private val exportDocumentLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            val pending = pendingExportFile
            // Cleared before the URI is checked, so a cancelled picker does not keep the byte
            // array alive.
            pendingExportFile = null
            if (uri != null && pending != null) {
                executor.execute {
                    val result = runCatching {
                        // openOutputStream can return null, which is turned into an error so the
                        // failure toast is shown instead of the success one.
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
            // The key must match the extra the chat selection screen puts in its result; an empty
            // or missing list means nothing is forwarded.
            val peerIds: List<String> =
                result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
            if (peerIds.isEmpty()) return@registerForActivityResult
            forwardFile(peerIds)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatFilePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Blank or missing names fall back to a fixed title; the result also serves as the name
        // for forwarding and favorites.
        fileName = intent.getStringExtra(EXTRA_FILE_NAME)?.trim().orEmpty().ifBlank { "文件预览" }
        databaseItemId = intent.getStringExtra(EXTRA_DATABASE_ITEM_ID)?.trim().orEmpty()
        favoriteItemId = intent.getStringExtra(EXTRA_FAVORITE_ITEM_ID)?.trim().orEmpty()
        currentDocId = intent.getStringExtra(EXTRA_DOC_ID)?.trim().orEmpty()
        // Copied before the cache lookup below, so sourceDocId never takes a cached or uploaded
        // id.
        sourceDocId = currentDocId
        // A doc id stored by an earlier upload for the same cache key lets the editor open without
        // uploading again.
        if (currentDocId.isBlank()) {
            currentDocId = cachedDocId().orEmpty()
        }
        Log.e(TAG, "onCreate fileName=$fileName currentDocId=$currentDocId ext=${intent.getStringExtra(EXTRA_FILE_EXTENSION).orEmpty()} local=${intent.getStringExtra(EXTRA_LOCAL_PATH).orEmpty()} fileLocal=${intent.getStringExtra(EXTRA_FILE_LOCAL_PATH).orEmpty()} fileUrl=${intent.getStringExtra(EXTRA_FILE_URL).orEmpty().take(120)}")
        binding.tvTitle.text = fileName
        binding.btnBack.setOnClickListener { finish() }
        binding.btnMenu.setOnClickListener { anchor -> showMoreMenu(anchor) }
        // Non-model-chat files with an editor extension go through the upload path, which opens
        // the editor at once if a doc id is already known. With a doc id, model-chat files are
        // resolved and previewed, and other files load the editor. Without one, the file is
        // previewed. Example: "report.pdf" with no extension extra, not model chat, gives "pdf",
        // so the editor path is taken.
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

    /**
     * The popup is dismissed so its window does not outlive the activity. The editor WebView is
     * detached, its bridge removed and the view destroyed, and shutdownNow interrupts any running
     * job; queued UI callbacks check isDestroyed.
     */
    override fun onDestroy() {
        Log.e(TAG, "onDestroy finishing=${isFinishing} destroyed=${isDestroyed}")
        morePopup?.dismiss()
        morePopup = null
        super.onDestroy()
        editorWebView?.let { web ->
            binding.fileContainer.removeView(web)
            web.removeJavascriptInterface(JS_BRIDGE_NAME)
            web.stopLoading()
            web.destroy()
        }
        editorWebView = null
        executor.shutdownNow()
    }

    private fun loadWpsEditor() {
        Log.d(TAG, "loadWpsEditor docId=$currentDocId")
        // Clears any earlier preview view, so only the editor remains in the container.
        binding.fileContainer.removeAllViews()
        // A missing or unreadable asset hides the spinner and shows a toast instead of loading an
        // empty page.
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

        // The HTML passed here carries the bootstrap script, so the native environment and bridge
        // shim exist before the page's own scripts run.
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
        // A known doc id skips the upload and loads the editor straight away.
        if (currentDocId.isNotEmpty()) {
            loadWpsEditor()
            return
        }
        binding.progressBar.visibility = android.view.View.VISIBLE
        executor.execute {
            // Runs on the executor: local candidates first, then remote download; the file stays
            // null when neither works.
            val file = resolveLocalPreviewFile() ?: resolveRemotePreviewFile()
            Log.e(TAG, "ensureDocIdAndOpenWps resolvedFile=${file?.absolutePath ?: "null"}")
            if (file != null) {
                resolvedFile = file
                // Kept so sharing and export can reuse this file without resolving it again.
                fileUri = createFileUri(file)
            }
            val uploadResult = file?.let { uploadFileForDocId(it) }
            runOnUiThread {
                // The upload can outlast the activity, so UI work stops once it is finishing or
                // destroyed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A result with a blank doc id counts as a failed upload.
                val successResult = uploadResult?.takeIf { it.docId.isNotBlank() }
                if (successResult == null) {
                    Log.e(TAG, "ensureDocIdAndOpenWps upload failed, fallback preview")
                    binding.progressBar.visibility = android.view.View.GONE
                    Toast.makeText(this, "文件上传失败，无法打开编辑器", Toast.LENGTH_SHORT).show()
                    // For non-model-chat files previewResolvedFile never returns to the upload
                    // path, because shouldOpenResolvedFileWithWps is false for them; the file is
                    // shown in a WebView or a hint is given.
                    file?.let(::previewResolvedFile)
                    return@runOnUiThread
                }
                val resolvedDocId = successResult.docId
                Log.e(TAG, "ensureDocIdAndOpenWps resolvedDocId=$resolvedDocId")
                currentDocId = resolvedDocId
                // Stored under the key computed from the current intent before the extras below
                // change, so the next opening with the same message, URL or path finds this id.
                persistDocId(resolvedDocId)
                persistUploadResultToLocalMessage(successResult)
                binding.progressBar.visibility = android.view.View.GONE
                // Intent extras are updated so later reads in favorites, URL refresh and export
                // see the uploaded doc id, URL and OSS key.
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

    /**
     * Reached only from previewResolvedFile for model-chat files with an editor extension. On
     * failure it shows the external-open hint rather than a preview.
     */
    private fun uploadResolvedFileAndOpenWps(file: File) {
        binding.progressBar.visibility = View.VISIBLE
        executor.execute {
            val upload = uploadFileForDocId(file)
            val resolvedUpload = upload?.takeIf { it.docId.isNotBlank() }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (resolvedUpload == null) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this, "文件上传失败，请使用其他应用打开", Toast.LENGTH_SHORT).show()
                    showExternalOpenHint()
                    return@runOnUiThread
                }

                currentDocId = resolvedUpload.docId
                persistDocId(resolvedUpload.docId)
                persistUploadResultToLocalMessage(resolvedUpload)
                // These literals are the same keys as EXTRA_DOC_ID, EXTRA_FILE_URL and
                // EXTRA_OSS_KEY.
                intent.putExtra("extra_doc_id", resolvedUpload.docId)
                resolvedUpload.fileUrl?.takeIf { it.isNotBlank() }?.let { intent.putExtra("extra_file_url", it) }
                resolvedUpload.ossKey?.takeIf { it.isNotBlank() }?.let { intent.putExtra("extra_oss_key", it) }
                binding.progressBar.visibility = View.GONE
                loadWpsEditor()
            }
        }
    }

    /**
     * Reads the whole asset as UTF-8 text; any failure is logged and gives null.
     */
    private fun readEditorHtml(): String? {
        return runCatching {
            assets.open("ContractReview/index.html")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.onFailure { Log.e("ChatFilePreview", "readEditorHtml failed", it) }
            .getOrNull()
    }

    private fun buildEditorWebView(): WebView {
        // Cookie acceptance is switched on for the process-wide CookieManager, not only for this
        // view.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
        }
        return WebView(this).apply {
            webViewClient = EditorWebViewClient()
            // JavaScript and DOM storage are on for the editor page. File-URL access is off, and
            // mixed content is refused.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = false
                allowContentAccess = true
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
                useWideViewPort = true
                loadWithOverviewMode = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            // Third-party cookies are allowed only for this WebView instance.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            // The name must match the one the bootstrap script calls, and onDestroy removes the
            // interface under JS_BRIDGE_NAME.
            addJavascriptInterface(ContractReviewBridge(), "contractReviewBridge")
        }
    }

    // Injects the native environment and a shim that routes webkit message handlers,
    // console output and page errors to the Android bridge.
    private fun injectBootstrapEnvironment(html: String): String {
        // The doc id, backend base URL, access token, user id and display name are serialized with
        // JSONObject, which yields a literal that JavaScript accepts as an object expression.
        val payload = JSONObject().apply {
            put("docId", currentDocId)
            put("appBaseURL", AuthBackendConfig.baseUrl(this@ChatFilePreviewActivity))
            put("accessToken", AuthSessionStore.currentAccessToken(this@ChatFilePreviewActivity))
            put("userId", AuthSessionStore.currentUserId(this@ChatFilePreviewActivity))
            put("userName", AuthSessionStore.currentDisplayName(this@ChatFilePreviewActivity))
        }
        // The shim installs once and maps three webkit message-handler names to the Android
        // bridge. Example: messageHandlers.contractReviewEvent.postMessage({name:"documentReady"})
        // calls postMessage("contractReviewEvent", "{\"name\":\"documentReady\"}"), which hides
        // the spinner. Console calls and page errors are forwarded as "contractReviewLog".
        val bootstrapScript = """
            <script>
            window.__contractReviewNativeEnv__ = $payload;
            (function() {
              if (window.__contractReviewAndroidBridgeInstalled__) return;
              window.__contractReviewAndroidBridgeInstalled__ = true;
              function sendConsole(level, args) {
                try {
                  var text = Array.prototype.map.call(args, function(item) {
                    if (typeof item === 'string') return item;
                    try { return JSON.stringify(item); } catch (_) { return String(item); }
                  }).join(' ');
                  if (window.contractReviewBridge && window.contractReviewBridge.postMessage) {
                    window.contractReviewBridge.postMessage("contractReviewLog", JSON.stringify({ level: level, text: text }));
                  }
                } catch (_) {}
              }
              function post(name, payload) {
                try {
                  if (!window.contractReviewBridge || !window.contractReviewBridge.postMessage) return;
                  window.contractReviewBridge.postMessage(name, JSON.stringify(payload == null ? null : payload));
                } catch (error) {
                  try { console.log("[ContractReviewAndroidBridge]", name, String(error)); } catch (_) {}
                }
              }
              window.webkit = window.webkit || {};
              window.webkit.messageHandlers = window.webkit.messageHandlers || {};
              ["contractReviewLog", "contractReviewRequest", "contractReviewEvent"].forEach(function(name) {
                window.webkit.messageHandlers[name] = {
                  postMessage: function(payload) {
                    post(name, payload);
                  }
                };
              });
              ["log", "warn", "error", "info"].forEach(function(level) {
                var original = console[level];
                console[level] = function() {
                  sendConsole(level, arguments);
                  if (original) original.apply(console, arguments);
                };
              });
              window.addEventListener("error", function(event) {
                sendConsole("error", ["window.onerror", event.message, event.filename, event.lineno + ":" + event.colno]);
              });
              window.addEventListener("unhandledrejection", function(event) {
                var reason = event.reason;
                sendConsole("error", ["unhandledrejection", reason && reason.message ? reason.message : String(reason)]);
              });
            })();
            </script>
        """.trimIndent()
        // Inserted before every closing head tag, matched case-insensitively, so it runs ahead of
        // body scripts. HTML without a head tag gets the script prepended.
        return if (html.contains("</head>", ignoreCase = true)) {
            html.replace("</head>", "$bootstrapScript\n</head>", ignoreCase = true)
        } else {
            bootstrapScript + html
        }
    }

    /**
     * The local lookup runs on the calling thread and only checks paths and the cache folder.
     * Remote resolution goes to the executor.
     */
    private fun resolveAndPreviewFile() {
        binding.progressBar.visibility = View.VISIBLE
        val localFile = resolveLocalPreviewFile()
        if (localFile != null) {
            onFileResolved(localFile)
            return
        }

        executor.execute {
            val remoteFile = resolveRemotePreviewFile()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (remoteFile == null) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this, "文件加载失败", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                onFileResolved(remoteFile)
            }
        }
    }

    /**
     * Records the file and its content URI before previewing, so later menu actions can use them.
     */
    private fun onFileResolved(file: File) {
        resolvedFile = file
        fileUri = createFileUri(file)
        previewResolvedFile(file)
    }

    /**
     * Model-chat files look only in the preview cache and ignore path extras. Other files try
     * extra_local_path, then extra_file_local_path, then the cache. Path hits only need to exist,
     * while a cache hit must also be non-empty.
     */
    private fun resolveLocalPreviewFile(): File? {
        if (isModelChatFilePreview()) {
            return findCachedFile()?.also {
                Log.d("ChatFilePreview", "resolveLocalPreviewFile hit model cache=${it.absolutePath}")
            }
        }

        val localPath = intent.getStringExtra("extra_local_path")?.trim().orEmpty()
        if (localPath.isNotEmpty()) {
            val localFile = File(localPath)
            if (localFile.exists()) {
                Log.d("ChatFilePreview", "resolveLocalPreviewFile hit localPath=${localFile.absolutePath}")
                return localFile
            }
        }

        val fileLocalPath = intent.getStringExtra("extra_file_local_path")?.trim().orEmpty()
        if (fileLocalPath.isNotEmpty()) {
            val localFile = File(fileLocalPath)
            if (localFile.exists()) {
                Log.d("ChatFilePreview", "resolveLocalPreviewFile hit fileLocalPath=${localFile.absolutePath}")
                return localFile
            }
        }

        return findCachedFile()?.also {
            Log.d("ChatFilePreview", "resolveLocalPreviewFile hit cache=${it.absolutePath}")
        }
    }

    /**
     * Three sources are tried in order, and the first that yields a file wins: the intent URL,
     * then a download by doc id, then a freshly requested URL for the OSS key.
     */
    private fun resolveRemotePreviewFile(): File? {
        val initialUrl = intent.getStringExtra("extra_file_url")?.trim().orEmpty()
        if (initialUrl.isNotEmpty()) {
            Log.d("ChatFilePreview", "resolveRemotePreviewFile try initialUrl=${initialUrl.take(120)}")
            downloadPreviewFile(initialUrl)?.let { return it }
        }

        // Model-chat files use the original intent doc id with the database download endpoint;
        // other files use the current doc id with the newfiles endpoint.
        val requestedDocId = if (isModelChatFilePreview()) sourceDocId else currentDocId
        requestedDocId.trim().takeIf { it.isNotBlank() }?.let { docId ->
            Log.d("ChatFilePreview", "resolveRemotePreviewFile try docId=$docId")
            if (isModelChatFilePreview()) {
                downloadModelChatFileByDocId(docId)?.let { return it }
            } else {
                downloadCurrentDocumentFile(docId)?.let { return it }
            }
        }

        val refreshedUrl = refreshRemoteMediaUrl() ?: return null
        Log.d("ChatFilePreview", "resolveRemotePreviewFile try refreshedUrl=${refreshedUrl.take(120)}")
        return downloadPreviewFile(refreshedUrl)
    }

    /**
     * Hides the spinner once the page finishes loading; a documentReady event from the page also
     * hides it.
     */
    private inner class EditorWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            binding.progressBar.visibility = View.GONE
            super.onPageFinished(view, url)
        }
    }

    /**
     * Returns null without any network call when there is no access token or the file is missing
     * or empty.
     */
    private fun uploadFileForDocId(file: File): UploadFileResult? {
        val token = AuthSessionStore.currentAccessToken(this)
        val userId = AuthSessionStore.currentUserId(this)
        val userName = AuthSessionStore.currentDisplayName(this)
        if (token.isBlank() || !file.exists() || file.length() <= 0L) return null

        return try {
            val endpoint = "${AuthBackendConfig.baseUrl(this)}/api/my/upload"
            // The boundary includes the current time in milliseconds, so each upload uses a
            // different separator.
            val boundary = "Boundary-${System.currentTimeMillis()}"
            val lineEnd = "\r\n"
            val twoHyphens = "--"

            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 30000
            connection.readTimeout = 120000
            connection.doOutput = true
            // Streamed in chunks, so a large file is not held in memory whole.
            connection.setChunkedStreamingMode(0)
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
                    // Quotes and line breaks are percent-encoded so the name cannot end the header
                    // early; a name like a"b.pdf is sent as a%22b.pdf.
                    val headerFileName = file.name.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
                    output.write(
                        ("Content-Disposition: form-data; name=\"file\"; filename=\"$headerFileName\"" + lineEnd)
                            .toByteArray(Charsets.UTF_8)
                    )
                    output.write(
                        ("Content-Type: ${resolveUploadMimeType(file)}" + lineEnd + lineEnd)
                            .toByteArray(Charsets.UTF_8)
                    )
                    // Body layout: the opening boundary line, the part headers, a blank line, the
                    // raw file bytes, then the closing boundary with two trailing hyphens.
                    FileInputStream(file).use { input -> input.copyTo(output) }
                    output.write(
                        (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).toByteArray(Charsets.UTF_8)
                    )
                }

                // Reading the response code after the output stream closes completes the request.
                val status = connection.responseCode
                // errorStream can be null on some failures, which is read as an empty body.
                val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    .orEmpty()
                Log.e("ChatFilePreview", "uploadFileForDocId status=$status body=${responseText.take(300)}")
                if (status !in 200..299) return null

                val json = runCatching { JSONObject(responseText) }.getOrNull() ?: return null
                // "ok" wins over "success", and a missing flag counts as success. Example:
                // {"success":false,"docId":"x"} gives null.
                val ok = when {
                    json.has("ok") -> json.optBoolean("ok")
                    json.has("success") -> json.optBoolean("success")
                    else -> true
                }
                if (!ok) return null

                // Accepts docId or doc_id; without either the upload is treated as failed.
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

    /**
     * An explicit intent MIME type takes precedence even for a downloaded copy. Otherwise the type
     * is guessed from the file name, with application/octet-stream as the last resort.
     */
    private fun resolveUploadMimeType(file: File): String {
        val explicitMimeType = intent.getStringExtra("extra_mime_type")?.trim().orEmpty()
        if (explicitMimeType.isNotEmpty()) return explicitMimeType
        val guessed = URLConnection.guessContentTypeFromName(file.name)
        if (!guessed.isNullOrBlank()) return guessed
        return "application/octet-stream"
    }

    private fun downloadPreviewFile(url: String): File? {
        return try {
            val target = cacheTargetFile(url)
            // The cache name depends on the message id and extension, not on the URL. A second URL
            // for the same message returns the already-cached file without a request, as long as
            // that file is non-empty.
            if (target.exists() && target.length() > 0L) return target
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 60000
                instanceFollowRedirects = true
            }
            try {
                // A non-2xx response returns null, and the connection is still closed in finally.
                if (connection.responseCode !in 200..299) return null
                connection.inputStream.use { input ->
                    try {
                        // Any failure while copying deletes the partial file before rethrowing.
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

    // Asks the backend for a fresh download URL for the file's OSS key; null when unavailable.
    private fun refreshRemoteMediaUrl(): String? {
        val token = AuthSessionStore.currentAccessToken(this)
        val conversationId = intent.getStringExtra("extra_conversation_id").orEmpty().trim()
        // Without an explicit OSS key, one is derived from the path of the file URL.
        val ossKey = intent.getStringExtra("extra_oss_key").orEmpty().trim().ifBlank {
            extractOssKeyFromFileUrl()
        }
        // All three values are required; if any is blank the refresh is skipped and null is
        // returned.
        if (token.isBlank() || conversationId.isBlank() || ossKey.isBlank()) {
            return null
        }
        return runCatching {
            val connection = (URL(AuthBackendConfig.baseUrl(this) + "/api/im/media/url")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=$token")
            }
            try {
                val body = JSONObject()
                    .put("conversationId", conversationId)
                    .put("ossKey", ossKey)
                    .put("thumbnailOssKey", JSONObject.NULL)
                    .put("mimeType", JSONObject.NULL)
                connection.outputStream.use { os -> os.write(body.toString().toByteArray()) }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) return null
                val json = runCatching { JSONObject(responseText) }.getOrNull()
                // Unlike the upload parser, this needs an explicit ok:true; a missing flag counts
                // as failure.
                if (json == null || !json.optBoolean("ok")) return null
                // A blank fileUrl becomes null, so the caller stops instead of downloading an
                // empty URL.
                json.optString("fileUrl").trim().ifBlank { null }
            } finally {
                connection.disconnect()
            }
        }.getOrElse { err ->
            Log.e("ChatFilePreview", "refreshRemoteMediaUrl failed", err)
            null
        }
    }

    private fun extractOssKeyFromFileUrl(): String {
        val fileUrl = intent.getStringExtra("extra_file_url").orEmpty().trim()
        if (fileUrl.isEmpty()) return ""
        return runCatching {
            val path = android.net.Uri.parse(fileUrl).path.orEmpty().trim()
            path.removePrefix("/")
        }.getOrDefault("")
    }

    private fun previewResolvedFile(file: File) {
        val localPath = file.absolutePath
        val ext = file.extension.lowercase()
        Log.d("ChatFilePreview", "previewResolvedFile path=$localPath ext=$ext")
        // Model-chat files with editor extensions are uploaded and opened in the editor; every
        // other file is shown here.
        if (shouldOpenResolvedFileWithWps(file)) {
            uploadResolvedFileAndOpenWps(file)
            return
        }
        binding.progressBar.isVisible = false
        // Only plain text, HTML and common image types are shown in a WebView. Example: scan.PDF
        // becomes "pdf", which is not listed, so the hint toast appears.
        if (ext !in listOf("txt", "htm", "html", "jpg", "jpeg", "png", "gif", "bmp", "webp")) {
            showExternalOpenHint()
        } else {
            previewWithWebView(file)
        }
    }

    private fun previewWithWebView(file: File) {
        binding.fileContainer.removeAllViews()
        val webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // The default client keeps link navigation inside this WebView.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
        }
        binding.fileContainer.addView(webView)
        webView.loadUrl("file://${file.absolutePath}")
    }

    private fun showExternalOpenHint() {
        Toast.makeText(this, "该文件类型请使用右上角通过其他应用打开", Toast.LENGTH_LONG).show()
    }

    /**
     * Forward, open-elsewhere and delete are always listed. Favorite previews add tag editing, and
     * other entries not opened from favorites add the favorite action. Delete itself later checks
     * databaseItemId.
     */
    private fun showMoreMenu(anchor: View) {
        morePopup?.dismiss()
        val view = layoutInflater.inflate(R.layout.view_model_chat_more_menu, null, false)
        val actions = mutableListOf<PreviewMoreAction>()
        actions += PreviewMoreAction(
            title = "转发",
            iconRes = R.drawable.ic_model_chat_menu_forward,
            destructive = false,
        ) { handleForward() }
        actions += PreviewMoreAction(
            title = "在其他应用中打开",
            iconRes = R.drawable.ic_model_chat_menu_share,
            destructive = false,
        ) { openWithExternalApp() }
        if (isFavoriteFilePreview()) {
            actions += PreviewMoreAction(
                title = "修改标签",
                iconRes = 0,
                destructive = false,
                rawSvgRes = R.raw.task_pencil,
            ) { showEditTagDialog() }
        } else if (!isFromFavoritesEntry()) {
            actions += PreviewMoreAction(
                title = "收藏",
                iconRes = 0,
                destructive = false,
                rawSvgRes = R.raw.chat_file_preview_favorite_star,
            ) { handleFavorite() }
        }
        actions += PreviewMoreAction(
            title = "删除",
            iconRes = 0,
            destructive = true,
            rawSvgRes = R.raw.chat_file_preview_delete_trash_fill,
        ) { confirmDeleteCurrentFile() }
        val container = view.findViewById<LinearLayout>(R.id.menuContainer)
        actions.forEach { action ->
            val row = layoutInflater.inflate(R.layout.item_model_chat_more_action, container, false)
            bindPreviewMoreAction(row, action)
            container.addView(row)
        }
        val popup = PopupWindow(
            view,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            isOutsideTouchable = true
            // dp is computed with the system display density.
            elevation = 12.dp.toFloat()
            // Clearing the field on dismiss makes later dismiss calls no-ops.
            setOnDismissListener { morePopup = null }
        }
        // Measuring before showing gives the popup width, capped at 220dp, so the horizontal
        // offset can be computed.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(220.dp, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Example at density 2 with a 48px anchor and a 400px popup: offsetX = -400 - 4 = -404, so
        // x = 48 - 404 = -356.
        val offsetX = -view.measuredWidth - 2.dp
        val offsetY = 6.dp
        popup.showAsDropDown(anchor, anchor.width + offsetX, offsetY, Gravity.END)
        morePopup = popup
    }

    private fun bindPreviewMoreAction(itemView: View, action: PreviewMoreAction) {
        val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        val title = itemView.findViewById<TextView>(R.id.tvTitle)
        // Destructive actions use a fixed red; all others use black for both text and icon.
        val titleColor = if (action.destructive) Color.parseColor("#FF3B30") else getColor(android.R.color.black)
        val rawRes = action.rawSvgRes
        // The star and trash SVGs are drawn at 20dp; other raw icons and all resource icons use
        // 16dp.
        val sizeDp = when (rawRes) {
            R.raw.chat_file_preview_favorite_star -> 20
            R.raw.chat_file_preview_delete_trash_fill -> 20
            else -> 16
        }
        val lp = icon.layoutParams as LinearLayout.LayoutParams
        // The share icon and SVG icons get a fixed width with wrap-content height; other drawable
        // icons get a fixed 16x16dp box.
        if (action.iconRes == R.drawable.ic_model_chat_menu_share || rawRes != null) {
            lp.width = sizeDp.dp
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            lp.width = 16.dp
            lp.height = 16.dp
        }
        icon.layoutParams = lp
        if (rawRes != null) {
            loadMenuSvgIcon(icon, rawRes, titleColor, sizeDp)
        } else {
            icon.setImageResource(action.iconRes)
            icon.imageTintList = ColorStateList.valueOf(titleColor)
        }
        title.text = action.title
        title.setTextColor(titleColor)
        // The popup is dismissed first, then the action runs.
        itemView.setOnClickListener {
            morePopup?.dismiss()
            action.onClick()
        }
    }

    private fun loadMenuSvgIcon(
        view: ImageView,
        rawRes: Int,
        tintColor: Int,
        sizeDp: Int,
    ) {
        runCatching {
            val stream = resources.openRawResource(rawRes)
            val svgString = stream.bufferedReader().use { it.readText() }
            // Alpha is dropped, leaving six hex digits. Example: the red 0xFFFF3B30 gives
            // "FF3B30".
            val rgb = tintColor and 0x00FFFFFF
            val hex = String.format("%06X", rgb)
            // Recolor the black template icon with the tint color
            val normalized = svgString
                .replace("fill=\"black\"", "fill=\"#$hex\"")
                .replace("stroke=\"black\"", "stroke=\"#$hex\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")

            val svg = SVG.getFromString(normalized)
            val density = resources.displayMetrics.density
            // Example: 20dp at density 2.75 gives 55px. The size is never below 1px.
            val px = (sizeDp * density).toInt().coerceAtLeast(1).toFloat()
            svg.documentWidth = px
            svg.documentHeight = px
            val picture = svg.renderToPicture()
            val drawable = PictureDrawable(picture).mutate()
            DrawableCompat.setTint(drawable, tintColor)
            // The PictureDrawable is drawn on a software layer for this ImageView.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            view.setImageDrawable(drawable)
        }.onFailure {
            // Any read, parse or render error leaves the icon empty rather than failing the menu.
            view.setImageDrawable(null)
        }
    }

    private fun handleForward() {
        // Chosen friend ids come back through selectChatLauncher, which calls forwardFile.
        selectChatLauncher.launch(SelectChatActivity.createIntent(this))
    }

    private fun confirmDeleteCurrentFile() {
        // databaseItemId comes only from extra_database_item_id, so previews opened without it
        // cannot delete.
        if (databaseItemId.isBlank()) {
            Toast.makeText(this, "当前文件不支持删除", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("删除后无法恢复，确定要删除“$fileName”吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteCurrentFile()
            }
            .show()
    }

    private fun deleteCurrentFile() {
        binding.progressBar.visibility = View.VISIBLE
        executor.execute {
            // Runs on the executor. The repository result carries a boolean: true closes the
            // screen, while false or a failure shows the same retry dialog.
            val deleteResult = editFileRepository.deleteDatabaseItem(
                EditFileRepository.DatabaseAssetKind.DOCUMENT,
                databaseItemId,
            )

            runOnUiThread {
                binding.progressBar.visibility = View.GONE
                deleteResult.onSuccess { deleted ->
                    if (deleted) {
                        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("删除失败")
                            .setMessage("请稍后重试")
                            .setPositiveButton("确定", null)
                            .show()
                    }
                }
                deleteResult.onFailure {
                    AlertDialog.Builder(this)
                    .setTitle("删除失败")
                    .setMessage("请稍后重试")
                    .setPositiveButton("确定", null)
                    .show()
                }
            }
        }
    }

    private fun handleFavorite() {
        val tagInput = EditText(this).apply {
            hint = "请输入收藏标签"
            setSingleLine()
        }

        AlertDialog.Builder(this)
            .setTitle("请输入收藏标签")
            .setView(tagInput)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tag = tagInput.text?.toString()?.trim().orEmpty()
                // The dialog still closes on an empty tag; the toast only tells the user nothing
                // was saved.
                if (tag.isEmpty()) {
                    Toast.makeText(this, "请输入标签", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                favoriteFile(tag)
            }
            .show()
    }

    private fun showEditTagDialog() {
        if (favoriteItemId.isBlank()) {
            Toast.makeText(this, "当前文件不支持修改标签", Toast.LENGTH_SHORT).show()
            return
        }
        val tagInput = EditText(this).apply {
            hint = "请输入标签"
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle("修改标签")
            .setView(tagInput)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tag = tagInput.text?.toString()?.trim().orEmpty()
                // Unlike handleFavorite, an empty tag is passed on unchanged.
                updateFavoriteTag(tag)
            }
            .show()
    }

    private fun updateFavoriteTag(tag: String) {
        // Checked again because this can be called apart from showEditTagDialog's own check.
        if (favoriteItemId.isBlank()) {
            Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
            return
        }
        executor.execute {
            val result = favoriteRepository.updateFavoriteTag(favoriteItemId, tag)
            runOnUiThread {
                result.onSuccess { success ->
                    if (success) {
                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
                    }
                }
                result.onFailure { error ->
                    Toast.makeText(this, error.message ?: "标签更新失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Both the flag and a non-blank favorite item id are required; the flag alone is not enough.
     */
    private fun isFavoriteFilePreview(): Boolean {
        return intent.getBooleanExtra("extra_favorite_file_preview", false) &&
            favoriteItemId.isNotBlank()
    }

    private fun isFromFavoritesEntry(): Boolean {
        return intent.getBooleanExtra("extra_from_favorites_entry", false)
    }

    private fun openWithExternalApp() {
        binding.progressBar.visibility = View.VISIBLE
        // Asks for the latest server copy, which may force-save the editor first. The completion
        // runs on the executor, so UI work is posted back.
        prepareFileForShare(useLatestDocumentIfAvailable = true) { result ->
            runOnUiThread {
                binding.progressBar.visibility = View.GONE
                result.onSuccess { file ->
                    val exportPayload = runCatching {
                        val name = file.name.ifBlank { fileName.ifBlank { "文件" } }
                        val mime = resolveUploadMimeType(file)
                        // The whole file is read into memory; a read failure lands in the failure
                        // toast below.
                        PendingExportFile(name, mime, file.readBytes())
                    }
                    exportPayload.onSuccess { presentExportOptions(it) }
                        .onFailure { error ->
                            Toast.makeText(this, error.message ?: "文件不可用", Toast.LENGTH_SHORT).show()
                        }
                }
                result.onFailure { error ->
                    Toast.makeText(this, error.message ?: "文件不可用", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun presentExportOptions(export: PendingExportFile) {
        AlertDialog.Builder(this)
            .setTitle("导出文件")
            .setItems(arrayOf("保存到文件", "用其他应用打开")) { _, which ->
                when (which) {
                    0 -> saveExportedFile(export)
                    1 -> openExportedFileWithOtherApp(export)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveExportedFile(export: PendingExportFile) {
        // Set before launch because the picker result callback reads and clears it.
        pendingExportFile = export
        exportDocumentLauncher.launch(export.fileName)
    }

    private fun openExportedFileWithOtherApp(export: PendingExportFile) {
        // Written to the cache root under the export name, replacing any earlier file with the
        // same name.
        val tempFile = File(cacheDir, export.fileName)
        val writeResult = runCatching {
            tempFile.writeBytes(export.bytes)
        }
        if (writeResult.isFailure) {
            Toast.makeText(this, "文件保存失败", Toast.LENGTH_SHORT).show()
            return
        }

        val uri = createFileUri(tempFile)
        // FileProvider throws for paths outside its configured roots; createFileUri turns that
        // into null.
        if (uri == null) {
            Toast.makeText(this, "文件不可用", Toast.LENGTH_SHORT).show()
            return
        }

        // Later shares reuse this copy through resolvedFile.
        resolvedFile = tempFile
        fileUri = uri
        launchExternalApp(tempFile, uri)
    }

    private fun launchExternalApp(file: File, uri: Uri) {
        val mimeType = intent.getStringExtra("extra_mime_type")?.trim()
            .orEmpty()
            .ifBlank { contentResolver.getType(uri).orEmpty().ifBlank { "*/*" } }

        // From here on, the local intent hides Activity.intent inside this method.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // If no app can take the intent, the error is caught and the no-app toast is shown
        // instead.
        runCatching {
            startActivity(Intent.createChooser(intent, "选择应用打开文件"))
            Toast.makeText(this, "已打开应用选择", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, "未找到可打开此文件的应用", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Needs both an access token and a user id before doing any work.
     */
    private fun forwardFile(peerIds: List<String>) {
        val token = AuthSessionStore.currentAccessToken(this)
        val currentUserId = AuthSessionStore.currentUserId(this)
        if (token.isBlank() || currentUserId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }

        binding.progressBar.visibility = View.VISIBLE
        // The completion runs on the executor thread, so the send job below queues behind it on
        // the same thread.
        prepareFileForShare(useLatestDocumentIfAvailable = true) { result ->
            result.onSuccess { file ->
                resolvedFile = file
                fileUri = createFileUri(file)
                executor.execute {
                    var error: String? = null
                    // Peers are handled in order, and once an error is recorded the rest are
                    // skipped. Example: for [A, B, C] where B fails, A gets the file, C is
                    // skipped, and B's error is shown.
                    peerIds.forEach { friendId ->
                        if (error == null) {
                            val conversationResult = friendChatRepository
                                .ensureConversation(this, token, currentUserId, friendId)
                            val conversationId = conversationResult.getOrElse {
                                error = it.message ?: "会话创建失败"
                                return@forEach
                            }
                            // The activity title fileName is sent as the name, not the name of the
                            // prepared file on disk.
                            friendChatRepository.sendFile(
                                context = this,
                                token = token,
                                currentUserId = currentUserId,
                                conversationId = conversationId,
                                peerUserId = friendId,
                                uri = Uri.fromFile(file),
                                name = fileName,
                                mimeType = resolveUploadMimeType(file)
                            ).onFailure { e ->
                                error = e.message ?: "转发失败"
                            }
                        }
                    }
                    runOnUiThread {
                        binding.progressBar.visibility = View.GONE
                        Toast.makeText(this, error ?: "转发成功", Toast.LENGTH_SHORT).show()
                    }
                }
            }.onFailure { e ->
                runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this, e.message ?: "文件不可用，请先预览文件后再转发", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun prepareFileForShare(
        useLatestDocumentIfAvailable: Boolean,
        completion: (Result<File>) -> Unit
    ) {
        val docId = currentDocId.trim()
        // The latest server copy is fetched when a doc id exists and either the file is not model
        // chat or its doc id differs from the one in the intent. Example: a model-chat file opened
        // with doc id "d1" and never uploaded has current equal to source, so this step is
        // skipped.
        if (useLatestDocumentIfAvailable && docId.isNotEmpty() && (!isModelChatFilePreview() || docId != sourceDocId.trim())) {
            // Saving must come first so the download below returns the edited content.
            forceSaveEditorIfPossible {
                executor.execute {
                    val latest = downloadCurrentDocumentFile(docId)
                    if (latest != null && latest.exists()) {
                        completion(Result.success(latest))
                        return@execute
                    }
                    // If the latest download fails, the earlier file is used, then local and
                    // remote resolution are tried again.
                    val fallback = resolvedFile?.takeIf { it.exists() }
                        ?: resolveLocalPreviewFile()
                        ?: resolveRemotePreviewFile()
                    if (fallback != null && fallback.exists()) {
                        completion(Result.success(fallback))
                    } else {
                        completion(Result.failure(IllegalStateException("文件不可用，请稍后重试")))
                    }
                }
            }
            return
        }

        // The completion is always called, with a failure when no existing file is found.
        executor.execute {
            val cached = resolvedFile?.takeIf { it.exists() }
                ?: resolveLocalPreviewFile()
                ?: resolveRemotePreviewFile()
            if (cached != null && cached.exists()) {
                completion(Result.success(cached))
            } else {
                completion(Result.failure(IllegalStateException("文件不可用，请稍后重试")))
            }
        }
    }

    private fun forceSaveEditorIfPossible(completion: () -> Unit) {
        val webView = editorWebView
        // Without an editor view or a doc id there is nothing to save, so the completion runs at
        // once.
        if (webView == null || currentDocId.isBlank()) {
            completion()
            return
        }
        runOnUiThread {
            // The async function returns a Promise, so the callback runs once the script returns,
            // not when the save finishes. The 800ms delay is the only wait before the completion.
            webView.evaluateJavascript(
                "(async function(){ return window.wpsApi && window.wpsApi.forceSave ? await window.wpsApi.forceSave() : false; })();"
            ) {
                webView.postDelayed({ completion() }, 800L)
            }
        }
    }

    private fun currentDocumentDownloadUrl(docId: String): URL? {
        val normalizedDocId = docId.trim()
        // A blank id or a URL that cannot be built gives null.
        if (normalizedDocId.isEmpty()) return null
        return runCatching {
            URL("${AuthBackendConfig.baseUrl(this)}/api/newfiles/$normalizedDocId")
        }.getOrNull()
    }

    private fun downloadCurrentDocumentFile(docId: String): File? {
        val url = currentDocumentDownloadUrl(docId) ?: return null
        val accessToken = AuthSessionStore.currentAccessToken(this)
        if (accessToken.isBlank()) return null
        var conn: HttpURLConnection? = null
        return runCatching {
            // The Authorization header carries the raw token, while the session cookie carries the
            // URL-encoded form.
            val encodedAccessToken = runCatching {
                URLEncoder.encode(accessToken, Charsets.UTF_8.name())
            }.getOrDefault(accessToken)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 30_000
                readTimeout = 60_000
                useCaches = false
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Cookie", "lc_session=$encodedAccessToken")
            }
            val code = conn!!.responseCode
            // A non-2xx status is thrown as an IOException and becomes null in getOrElse.
            if (code !in 200..299) {
                throw IOException("最新文件下载失败")
            }
            val dir = File(cacheDir, "contract_review_forward")
            dir.mkdirs()
            val incomingFileExtension = intent.getStringExtra("extra_file_extension")
                ?.trim()
                .orEmpty()
                .ifBlank {
                    // Falls back to the lowercased suffix of fileName when the intent gives no
                    // extension.
                    fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
                }
            // An extension is added only when the name has none. Example: fileName "contract" with
            // extension "docx" becomes "contract.docx".
            val normalizedSourceName = fileName.let { current ->
                if (current.substringAfterLast('.', "").isEmpty() && incomingFileExtension.isNotEmpty()) {
                    "$current.$incomingFileExtension"
                } else {
                    current
                }
            }.ifBlank {
                "contract_file${if (incomingFileExtension.isNotEmpty()) ".$incomingFileExtension" else ""}"
            }
            // A millisecond prefix makes every call write a new file, and nothing here removes
            // older ones.
            val target = File(dir, "${System.currentTimeMillis()}_${normalizedSourceName}")
            conn!!.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
            target
        }.getOrElse { error ->
            Log.e("ChatFilePreview", "downloadCurrentDocumentFile failed docId=$docId", error)
            null
        }.also {
            // Runs after both success and failure, so the connection is always closed.
            conn?.disconnect()
        }
    }

    /**
     * Asks the database download endpoint for a signed URL, then downloads it through
     * downloadPreviewFile into the preview cache.
     */
    private fun downloadModelChatFileByDocId(docId: String): File? {
        val token = AuthSessionStore.currentAccessToken(this)
        if (token.isBlank()) return null
        return try {
            val base = AuthBackendConfig.baseUrl(this)
            val cookieToken = runCatching { URLEncoder.encode(token, Charsets.UTF_8.name()) }.getOrDefault(token)
            // The doc id is URL-encoded into the query string.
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
                val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
                val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (statusCode !in 200..299) return null
                val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
                // Either flag being true counts as success.
                val ok = json.optBoolean("success") || json.optBoolean("ok")
                if (!ok) return null
                // Takes the url field, then fileUrl; when both are blank, null is returned.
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
        // Only callers that add this extra enable model-chat behavior; createIntent never sets it.
        return intent.getBooleanExtra("extra_model_chat_file", false)
    }

    private fun favoriteFile(tag: String) {
        val token = AuthSessionStore.currentAccessToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "\u672a\u767b\u5f55\u6216\u4f1a\u8bdd\u5931\u6548", Toast.LENGTH_SHORT).show()
            return
        }
        // The request is built on the executor because building it reads cached chat messages.
        binding.progressBar.isVisible = true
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
                        // Uses the server's error text when parseFavoriteError finds one.
                        throw IllegalStateException(parseFavoriteError(raw) ?: "收藏失败")
                    }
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
                    // The repository stores the created favorite from the request and the raw
                    // response.
                    favoriteRepository.cacheCreatedFavorite(requestJson, raw)
                } finally {
                    conn.disconnect()
                }
            }
            runOnUiThread {
                binding.progressBar.isVisible = false
                // A failure message from the exception is preferred over the generic text.
                val msg = if (result.isSuccess) "收藏成功" else result.exceptionOrNull()?.message ?: "收藏失败"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun buildFileFavoriteRequest(tag: String): String {
        val message = currentFileMessage()
        // Incoming messages get one sender label. Outgoing messages, or a message not found in the
        // cache, get the other.
        val senderName = if (message != null && !message.isOutgoing) "\u5BF9\u65B9" else "\u6211"
        val messageId = intent.getStringExtra("extra_msg_id").orEmpty().trim()
        val conversationId = intent.getStringExtra("extra_conversation_id").orEmpty().trim()
        val fileSize = intent.getStringExtra("extra_file_size").orEmpty().trim()
        val fileExtension = intent.getStringExtra("extra_file_extension").orEmpty().trim()
        // A missing or non-positive server time falls back to the current time.
        val serverTimeMs = message?.serverTimeMs?.takeIf { it > 0L } ?: System.currentTimeMillis()

        val payload = JSONObject().apply {
            put("senderName", senderName)
            put("serverTimeMs", serverTimeMs)
            if (messageId.isNotEmpty()) put("messageId", messageId)
            put("fileName", fileName)
            if (fileSize.isNotEmpty()) put("fileSize", fileSize)
            if (fileExtension.isNotEmpty()) put("fileExtension", fileExtension)
            // Extras are read at call time, so ids and URLs written to the intent after an upload
            // are included.
            intent.getStringExtra("extra_doc_id").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("docId", it) }
            intent.getStringExtra("extra_file_url").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("fileUrl", it) }
            intent.getStringExtra("extra_oss_key").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("ossKey", it) }
            intent.getStringExtra("extra_local_path").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("localPath", it) }
            intent.getStringExtra("extra_file_local_path").orEmpty().trim().takeIf { it.isNotEmpty() }?.let { put("fileLocalPath", it) }
        }
        // Example: empty size, extension "pdf" gives summary "PDF"; with tag "work", searchText is
        // "<name> PDF <sender> work".
        val summary = fileSize.ifBlank { fileExtension.uppercase(Locale.ROOT).ifBlank { "\u6587\u4EF6" } }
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
            // Serialized as an ISO-8601 UTC instant.
            put("sortAt", Instant.ofEpochMilli(serverTimeMs).toString())
            if (messageId.isNotEmpty()) put("messageId", messageId)
            if (conversationId.isNotEmpty()) put("conversationId", conversationId)
            message?.peerUserId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("peerUserId", it) }
        }.toString()
    }
    /**
     * A body that is not JSON but not blank is returned as is. For JSON, message, then error, then
     * data.message are tried, and null is returned when all are blank.
     */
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

    /**
     * Needs the user id, conversation id and message id, then searches the repository's cached
     * messages by msgId.
     */
    private fun currentFileMessage(): FriendChatMessage? {
        val userId = AuthSessionStore.currentUserId(this).trim()
        if (userId.isBlank()) return null
        val conversationId = intent.getStringExtra("extra_conversation_id")?.trim().orEmpty()
        val msgId = intent.getStringExtra("extra_msg_id")?.trim().orEmpty()
        if (conversationId.isBlank() || msgId.isBlank()) return null
        return friendChatRepository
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

    /**
     * Matches the naming from cacheTargetFile ("<msgId>_file.<ext>", with slashes replaced) and
     * ignores empty files. Without a message id there is no cache lookup.
     */
    private fun findCachedFile(): File? {
        val dir = File(cacheDir, "chat_file_preview")
        if (!dir.exists()) return null
        val msgId = intent.getStringExtra("extra_msg_id")?.trim().orEmpty()
        if (msgId.isEmpty()) return null
        val prefix = "${msgId.replace("/", "_")}_file."
        // With several matches, the first in listFiles order is taken, and that order is
        // unspecified.
        return dir.listFiles()?.firstOrNull { it.name.startsWith(prefix) && it.length() > 0L }
    }

    private fun persistDocId(docId: String) {
        // With no usable key, nothing is stored, so the next opening uploads again.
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
        // The local message is updated only when the user, conversation and message ids are all
        // known.
        if (userId.isBlank() || conversationId.isBlank() || msgId.isBlank()) return
        runCatching {
            friendChatRepository.persistLocalFileUploadResult(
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

    /**
     * Shares its key rules with persistDocId, so a lookup hits only when the intent carries the
     * same first available identifier.
     */
    private fun cachedDocId(): String? {
        val cacheKey = docCacheKey() ?: return null
        return getSharedPreferences("chat_file_doc_ids", MODE_PRIVATE)
            .getString(cacheKey, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.also { Log.d("ChatFilePreview", "cachedDocId hit key=$cacheKey docId=$it") }
    }

    private fun docCacheKey(): String? {
        // Priority: message id, file URL, local path, file-local path. The prefixes keep kinds
        // apart; example: msg id "m1" gives "msg:m1" even when a URL is present.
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
        // Without a message id the current time is used, so each download gets a new name and
        // cache checks never hit.
        val idPart = rawId.takeIf { it.isNotEmpty() }?.replace("/", "_") ?: System.currentTimeMillis().toString()
        val ext = intent.getStringExtra("extra_file_extension")?.trim().orEmpty().ifBlank {
            url.substringAfterLast('.', "").substringBefore('?').takeIf { it.length in 1..8 } ?: "bin"
        }
        return File(dir, "${idPart}_file.$ext")
    }

    // Dispatches messages posted by the editor page through the JS bridge.
    private fun handleBridgeMessage(name: String, payloadJson: String?) {
        // Called from the JavascriptInterface, which runs off the main thread, so any UI change
        // below goes through runOnUiThread. Unknown names are ignored.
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
                    // The error text is taken from event.payload.message, with a default toast
                    // when it is blank.
                    val message = event?.optJSONObject("payload")?.optString("message").orEmpty()
                    runOnUiThread {
                        binding.progressBar.visibility = View.GONE
                        Toast.makeText(this, message.ifBlank { "文档打开失败" }, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            "contractReviewRequest" -> {
                // Payloads that are not JSON objects are dropped without a response.
                val request = parseJsonObject(payloadJson) ?: return
                performBridgeRequest(request)
            }
        }
    }

    private fun performBridgeRequest(payload: JSONObject) {
        val requestId = payload.optString("requestId").trim()
        val url = payload.optString("url").trim()
        // A request without an id or a URL is dropped, and the page gets no answer for it.
        if (requestId.isEmpty() || url.isEmpty()) return
        Log.d(
            "ChatFilePreview",
            "performBridgeRequest requestId=$requestId method=${payload.optString("method")} url=$url headers=${payload.optJSONObject("headers")?.keys()?.asSequence()?.toList()}",
        )
        // Runs on the shared executor, so a bridge request waits behind any upload or download
        // already queued.
        executor.execute {
            val response = runCatching {
                val method = payload.optString("method").trim().ifBlank { "GET" }.uppercase(Locale.ROOT)
                executeBridgeHttpRequest(
                    rawUrl = url,
                    method = method,
                    headers = payload.optJSONObject("headers"),
                    body = payload.takeBodyString(),
                    requestId = requestId,
                )
            }.getOrElse { error ->
                Log.e("ChatFilePreview", "performBridgeRequest failed url=$url", error)
                // Any failure, including a bad URL or method, is answered with status 0 and
                // {ok:false, error}, so the page's pending request still settles.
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
            // Page headers are set after the default Accept, so the page can replace it. Empty
            // values are skipped.
            headers?.keys()?.forEach { key ->
                val value = headers.optString(key)
                if (value.isNotEmpty()) {
                    setRequestProperty(key, value)
                }
            }
        }
        return try {
            // doOutput is set only when there is a body, so bodiless requests keep their method
            // and send no payload.
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
            }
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
            // The body is parsed into a JSON object, a JSON array or a plain string; an empty body
            // gives null.
            statusCode to parseJsonValue(responseText)
        } finally {
            connection.disconnect()
        }
    }

    private fun sendBridgeResponse(requestId: String, statusCode: Int, body: Any?) {
        // Without an editor view the response is dropped.
        val webView = editorWebView ?: return
        val serializedBody = serializeJsValue(body)
        Log.e(
            "ChatFilePreview",
            "sendBridgeResponse requestId=$requestId status=$statusCode body=${serializedBody.take(500)}",
        )
        // The request id is quoted as a JavaScript string literal, and the page must define
        // __contractReviewNativeResolve to receive it.
        val script =
            "window.__contractReviewNativeResolve(${JSONObject.quote(requestId)}, $statusCode, $serializedBody);"
        runOnUiThread {
            // The script is skipped once the activity is finishing, since the view is about to be
            // destroyed.
            if (isFinishing || isDestroyed) return@runOnUiThread
            webView.evaluateJavascript(script) { }
        }
    }

    private fun parseJsonObject(raw: String?): JSONObject? {
        return parseJsonValue(raw) as? JSONObject
    }
    /**
     * An absent body, a JSON null, a blank value or the literal text "null" gives null. Objects
     * are stringified; example: {"body":{"a":1}} gives {"a":1}.
     */
    private fun JSONObject.takeBodyString(): String? {
        if (!has("body")) return null
        val raw = opt("body") ?: return null
        if (raw == JSONObject.NULL) return null
        return when (raw) {
            is String -> raw.takeIf { it.isNotBlank() && it != "null" }
            else -> raw.toString().takeIf { it.isNotBlank() && it != "null" }
        }
    }

    /**
     * Holds the whole file in memory between the export choice and the write. As a data class,
     * equality compares the byte array by reference.
     */
    private data class PendingExportFile(
        val fileName: String,
        val mimeType: String,
        val bytes: ByteArray,
    )

    /**
     * A non-null rawSvgRes selects SVG rendering; iconRes is then ignored, and 0 is passed for it.
     */
    private data class PreviewMoreAction(
        val title: String,
        val iconRes: Int,
        val destructive: Boolean,
        val rawSvgRes: Int? = null,
        val onClick: () -> Unit,
    )

    /**
     * Blank input gives null. Text starting with { or [ is parsed as an object or an array, "null"
     * gives null, and anything else stays a string. A parse failure also returns the trimmed text;
     * example: "{bad" gives the string "{bad".
     */
    private fun parseJsonValue(raw: String?): Any? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return runCatching {
            when {
                value.startsWith("{") -> JSONObject(value)
                value.startsWith("[") -> JSONArray(value)
                value == "null" -> null
                else -> value
            }
        }.getOrElse { value }
    }

    /**
     * Produces a JavaScript literal for evaluateJavascript. Strings and unknown types are quoted
     * and escaped, while numbers, booleans and JSON values are written as is.
     */
    private fun serializeJsValue(value: Any?): String {
        return when (value) {
            null -> "null"
            is JSONObject -> value.toString()
            is JSONArray -> value.toString()
            is String -> JSONObject.quote(value)
            is Number, is Boolean -> value.toString()
            else -> JSONObject.quote(value.toString())
        }
    }

    /**
     * The page calls this through window.contractReviewBridge.postMessage; calls with a blank name
     * are ignored.
     */
    private inner class ContractReviewBridge {
        @JavascriptInterface
        fun postMessage(name: String?, payloadJson: String?) {
            if (name.isNullOrBlank()) return
            handleBridgeMessage(name, payloadJson)
        }
    }

    private fun shouldOpenWithWps(): Boolean {
        // Model-chat files never take this route; shouldOpenResolvedFileWithWps handles them after
        // resolution.
        if (isModelChatFilePreview()) return false

        // Prefer the extension passed in the intent, fall back to the file name's suffix.
        val ext = intent.getStringExtra(EXTRA_FILE_EXTENSION)?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // Example: no extension extra and fileName "Q3.XLSX" gives "xlsx", which is in the set. A
        // name without a dot gives "", which is not.
        val safeExt = if (ext.isBlank()) fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) else ext
        android.util.Log.e("ChatFilePreview", "shouldOpenWithWps ext=$safeExt result=${safeExt in WPS_EXTENSIONS}")
        return safeExt in WPS_EXTENSIONS
    }

    private fun shouldOpenResolvedFileWithWps(file: File): Boolean {
        // Only model-chat files qualify here, the reverse of shouldOpenWithWps, and the extension
        // is taken from the resolved file's name.
        if (!isModelChatFilePreview()) return false
        return file.extension.lowercase(Locale.ROOT) in WPS_EXTENSIONS
    }
}

/**
 * Uses the system density and truncates. Example: 2.dp at density 2.625 gives 5.25, truncated to
 * 5.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
