package com.rennetro.app.ui.info

import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

class ChatFilePreviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatFilePreviewBinding
    private var fileUri: Uri? = null
    private var resolvedFile: File? = null

    private val executor = Executors.newSingleThreadExecutor()
    private var currentDocId: String = ""
    private var sourceDocId: String = ""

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
                intent.putExtra("extra_doc_id", resolvedUpload.docId)
                resolvedUpload.fileUrl?.takeIf { it.isNotBlank() }?.let { intent.putExtra("extra_file_url", it) }
                resolvedUpload.ossKey?.takeIf { it.isNotBlank() }?.let { intent.putExtra("extra_oss_key", it) }
                binding.progressBar.visibility = View.GONE
                loadWpsEditor()
            }
        }
    }

    private fun readEditorHtml(): String? {
        return runCatching {
            assets.open("ContractReview/index.html")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.onFailure { Log.e("ChatFilePreview", "readEditorHtml failed", it) }
            .getOrNull()
    }

    private fun buildEditorWebView(): WebView {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
        }
        return WebView(this).apply {
            webViewClient = EditorWebViewClient()
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = true
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = true
                useWideViewPort = true
                loadWithOverviewMode = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            addJavascriptInterface(ContractReviewBridge(), "contractReviewBridge")
        }
    }

    // Injects the native environment and a shim that routes webkit message handlers,
    // console output and page errors to the Android bridge.
    private fun injectBootstrapEnvironment(html: String): String {
        val payload = JSONObject().apply {
            put("docId", currentDocId)
            put("appBaseURL", AuthBackendConfig.baseUrl(this@ChatFilePreviewActivity))
            put("accessToken", AuthSessionStore.currentAccessToken(this@ChatFilePreviewActivity))
            put("userId", AuthSessionStore.currentUserId(this@ChatFilePreviewActivity))
            put("userName", AuthSessionStore.currentDisplayName(this@ChatFilePreviewActivity))
        }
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
        return if (html.contains("</head>", ignoreCase = true)) {
            html.replace("</head>", "$bootstrapScript\n</head>", ignoreCase = true)
        } else {
            bootstrapScript + html
        }
    }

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

    private fun onFileResolved(file: File) {
        resolvedFile = file
        fileUri = createFileUri(file)
        previewResolvedFile(file)
    }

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

    private fun resolveRemotePreviewFile(): File? {
        val initialUrl = intent.getStringExtra("extra_file_url")?.trim().orEmpty()
        if (initialUrl.isNotEmpty()) {
            Log.d("ChatFilePreview", "resolveRemotePreviewFile try initialUrl=${initialUrl.take(120)}")
            downloadPreviewFile(initialUrl)?.let { return it }
        }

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

    private inner class EditorWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            binding.progressBar.visibility = View.GONE
            super.onPageFinished(view, url)
        }
    }

    private inner class ContractReviewBridge {
        @JavascriptInterface
        fun postMessage(name: String?, payloadJson: String?) {
            if (name.isNullOrBlank()) return
            handleBridgeMessage(name, payloadJson)
        }
    }
}
