package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityModelChatBinding
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray

// This file shows part 9 of 16 of the ModelChatActivity class. This part covers sending
// a prompt with optional files, the plus panel, composer focus layout and the send button state.
// Members used here and declared in other parts:
//   private fun appendModelAssistantPlaceholderMessage(msgId: String, placeholder: String, steps: List<String>)
//   private fun startModelStream(assistantMsgId: String, userRawInput: String, history: List<Map<String, String>>, userFiles: JSONArray, extraPayload: Map<String, Any>?)
//   private fun updateModelAssistantMessage(msgId: String, text: String, isFinished: Boolean)
//   private fun currentModelHistoryMessages(): List<Map<String, String>>
//   private fun appendOutgoingUserMessages(text: String, pendingFiles: List<PendingInputFile>)
//   private fun stopCurrentModelStream()
//   internal fun renderPendingInputFiles()
//   private fun buildUserFilesPayload(files: List<PreparedModelChatFile>): JSONArray
//   private fun prepareModelChatFilesForRequest(files: List<PendingInputFile>): List<PreparedModelChatFile>
//   private fun extractCombinedTextFromModelFiles(files: List<PreparedModelChatFile>, assistantMsgId: String): String
//   private fun finalModelRequestContent(userInput: String, extractedText: String): String
//   private fun scheduleScrollToBottom()
//   private fun hideKeyboardAndClearComposerFocus()
//   internal fun dpInt(value: Int): Int
class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ModelChatActivity::class.java)
    }

    internal lateinit var binding: ActivityModelChatBinding
    internal var showPlusPanel: Boolean = false
    @Volatile
    private var modelStreamRunning: Boolean = false
    private var systemBottomInset: Int = 0

    // Initialized in another part of the class.
    internal val modelFileDebugTag: String

    internal val pendingInputFiles = mutableListOf<PendingInputFile>()

    private fun sendCurrentInput() {
        val input = binding.etComposer.text?.toString().orEmpty().trim()
        val hasFiles = pendingInputFiles.isNotEmpty()
        // Files alone are enough to send; an empty composer returns only when nothing is pending.
        if (input.isEmpty() && !hasFiles) return
        // Copied before the clear below, because clearing would also empty the list handed to
        // sendPromptText.
        val filesToSend = pendingInputFiles.toList()
        binding.etComposer.setText("")
        pendingInputFiles.clear()
        renderPendingInputFiles()
        sendPromptText(input, filesToSend)
    }

    private fun sendPromptText(text: String, pendingFiles: List<PendingInputFile> = emptyList()) {
        val input = text.trim()
        if (input.isEmpty() && pendingFiles.isEmpty()) return
        Log.d(
            modelFileDebugTag,
            "sendPromptText textLength=${input.length} pendingFiles=${pendingFiles.map { "${it.fileName}|docId=${it.docId}|local=${it.localPath}|size=${it.fileSizeBytes}" }}"
        )
        // Taken before the outgoing message is appended, so this snapshot holds only earlier
        // turns. The user turn is added to it below with the content meant for the model.
        val historyBeforeUser = currentModelHistoryMessages()
        hideKeyboardAndClearComposerFocus()
        appendOutgoingUserMessages(input, pendingFiles)

        val assistantMsgId = UUID.randomUUID().toString()
        // One progress step per pending file; a text-only send gets none.
        val steps = if (pendingFiles.isEmpty()) emptyList() else pendingFiles.map { "正在解析文档：${it.fileName}..." }
        appendModelAssistantPlaceholderMessage(assistantMsgId, "", steps)

        // Text-only prompts need no preparation, so the stream starts right away on the calling
        // thread.
        if (pendingFiles.isEmpty()) {
            val userContentForModel = input
            val contextMessages = historyBeforeUser.toMutableList().apply {
                add(mapOf("role" to "user", "content" to userContentForModel))
            }
            startModelStream(
                assistantMsgId = assistantMsgId,
                userRawInput = input,
                history = contextMessages,
                userFiles = JSONArray(),
                extraPayload = null
            )
            return
        }

        // File preparation and text extraction run off the UI thread.
        thread {
            // Any exception from preparation or extraction ends up in onFailure, so it does not
            // escape this worker thread.
            val result = runCatching {
                val prepared = prepareModelChatFilesForRequest(pendingFiles)
                val extractedText = extractCombinedTextFromModelFiles(prepared, assistantMsgId)
                val finalContent = finalModelRequestContent(input, extractedText)
                Log.d(
                    modelFileDebugTag,
                    "sendPromptPrepared assistantMsgId=$assistantMsgId preparedFiles=${prepared.map { "${it.name}|docId=${it.docId}|size=${it.size}" }} extractedLength=${extractedText.length}"
                )
                val contextMessages = historyBeforeUser.toMutableList().apply {
                    val userContentForModel = finalContent
                    add(mapOf("role" to "user", "content" to userContentForModel))
                }
                val filesPayload = buildUserFilesPayload(prepared)
                contextMessages to filesPayload
            }
            // startModelStream and the message and toast updates touch views, so they go back to
            // the main thread.
            runOnUiThread {
                result.onSuccess { (contextMessages, userFilesPayload) ->
                    startModelStream(assistantMsgId, input, contextMessages, userFilesPayload, null)
                }.onFailure {
                    // Marks the placeholder finished, so it stops showing the per-file parsing
                    // steps.
                    updateModelAssistantMessage(assistantMsgId, "请求失败，请稍后重试", isFinished = true)
                    Toast.makeText(
                        this@ModelChatActivity,
                        it.message ?: "文件处理失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun handleSendButtonClick() {
        // The same button sends or stops, depending on whether a stream is running.
        if (modelStreamRunning) {
            stopCurrentModelStream()
        } else {
            sendCurrentInput()
        }
    }

    private fun togglePlusPanel() {
        // Opening the panel hides the keyboard, so the two do not show at once.
        showPlusPanel = !showPlusPanel
        if (showPlusPanel) {
            hideKeyboardAndClearComposerFocus()
        }
        updatePlusPanelVisibility(animated = true)
    }

    internal fun updatePlusPanelVisibility(animated: Boolean) {
        if (!animated) {
            binding.plusPanelContainer.visibility = if (showPlusPanel) View.VISIBLE else View.GONE
            binding.plusPanelContainer.alpha = if (showPlusPanel) 1f else 0f
            return
        }
        if (showPlusPanel) {
            binding.plusPanelContainer.visibility = View.VISIBLE
            // Reset to 0 so the fade-in always starts from transparent, even after an interrupted
            // fade-out.
            binding.plusPanelContainer.alpha = 0f
            binding.plusPanelContainer.animate().alpha(1f).setDuration(180).start()
        } else {
            binding.plusPanelContainer.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction {
                    // Checked again at the end of the 180 ms fade. If the panel was reopened
                    // meanwhile, it must stay visible.
                    if (!showPlusPanel) {
                        binding.plusPanelContainer.visibility = View.GONE
                    }
                }
                .start()
        }
    }

    internal fun updateComposerFocusState(focused: Boolean) {
        binding.expandedButtonsRow.visibility = if (focused) View.VISIBLE else View.GONE
        binding.btnPlus.visibility = if (focused) View.GONE else View.VISIBLE
        binding.btnSend.visibility = if (focused) View.GONE else View.VISIBLE
        binding.tvCollapsedComposer.visibility = if (focused) View.GONE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the field laid out while the collapsed label takes its
        // place.
        binding.etComposer.visibility = if (focused) View.VISIBLE else View.INVISIBLE
        binding.etComposer.hint = if (focused) "请输入内容" else null
        binding.etComposer.maxLines = if (focused) 6 else 1
        binding.etComposer.minHeight = dpInt(if (focused) 36 else 30)
        binding.etComposer.isCursorVisible = focused

        // Assumes bottomArea sits in a ConstraintLayout; any other parent makes this cast throw.
        val params = (binding.bottomArea.layoutParams as ConstraintLayout.LayoutParams).apply {
            marginStart = dpInt(if (focused) 6 else 14)
            marginEnd = dpInt(if (focused) 6 else 14)
            // The system inset plus 10dp keeps the composer above the system bars. For example,
            // with an 80 px inset at density 2 this gives 100 px.
            bottomMargin = systemBottomInset + dpInt(10)
        }
        // Assigning the params back is what makes the view lay out again.
        binding.bottomArea.layoutParams = params
        binding.composerCard.setPadding(
            binding.composerCard.paddingLeft,
            dpInt(if (focused) 10 else 8),
            binding.composerCard.paddingRight,
            dpInt(if (focused) 10 else 8)
        )

        if (!focused) {
            refreshCollapsedComposerText()
        } else {
            scheduleScrollToBottom()
        }
    }

    private fun refreshCollapsedComposerText() {
        val inputText = binding.etComposer.text?.toString().orEmpty().trim()
        // The label falls back to the hint text, in its own color, when the composer is blank.
        binding.tvCollapsedComposer.text = if (inputText.isEmpty()) "请输入内容" else inputText
        binding.tvCollapsedComposer.setTextColor(
            Color.parseColor(if (inputText.isEmpty()) "#4D000000" else "#111217")
        )
    }

    private fun updateActionButton() {
        val text = binding.etComposer.text?.toString().orEmpty().trim()
        val hasText = text.isNotEmpty()
        val hasFiles = pendingInputFiles.isNotEmpty()

        val iconRes = if (modelStreamRunning) R.drawable.ic_model_chat_stop else R.drawable.ic_chat_send_up
        binding.btnSend.setImageResource(iconRes)
        binding.btnSendExpanded.setImageResource(iconRes)

        // The button stays enabled while streaming, even with an empty composer, so the stream can
        // still be stopped.
        val active = modelStreamRunning || hasText || hasFiles
        val bgColor = if (active) "#1C2129" else "#AEB5C2"
        val enabled = active
        val pad = dpInt(if (modelStreamRunning) 8 else 6)

        listOf(binding.btnSend, binding.btnSendExpanded).forEach { button ->
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else 0.9f
            button.imageTintList = ColorStateList.valueOf(Color.WHITE)
            button.backgroundTintList = ColorStateList.valueOf(Color.parseColor(bgColor))
            button.setPadding(pad, pad, pad, pad)
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
    }

    private fun setModelResponseStreaming(streaming: Boolean) {
        // updateActionButton changes views, so this must run on the main thread.
        modelStreamRunning = streaming
        updateActionButton()
    }
}
