/*
 * Turns parallel lists that describe picked files into pending attachments for one chat, then
 * shows them in the composer. Each index in names picks out its URL, MIME type, document id,
 * payload and size. An entry with a document id is reused as it is, an entry with a blank URL is
 * dropped, and every other entry is resolved to a URI and uploaded through the activity. A failed
 * upload is logged and skipped so the remaining files still go through. The collected results are
 * applied on the UI thread, and only if the activity still shows the chat the files were picked
 * for.
 */
package com.rennetro.app.ui.info

import android.util.Log
import androidx.core.view.isVisible

internal class EnqueuePickedFilesTask(
    private val names: List<String>,
    private val activity: ModelChatActivity,
    private val urls: List<String>,
    private val mimes: List<String>,
    private val docIds: List<String>,
    private val payloads: List<String>,
    private val sizes: List<Long>,
    private val targetChatId: String,
) : () -> Unit {

    override fun invoke() {
        val uploaded = mutableListOf<ModelChatActivity.PendingInputFile>()
        // names drives the loop, so extra entries in the other lists are ignored and shorter lists
        // fall back to defaults: a missing size becomes 0 and a missing MIME type becomes a
        // generic binary type.
        names.forEachIndexed { index, rawName ->
            val fileName = rawName.ifBlank { "file" }
            val fileUrl = urls.getOrNull(index).orEmpty()
            val fileMime = mimes.getOrNull(index).orEmpty().ifBlank { "application/octet-stream" }
            val docId = docIds.getOrNull(index).orEmpty().trim()
            val payload = payloads.getOrNull(index).orEmpty()
            val fileSize = sizes.getOrElse(index) { 0L }
            Log.d(
                activity.modelFileDebugTag,
                "enqueuePickedFile index=$index name=$fileName url=$fileUrl mime=$fileMime docId=$docId size=$fileSize payload=${payload.take(300)}",
            )

            // An already uploaded document is reused without uploading again.
            if (docId.isNotBlank()) {
                Log.d(activity.modelFileDebugTag, "enqueuePickedFile reuseDocId name=$fileName docId=$docId")
                // The extension is the text after the last dot, lowercased: "Report.PDF" gives
                // "pdf", and a name with no dot gives an empty string.
                val ext = fileName.substringAfterLast('.', "").trim().lowercase()
                // The entry is built straight from the picked metadata, with no resolve or upload
                // step.
                uploaded += ModelChatActivity.PendingInputFile(
                    fileName,
                    fileSize,
                    fileMime,
                    ext,
                    docId,
                    "",
                )
                return@forEachIndexed
            }
            if (fileUrl.isBlank()) {
                Log.w(activity.modelFileDebugTag, "enqueuePickedFile skippedBlankUrl name=$fileName payload=${payload.take(300)}")
                return@forEachIndexed
            }
            // runCatching wraps both the resolve and the upload, so a null URI (thrown as an
            // exception) and any upload exception both end in the same logged failure below.
            val result = runCatching {
                val uri = activity.resolveModelFileUri(fileUrl, fileName, payload) ?: throw IllegalStateException("文件无法访问")
                Log.d(activity.modelFileDebugTag, "enqueuePickedFile resolvedUri name=$fileName uri=$uri")
                activity.uploadUriAsPendingFile(targetChatId, uri, fileName, fileMime)
            }
            result.onSuccess { pending ->
                Log.d(
                    activity.modelFileDebugTag,
                    "enqueuePickedFile uploadedPending name=${pending.fileName} docId=${pending.docId} localPath=${pending.localPath} size=${pending.fileSizeBytes}",
                )
                uploaded += pending
            }
            result.onFailure { error ->
                Log.e(activity.modelFileDebugTag, "enqueuePickedFile failed name=$fileName url=$fileUrl", error)
            }
        }
        activity.runOnUiThread {
            Log.d(
                activity.modelFileDebugTag,
                "enqueuePickedFiles done targetChatId=$targetChatId currentChatId=${activity.currentChatId} uploadedCount=${uploaded.size}",
            )
            // The results are dropped if the user has switched chats in the meantime, so
            // attachments never land in another chat's composer.
            if (targetChatId != activity.currentChatId) {
                return@runOnUiThread
            }
            // If nothing succeeded, the UI is left untouched. Otherwise the plus panel is closed
            // and the composer is made visible, focused and given the keyboard.
            if (uploaded.isNotEmpty()) {
                activity.pendingInputFiles += uploaded
                activity.renderPendingInputFiles()
                activity.showPlusPanel = false
                activity.updatePlusPanelVisibility(false)
                activity.updateComposerFocusState(true)
                activity.binding.etComposer.isVisible = true
                activity.binding.etComposer.requestFocus()
                activity.showKeyboard(activity.binding.etComposer)
            }
        }
    }
}
