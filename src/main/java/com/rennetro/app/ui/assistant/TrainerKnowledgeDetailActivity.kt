/*
 * Shows one knowledge item's metadata and text, lets the user edit its content, and saves the edit
 * back. The title and metadata render at once from the extras that createIntent puts, and then the
 * full item loads on a worker thread through TrainerKnowledgeBaseRepository and is kept in
 * detailItem. isEditingContentMode switches between a read-only preview and an editor that holds
 * the raw content. It also drives the top-bar buttons, the editor's focus flags and the card's
 * bottom margin. A successful save replaces detailItem, returns to the preview and sets RESULT_OK
 * with the item's id.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityTrainerKnowledgeDetailBinding
import kotlin.concurrent.thread

class TrainerKnowledgeDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrainerKnowledgeDetailBinding
    private lateinit var repository: TrainerKnowledgeBaseRepository

    /**
     * Filled from the intent with orEmpty, and a blank id or name ends the activity in onCreate.
     */
    private lateinit var sourceId: String
    private lateinit var sourceName: String
    private var source: String? = null
    private var sourceUrl: String? = null
    private var sourceStatus: String? = null

    private var isEditingContentMode = false
    /**
     * Holds the item loaded from the server, or the one built after a save; it stays null until
     * the preview loads, and every reader falls back to the intent extras.
     */
    private var detailItem: TrainerKnowledgeBaseRepository.KnowledgeDetailItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, which is why applyInsets pads the top bar and sets
        // the card's bottom margin by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(android.R.color.white)
        window.navigationBarColor = getColor(android.R.color.white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        sourceId = intent.getStringExtra(EXTRA_ID).orEmpty()
        sourceName = intent.getStringExtra(EXTRA_NAME).orEmpty()
        source = intent.getStringExtra(EXTRA_SOURCE)
        sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        sourceStatus = intent.getStringExtra(EXTRA_STATUS)

        if (sourceId.isBlank() || sourceName.isBlank()) {
            // Returning before inflate leaves binding and repository uninitialized, and none of
            // the later setup runs.
            finish()
            return
        }

        binding = ActivityTrainerKnowledgeDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = TrainerKnowledgeBaseRepository(this)

        applyInsets()
        setupTopBar()
        setupViews()
        updateNavigationActions()
        loadPreview()
    }

    private fun applyInsets() {
        // The listener runs again on every insets dispatch, such as the keyboard opening or
        // closing; entering edit mode shows the keyboard, and that dispatch is what moves the
        // card.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            binding.topBar.updatePadding(top = systemBars.top)

            // The IME inset already includes the navigation bar, so the larger of the two is used.
            // For example, an IME inset of 900 with a 48 bar bottom gives 900. With the keyboard
            // hidden, the IME inset is 0 and the bar's 48 is used.
            val keyboardInset = maxOf(imeInsets.bottom, systemBars.bottom)
            (binding.contentCard.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // isEditingContentMode is read each time insets are dispatched, so the card
                // follows the keyboard only while editing and otherwise keeps 16dp above the bar.
                bottomMargin = if (isEditingContentMode) keyboardInset + 12.dp else systemBars.bottom + 16.dp
            }
            // The margin is changed on the existing layout params, so requestLayout is needed for
            // the change to take effect.
            binding.contentCard.requestLayout()
            insets
        }
    }

    private fun setupTopBar() {
        binding.tvTitle.text = sourceName
        binding.btnBack.setOnClickListener { finish() }
        binding.btnEdit.setOnClickListener { editTapped() }
        binding.btnSave.setOnClickListener { saveTapped() }
        binding.btnCancel.setOnClickListener { cancelTapped() }
    }

    private fun setupViews() {
        binding.btnOpenLink.setOnClickListener { openLinkTapped() }
        binding.root.setOnClickListener { hideKeyboard() }
        binding.contentScroll.isFillViewport = true
        setEditorEditingEnabled(false)
    }

    private fun loadPreview() {
        // Placeholder text and metadata show while the request runs; renderMeta(null) uses only
        // the intent values.
        binding.contentEditor.setText("正在加载预览内容...")
        renderMeta(null)

        thread(name = "trainer-load-knowledge-preview") {
            val result = repository.fetchKnowledgePreview(sourceId)
            // Results are applied on the UI thread, because the repository call runs on the worker
            // and views must be touched from the main thread.
            runOnUiThread {
                result.onSuccess { item ->
                    detailItem = item
                    renderMeta(item)
                    val text = displayText(item)
                    binding.contentEditor.setText(text.ifBlank { "（无内容）" })
                }.onFailure { err ->
                    binding.contentEditor.setText("加载失败：${err.message ?: "未知错误"}")
                }
            }
        }
    }

    private fun renderMeta(item: TrainerKnowledgeBaseRepository.KnowledgeDetailItem?) {
        // Each field prefers the loaded item and falls back to the intent extra; the status
        // appears as its raw string, while the source goes through sourceLabel.
        val name = item?.name ?: sourceName
        val itemSource = item?.source ?: source
        val sourceLabel = sourceLabel(itemSource)
        val status = item?.status ?: sourceStatus ?: "未知"
        // Length prefers the server's contentLength, then the HTML length, then the plain text
        // length, and otherwise 0; it is shown in thousands with one decimal, so 2345 displays as
        // 2.3K and 0 as 0.0K.
        val contentLength = item?.contentLength ?: item?.htmlContent?.length ?: item?.plainText?.length ?: 0

        binding.tvMeta.text = "名称：$name\n来源：$sourceLabel\n状态：$status\n内容长度：${"%.1f".format(contentLength / 1000.0)}K 字"

        val link = item?.sourceUrl ?: sourceUrl
        // The link button shows only for url items whose link, from the item or the extra, is not
        // blank.
        val showLinkButton = itemSource == "url" && !link.isNullOrBlank()
        binding.btnOpenLink.visibility = if (showLinkButton) View.VISIBLE else View.GONE
    }

    private fun displayText(item: TrainerKnowledgeBaseRepository.KnowledgeDetailItem?): String {
        item ?: return ""
        val plain = item.plainText?.trim().orEmpty()
        if (plain.isNotEmpty()) return plain
        // For example, two tagged paragraphs holding a and b&nbsp;c become the single line a b c.
        val html = item.htmlContent ?: return ""
        // Strips tags and &nbsp;, then collapses all whitespace, including newlines, so the
        // preview is a single line.
        return html.replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun updateNavigationActions() {
        binding.btnEdit.visibility = if (isEditingContentMode) View.GONE else View.VISIBLE
        binding.btnSave.visibility = if (isEditingContentMode) View.VISIBLE else View.GONE
        binding.btnCancel.visibility = if (isEditingContentMode) View.VISIBLE else View.GONE
    }

    private fun editTapped() {
        isEditingContentMode = true
        setEditorEditingEnabled(true)
        // Editing starts from the raw HTML when there is any, so its tags become editable text;
        // with no loaded item, the editor keeps whatever it already shows, such as the loading or
        // failure message.
        binding.contentEditor.setText(detailItem?.htmlContent ?: detailItem?.plainText ?: binding.contentEditor.text)
        binding.contentEditor.requestFocus()
        showKeyboard()
        updateNavigationActions()
    }

    private fun cancelTapped() {
        isEditingContentMode = false
        hideKeyboard()
        binding.contentEditor.clearFocus()
        setEditorEditingEnabled(false)
        val preview = displayText(detailItem)
        // Cancel discards the edit by rebuilding the preview from detailItem, and nothing is sent.
        binding.contentEditor.setText(preview.ifBlank { "（无内容）" })
        updateNavigationActions()
    }

    private fun saveTapped() {
        // Content is trimmed before both the check and the request, so whitespace-only input is
        // rejected and surrounding whitespace is never saved.
        val content = binding.contentEditor.text?.toString().orEmpty().trim()
        if (content.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("内容不能为空")
                .setPositiveButton(getString(R.string.ok), null)
                .show()
            return
        }
        // Edit, save and cancel stay disabled during the request, so no second save or cancel can
        // overlap it.
        setActionButtonsEnabled(false)

        thread(name = "trainer-update-knowledge") {
            // A 2xx reply can still report success as false, which is a failure too.
            val result = repository.updateKnowledgeItem(sourceId, content)
                .mapCatching { if (it.success) it else throw IllegalStateException(it.error ?: "保存失败") }
            runOnUiThread {
                // A reply that arrives after the activity closed is dropped, including the step
                // that re-enables the buttons.
                if (isFinishing || isDestroyed) return@runOnUiThread
                setActionButtonsEnabled(true)
                // When the item is built from the edit, plainText keeps the content's whitespace
                // and only loses its tags, and contentLength counts every character including
                // tags, so a 20-character paragraph wrapped in p tags counts 27.
                result.onSuccess { data ->
                    // Build the local item from the edited content when the server returns none
                    detailItem = data.item ?: TrainerKnowledgeBaseRepository.KnowledgeDetailItem(
                        id = sourceId,
                        name = detailItem?.name ?: sourceName,
                        source = detailItem?.source ?: source,
                        sourceUrl = detailItem?.sourceUrl ?: sourceUrl,
                        status = detailItem?.status ?: sourceStatus,
                        htmlContent = content,
                        plainText = content.replace(Regex("<[^>]+>"), ""),
                        contentLength = content.length,
                        createdAt = detailItem?.createdAt
                    )
                    isEditingContentMode = false
                    hideKeyboard()
                    binding.contentEditor.clearFocus()
                    setEditorEditingEnabled(false)
                    renderMeta(detailItem)
                    binding.contentEditor.setText(displayText(detailItem))
                    updateNavigationActions()
                    // The result is set on each successful save, so the caller receives
                    // EXTRA_UPDATED_ID even when the user leaves later with the back button.
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_UPDATED_ID, sourceId))
                }.onFailure { err ->
                    AlertDialog.Builder(this)
                        .setTitle("保存失败")
                        .setMessage(err.message ?: "保存失败")
                        .setPositiveButton(getString(R.string.ok), null)
                        .show()
                }
            }
        }
    }

    private fun openLinkTapped() {
        // Prefers the loaded item's URL over the extra and does nothing when neither exists; a
        // failing parse also returns without feedback.
        val url = detailItem?.sourceUrl ?: sourceUrl ?: return
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        // startActivity throws when no app handles the URI, and that failure becomes a short
        // toast.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure {
            Toast.makeText(this, "打开失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun sourceLabel(source: String?): String = when (source) {
        "file" -> "文件"
        "url" -> "网址"
        "text" -> "文本"
        else -> "未知"
    }

    private fun setActionButtonsEnabled(enabled: Boolean) {
        binding.btnSave.isEnabled = enabled
        binding.btnCancel.isEnabled = enabled
        binding.btnEdit.isEnabled = enabled
    }

    /**
     * With every flag off, the EditText behaves as read-only text that takes no focus and raises
     * no keyboard. Its own background is removed in both modes, and the card's drawable shows
     * which mode is active.
     */
    private fun setEditorEditingEnabled(enabled: Boolean) {
        binding.contentEditor.isEnabled = enabled
        binding.contentEditor.isFocusable = enabled
        binding.contentEditor.isFocusableInTouchMode = enabled
        binding.contentEditor.isClickable = enabled
        binding.contentEditor.isLongClickable = enabled
        binding.contentEditor.isCursorVisible = enabled
        binding.contentEditor.showSoftInputOnFocus = enabled
        binding.contentEditor.background = null
        binding.contentCard.background = getDrawable(
            if (enabled) R.drawable.bg_trainer_knowledge_editor_editing else R.drawable.bg_trainer_knowledge_editor
        )
    }

    private fun showKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Posting lets the focus from requestFocus settle before the keyboard is requested.
        binding.contentEditor.post {
            imm.showSoftInput(binding.contentEditor, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        imm.hideSoftInputFromWindow(binding.contentEditor.windowToken, 0)
    }

    companion object {
        /**
         * Public so that a caller reading this activity's result can get the id of the updated
         * item.
         */
        const val EXTRA_UPDATED_ID = "extra_updated_id"

        private const val EXTRA_ID = "extra_id"
        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_SOURCE = "extra_source"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_STATUS = "extra_status"

        /**
         * Carries the list row's display name and status, which the activity shows before the
         * preview has loaded.
         */
        fun createIntent(
            context: Context,
            item: TrainerKnowledgeBaseRepository.KnowledgeItem
        ): Intent {
            return Intent(context, TrainerKnowledgeDetailActivity::class.java)
                .putExtra(EXTRA_ID, item.id)
                .putExtra(EXTRA_NAME, item.displayName)
                .putExtra(EXTRA_SOURCE, item.source)
                .putExtra(EXTRA_SOURCE_URL, item.sourceUrl)
                .putExtra(EXTRA_STATUS, item.displayStatus)
        }
    }
}

/**
 * Truncates instead of rounding and uses the system density; for example, 12dp at density 2.625 is
 * 31.5 and becomes 31.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
