package com.rennetro.app.ui.info

import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.text.Charsets

class ChatFilePreviewActivity : AppCompatActivity() {

    companion object {
    }

    private lateinit var binding: ActivityChatFilePreviewBinding

    private lateinit var fileName: String
    private var fileUri: Uri? = null
    private var resolvedFile: File? = null

    private val executor = Executors.newSingleThreadExecutor()

    private var editorWebView: WebView? = null
    private var currentDocId: String = ""
    private var sourceDocId: String = ""
    private fun forwardFile(peerIds: List<String>) {
        val token = AuthSessionStore.currentAccessToken(this)
        val currentUserId = AuthSessionStore.currentUserId(this)
        // A blank token or user id stops here, before the spinner is shown, so nothing is left
        // spinning.
        if (token.isBlank() || currentUserId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }

        binding.progressBar.visibility = View.VISIBLE
        prepareFileForShare(useLatestDocumentIfAvailable = true) { result ->
            result.onSuccess { file ->
                resolvedFile = file
                fileUri = createFileUri(file)
                // Sends run off the UI thread. Progress and toast updates therefore go through
                // runOnUiThread.
                executor.execute {
                    var error: String? = null
                    // Only the first error is kept and reported. Once it is set, the remaining
                    // peers are skipped, though earlier sends have already gone out.
                    peerIds.forEach { friendId ->
                        if (error == null) {
                            val conversationResult = getFriendChatRepository()
                                .ensureConversation(this, token, currentUserId, friendId)
                            val conversationId = conversationResult.getOrElse {
                                error = it.message ?: "会话创建失败"
                                // Skips sendFile for this peer when no conversation could be
                                // obtained.
                                return@forEach
                            }
                            getFriendChatRepository().sendFile(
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
        // The latest server copy is fetched only for a non-empty doc id, and, in a model chat
        // preview, only when that id differs from sourceDocId. Otherwise the cached or preview
        // file is used directly.
        if (useLatestDocumentIfAvailable && docId.isNotEmpty() && (!isModelChatFilePreview() || docId != sourceDocId.trim())) {
            // Saving first lets the download below pick up unsaved editor changes.
            forceSaveEditorIfPossible {
                executor.execute {
                    val latest = downloadCurrentDocumentFile(docId)
                    if (latest != null && latest.exists()) {
                        completion(Result.success(latest))
                        return@execute
                    }
                    // If the download fails, the fallback order is the already resolved file, then
                    // the local preview, then the remote preview.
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
        // With no editor or no doc id there is nothing to save, so the caller continues at once.
        if (webView == null || currentDocId.isBlank()) {
            completion()
            return
        }
        runOnUiThread {
            webView.evaluateJavascript(
                "(async function(){ return window.wpsApi && window.wpsApi.forceSave ? await window.wpsApi.forceSave() : false; })();"
            ) {
                // Completion runs whatever forceSave returned, after an 800 ms wait.
                webView.postDelayed({ completion() }, 800L)
            }
        }
    }

    private fun currentDocumentDownloadUrl(docId: String): URL? {
        val normalizedDocId = docId.trim()
        if (normalizedDocId.isEmpty()) return null
        // A malformed base URL yields null rather than throwing.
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
            // The cookie carries the URL-encoded token, falling back to the raw token if encoding
            // fails. The header always sends the raw token.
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
            // A non-2xx status throws, so the catch below returns null and the caller falls back.
            if (code !in 200..299) {
                throw IOException("最新文件下载失败")
            }
            val dir = File(cacheDir, "contract_review_forward")
            dir.mkdirs()
            // The extension comes from the intent extra, else from fileName, lowercased;
            // "Deal.DOCX" gives "docx" and a name without a dot gives "".
            val incomingFileExtension = intent.getStringExtra("extra_file_extension")
                ?.trim()
                .orEmpty()
                .ifBlank {
                    fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
                }
            // "contract" with extension "pdf" becomes "contract.pdf". A name that already has an
            // extension is kept, and a blank name becomes "contract_file.pdf".
            val normalizedSourceName = fileName.let { current ->
                if (current.substringAfterLast('.', "").isEmpty() && incomingFileExtension.isNotEmpty()) {
                    "$current.$incomingFileExtension"
                } else {
                    current
                }
            }.ifBlank {
                "contract_file${if (incomingFileExtension.isNotEmpty()) ".$incomingFileExtension" else ""}"
            }
            // The millisecond prefix stops repeated downloads of the same name from overwriting
            // each other.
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
            // Disconnect runs on both the success and failure paths.
            conn?.disconnect()
        }
    }

}
