/*
 * Runs a chat against the knowledge base to test its answers. Sending appends the user message and
 * an empty assistant placeholder to messages, then streams the reply from
 * TrainerKnowledgeTestRepository.sendTestChat on a worker thread. Each delta, metadata update and
 * completion is posted to the UI thread, which rewrites the placeholder by id and resubmits a copy
 * of the list to the adapter. isStreaming blocks new sends until the reply completes or fails. A
 * long press on a message opens a copy and delete menu.
 */
package com.rennetro.app.ui.assistant

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityTrainerKnowledgeTestBinding
import kotlin.concurrent.thread

class TrainerKnowledgeTestActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent =
            Intent(context, TrainerKnowledgeTestActivity::class.java)
    }

    private lateinit var binding: ActivityTrainerKnowledgeTestBinding
    private lateinit var repository: TrainerKnowledgeTestRepository
    private lateinit var adapter: TrainerKnowledgeTestAdapter
    /**
     * Source list for the adapter; it changes only on the main thread and is handed over as a
     * toList copy each time.
     */
    private val messages = mutableListOf<TrainerTestChatMessage>()
    /**
     * Set when a message is sent and reset by onComplete or the error path; while it is true, the
     * send button and the input are disabled.
     */
    private var isStreaming = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_page)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityTrainerKnowledgeTestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = TrainerKnowledgeTestRepository(this)
        adapter = TrainerKnowledgeTestAdapter(::showMessageMenu)

        applyInsets()
        setupTopBar()
        setupList()
        setupInput()
        setupKeyboardDismiss()

        updateEmptyState()
        updateSendButtonState()
    }

    private fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            applyTopBarInsets(systemBars)
            applyInputInsets(systemBars, ime)
            insets
        }
    }

    private fun applyTopBarInsets(systemBars: Insets) {
        val params = binding.topBar.layoutParams
        // The height grows by the status bar so the bar's content keeps its 48dp below it; for
        // example, a 72 px top inset at density 3 gives 216 px.
        params.height = systemBars.top + 48.dp
        binding.topBar.layoutParams = params
        binding.topBar.setPadding(
            binding.topBar.paddingLeft,
            systemBars.top,
            binding.topBar.paddingRight,
            binding.topBar.paddingBottom
        )
    }

    private fun applyInputInsets(systemBars: Insets, ime: Insets) {
        // The IME inset already includes the navigation bar, so the larger of the two is used.
        // For example, an IME bottom of 900 px over a 48 px bar gives 900 px, plus the 20dp base
        // margin.
        val bottomPadding = maxOf(ime.bottom, systemBars.bottom)
        val params = binding.inputContainer.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = bottomPadding + 20.dp
        binding.inputContainer.requestLayout()
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
        binding.tvTitle.text = "知识库测试"
    }

    private fun setupList() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.itemAnimator = null
    }

    private fun setupInput() {
        binding.etInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else {
                false
            }
        }

        binding.etInput.addTextChangedListener(SimpleTextWatcher {
            updateSendButtonState()
        })

        binding.btnSend.setOnClickListener { sendMessage() }
    }

    private fun setupKeyboardDismiss() {
        binding.root.setOnClickListener { hideKeyboard() }
        // Returning false lets the RecyclerView still scroll and take long presses after the
        // keyboard is hidden.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
    }

    private fun sendMessage() {
        val text = binding.etInput.text?.toString().orEmpty().trim()
        // Empty input, or a reply that is still streaming, makes this a no-op, so only one request
        // runs at a time.
        if (text.isEmpty() || isStreaming) return

        binding.etInput.setText("")
        hideKeyboard()

        val userMessage = TrainerTestChatMessage(
            id = "user-${System.currentTimeMillis()}",
            role = "user",
            content = text
        )
        messages.add(userMessage)

        val assistantId = "assistant-${System.currentTimeMillis()}"
        val assistantPlaceholder = TrainerTestChatMessage(
            id = assistantId,
            role = "assistant",
            content = ""
        )
        // The empty placeholder shows the adapter's thinking text until the first delta fills it.
        messages.add(assistantPlaceholder)
        adapter.submitList(messages.toList())
        updateEmptyState()
        scrollToBottom(true)

        isStreaming = true
        updateSendButtonState()

        // Empty messages are filtered out, so the new placeholder is not sent but the user text
        // just added is; for example, a first send of hi yields one entry with role user and
        // content hi.
        val history = messages.filter { it.content.isNotEmpty() }.map {
            mapOf("role" to it.role, "content" to it.content)
        }

        thread(name = "trainer-knowledge-test-stream") {
            // Holds the whole reply so far, and each UI update posts the full text, which replaces
            // the placeholder's content rather than appending to it.
            var accumulated = ""
            val result = runCatching {
                repository.sendTestChat(
                    messages = history,
                    onDelta = { delta ->
                        accumulated += delta
                        runOnUiThread {
                            updateAssistantMessage(assistantId, accumulated, null)
                            scrollToBottom(false)
                        }
                    },
                    onMetadata = { meta ->
                        val count = meta["sourcesCount"] as? Int
                        runOnUiThread {
                            updateAssistantMessage(assistantId, accumulated, count)
                        }
                    },
                    onComplete = {
                        runOnUiThread {
                            isStreaming = false
                            updateSendButtonState()
                            adapter.submitList(messages.toList())
                        }
                    }
                )
            }

            // The error path resets isStreaming itself, because onComplete may never run when
            // sendTestChat throws.
            result.exceptionOrNull()?.let { error ->
                runOnUiThread {
                    isStreaming = false
                    updateSendButtonState()
                    // Text that has already streamed is kept on failure, and only a reply with no
                    // text shows the error message.
                    val fallback = if (accumulated.isBlank()) {
                        "请求失败: ${error.message ?: "未知错误"}"
                    } else {
                        accumulated
                    }
                    updateAssistantMessage(assistantId, fallback, null)
                }
            }
        }
    }

    private fun updateAssistantMessage(id: String, content: String, sourcesCount: Int?) {
        val index = messages.indexOfFirst { it.id == id }
        // The message may have been deleted from the menu while it was streaming, and any later
        // updates for it are then dropped.
        if (index < 0) return
        val current = messages[index]
        messages[index] = current.copy(
            content = content,
            sourcesCount = sourcesCount ?: current.sourcesCount
        )
        adapter.submitList(messages.toList())
    }

    private fun updateSendButtonState() {
        val hasInput = binding.etInput.text?.isNotBlank() == true
        binding.btnSend.isEnabled = hasInput && !isStreaming
        // The button dims to 0.4 alpha whenever it is disabled, whether by empty input or by
        // streaming.
        binding.btnSend.alpha = if (binding.btnSend.isEnabled) 1f else 0.4f
        binding.etInput.isEnabled = !isStreaming
    }

    private fun updateEmptyState() {
        binding.emptyState.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun scrollToBottom(animated: Boolean) {
        if (messages.isEmpty()) return
        // Posting waits until the list just submitted is laid out; without animation, the smooth
        // scroll is followed by scrollToPositionWithOffset, which jumps to the last item at once.
        binding.recyclerView.post {
            binding.recyclerView.smoothScrollToPosition(messages.lastIndex)
            if (!animated) {
                val manager = binding.recyclerView.layoutManager as? LinearLayoutManager ?: return@post
                manager.scrollToPositionWithOffset(messages.lastIndex, 0)
            }
        }
    }

    private fun showMessageMenu(anchor: View, message: TrainerTestChatMessage) {
        // Blank messages, such as a placeholder still waiting for its first delta, get no menu.
        if (message.content.isBlank()) return
        val wrapper = ContextThemeWrapper(this, R.style.ThemeOverlay_RenneTro_PopupMenu)
        val popup = PopupMenu(wrapper, anchor)
        // Item ids 1 and 2 are matched below to copy and delete.
        popup.menu.add(0, 1, 0, "复制")
        popup.menu.add(0, 2, 1, "删除")
        popup.setOnMenuItemClickListener { itemMenu ->
            when (itemMenu.itemId) {
                1 -> {
                    val clipboard = getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText("message", message.content))
                    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
                    true
                }
                2 -> {
                    // Removes by id, so only this message goes; if the assistant reply is deleted
                    // mid-stream, updateAssistantMessage finds no index and stops updating it.
                    messages.removeAll { it.id == message.id }
                    adapter.submitList(messages.toList())
                    updateEmptyState()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Falls back to the input's window token when nothing has focus, and afterwards the input
        // also loses focus.
        val target = currentFocus ?: binding.etInput
        imm.hideSoftInputFromWindow(target.windowToken, 0)
        binding.etInput.clearFocus()
    }
}

// Converts a dp value to pixels using the system display density.
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
