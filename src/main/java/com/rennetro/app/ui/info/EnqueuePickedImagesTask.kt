/*
 * Uploads picked images as pending attachments for one chat and collects each failure's message
 * instead of stopping at the first one. On the UI thread it checks that the chat is still current,
 * shows all errors together in one long toast, and then adds the successful uploads to the
 * composer and focuses it.
 */
package com.rennetro.app.ui.info

import android.widget.Toast
import androidx.core.view.isVisible

internal class EnqueuePickedImagesTask(
    private val items: List<ChatMediaSelectionResult>,
    private val activity: ModelChatActivity,
    private val targetChatId: String,
) : () -> Unit {

    override fun invoke() {
        val uploaded = mutableListOf<ModelChatActivity.PendingInputFile>()
        val errors = mutableListOf<String>()
        items.forEach { item ->
            val result = runCatching {
                activity.uploadImageAsPendingFile(targetChatId, item.uri, item.mimeType)
            }
            result.onSuccess { pending ->
                uploaded += pending
            }
            // A failure without a message gets a fixed fallback text, so every failed image still
            // adds one line to the toast.
            result.onFailure { error ->
                errors += error.message ?: "图片处理失败"
            }
        }
        activity.runOnUiThread {
            if (targetChatId != activity.currentChatId) {
                return@runOnUiThread
            }
            if (errors.isNotEmpty()) {
                Toast.makeText(activity, errors.joinToString("\n"), Toast.LENGTH_LONG).show()
            }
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
