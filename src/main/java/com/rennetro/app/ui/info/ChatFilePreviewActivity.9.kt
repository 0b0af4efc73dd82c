package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ChatFilePreviewActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_FILE_NAME = "extra_file_name"
        private const val EXTRA_LOCAL_PATH = "extra_local_path"
        private const val EXTRA_FILE_LOCAL_PATH = "extra_file_local_path"
        private const val EXTRA_FILE_URL = "extra_file_url"
        private const val EXTRA_FILE_EXTENSION = "extra_file_extension"
        private const val EXTRA_FILE_SIZE = "extra_file_size"
        private const val EXTRA_MIME_TYPE = "extra_mime_type"
        private const val EXTRA_DOC_ID = "extra_doc_id"
        private const val EXTRA_OSS_KEY = "extra_oss_key"
        private const val EXTRA_MSG_ID = "extra_msg_id"

        private const val EXTRA_FAVORITE_PREVIEW = "extra_favorite_file_preview"
        private const val EXTRA_FAVORITE_ITEM_ID = "extra_favorite_item_id"
        private const val EXTRA_FROM_FAVORITES = "extra_from_favorites_entry"

        /**
         * Every entry is lower case, so any extension compared against this set must be lowercased
         * first.
         */
        private val WPS_EXTENSIONS = setOf(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "csv", "txt", "odt", "ods", "odp", "rtf", "htm", "html"
        )

        private data class UploadFileResult(
            val docId: String,
            val fileUrl: String?,
            val ossKey: String?
        )

        fun createIntent(
            context: Context,
            msgId: String,
            payload: FriendChatMediaModels.FilePayload,
        ): Intent {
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

    private var fileName: String = ""

    private fun JSONObject.takeBodyString(): String? {
        if (!has("body")) return null
        val raw = opt("body") ?: return null
        if (raw == JSONObject.NULL) return null
        // A non-string body, such as an object, array or number, is returned as its JSON text. A
        // literal "null", like JSONObject.NULL, counts as absent.
        return when (raw) {
            is String -> raw.takeIf { it.isNotBlank() && it != "null" }
            else -> raw.toString().takeIf { it.isNotBlank() && it != "null" }
        }
    }

    private data class PendingExportFile(
        val fileName: String,
        val mimeType: String,
        val bytes: ByteArray,
    )

    private data class PreviewMoreAction(
        val title: String,
        val iconRes: Int,
        val destructive: Boolean,
        val rawSvgRes: Int? = null,
        val onClick: () -> Unit,
    )

    private fun parseJsonValue(raw: String?): Any? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        /**
         * Text that starts with a brace or bracket but fails to parse falls back to the trimmed
         * raw string rather than null.
         */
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
     * Strings are quoted and escaped, while numbers, booleans and JSON values are emitted bare, so
     * the result is always a valid script literal.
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

    private inner class ContractReviewBridge {
        /**
         * Null or blank names are dropped before dispatch. This method is called on a WebView
         * background thread, not the main thread.
         */
        @JavascriptInterface
        fun postMessage(name: String?, payloadJson: String?) {
            if (name.isNullOrBlank()) return
            handleBridgeMessage(name, payloadJson)
        }
    }

    private fun shouldOpenWithWps(): Boolean {
        if (isModelChatFilePreview()) return false

        // Prefer the extension passed in the intent, fall back to the file name's suffix.
        val ext = intent.getStringExtra(EXTRA_FILE_EXTENSION)?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // The existing extension wins, and the file name is consulted only when it is blank. For
        // example, "Q3.Report.PDF" gives "pdf" and "README" gives "", which never matches.
        val safeExt = if (ext.isBlank()) fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) else ext
        android.util.Log.e("ChatFilePreview", "shouldOpenWithWps ext=$safeExt result=${safeExt in WPS_EXTENSIONS}")
        return safeExt in WPS_EXTENSIONS
    }

    private fun shouldOpenResolvedFileWithWps(file: File): Boolean {
        // This check is the inverse of the one in shouldOpenWithWps. Model chat previews decide on
        // the resolved file's own extension, while other previews decide on the intent extension
        // or file name.
        if (!isModelChatFilePreview()) return false
        return file.extension.lowercase(Locale.ROOT) in WPS_EXTENSIONS
    }
}
