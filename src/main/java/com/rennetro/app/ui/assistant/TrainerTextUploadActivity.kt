/*
 * Shows a searchable list of uploaded training texts, lets the user add a new text through a
 * separate input screen, and lets the user export or delete entries. onCreate wires up the views,
 * then loadHistory fetches records on a worker thread and hands them back on the UI thread. There,
 * applyFilter narrows them by the search query and feeds the adapter. Submitting inserts a local
 * placeholder at the top of records, drives a simulated progress bar, sends the text to the
 * repository off the main thread, and reloads the history when the result arrives. Every change to
 * records happens on the UI thread.
 */
package com.rennetro.app.ui.assistant

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityTrainerTextUploadBinding
import com.rennetro.app.ui.assistant.TrainerTextUploadRepository.TextHistoryItem
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

class TrainerTextUploadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrainerTextUploadBinding
    private lateinit var repository: TrainerTextUploadRepository
    private lateinit var adapter: TrainerTextHistoryAdapter
    /**
     * Holds the self-reposting progress step so stopParsingProgress can cancel it; it is null
     * whenever no step is scheduled.
     */
    private var parsingProgressRunnable: Runnable? = null
    /**
     * Unfiltered source list with the newest entry at index 0, because submitText inserts there;
     * loadHistory and the delete fallback replace it wholesale.
     */
    private var records: MutableList<TextHistoryItem> = mutableListOf()
    /**
     * Derived from records by applyFilter only; it is never edited directly.
     */
    private var filteredRecords: List<TextHistoryItem> = emptyList()
    /**
     * Stays true from submitText until finishSubmit, so a second add cannot start while a
     * submission is in flight.
     */
    private var isSubmitting = false

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val addTextLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val title = result.data?.getStringExtra("extra_title")
        val text = result.data?.getStringExtra("extra_text").orEmpty()
        // A cancelled or blank result never reaches submitText, but a null or blank title is still
        // accepted and resolved there.
        if (text.isBlank()) return@registerForActivityResult
        submitText(title, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; applyInsets then pads the top bar and the refresh
        // layout so nothing sits underneath them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(R.color.bg_page)
        window.navigationBarColor = getColor(R.color.bg_page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityTrainerTextUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = TrainerTextUploadRepository(this)
        // The adapter only calls back into this screen, with one handler for a row's download and
        // one for its delete.
        adapter = TrainerTextHistoryAdapter(
            ::downloadRecord,
            ::confirmDeleteRecord,
        )

        applyInsets()
        setupTopBar()
        setupIcons()
        setupList()
        setupSearch()
        setupKeyboardDismiss()
        setupRefresh()
        setProgressVisible(false)
        // The first load turns the spinner on explicitly, whereas pull-to-refresh already shows
        // its own spinner.
        loadHistory(showRefreshing = true)
    }

    private fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updatePadding(top = bars.top)
            binding.swipeRefresh.updatePadding(bottom = bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnAdd.setOnClickListener {
            if (isSubmitting) return@setOnClickListener
            addTextLauncher.launch(TrainerTextInputActivity.createIntent(this))
        }
    }

    private fun setupIcons() {
        loadSvgIcon(
            imageView = binding.ivSearchIcon,
            rawRes = R.raw.training_magnifyingglass,
            tintColorRes = R.color.text_secondary,
            sizeDp = 18,
        )
    }

    private fun setupList() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // Returning false lets the list still scroll on the same touch that closes the keyboard.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
    }

    private fun setupSearch() {
        binding.searchContainer.setOnClickListener { focusSearchField() }
        binding.ivSearchIcon.setOnClickListener { focusSearchField() }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // The filter reruns after every edit, so results update on each keystroke.
            override fun afterTextChanged(text: Editable?) = applyFilter()
        })
        // The search key only closes the keyboard, because filtering has already happened as the
        // user typed.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
    }

    private fun setupKeyboardDismiss() {
        binding.root.setOnClickListener { hideKeyboard() }
        binding.swipeRefresh.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
    }

    private fun setupRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            // The swipe gesture has already shown the indicator, so it is not set a second time
            // here.
            loadHistory(showRefreshing = false)
        }
    }

    private fun submitText(title: String?, text: String) {
        isSubmitting = true
        binding.btnAdd.isEnabled = false
        setProgressVisible(true)
        updateProgress(percent = 20, text = "正在提交文本...")
        // A title of " Notes " becomes "Notes", while a null or all-space title falls back to one
        // generated from the text.
        val resolvedTitle = title?.trim()?.takeIf { it.isNotEmpty() } ?: TrainerTextTitleHelper.generateTitle(text)
        // This placeholder appears in the list at once and is dropped when loadHistory later
        // replaces records with the server's list.
        records.add(
            0,
            TextHistoryItem(
                "local-${System.currentTimeMillis()}",
                resolvedTitle,
                text,
                null,
            ),
        )
        applyFilter()
        beginParsingProgress()

        // ingestText blocks, so it runs on this worker thread; its Result holds either a response
        // with a success flag or the thrown failure.
        thread(name = "trainer-ingest-text") {
            val result = repository.ingestText(text, resolvedTitle)
            // The draft is only cleared once the server accepted the text.
            val cleanupError = result.getOrNull()
                ?.takeIf { it.success }
                ?.let { repository.deleteDraft().exceptionOrNull()?.message }
            // All view and records updates move back to the UI thread.
            runOnUiThread {
                result.onSuccess { ingest ->
                    if (ingest.success) {
                        updateProgress(percent = 100, text = "提交成功，正在刷新列表...")
                        if (!cleanupError.isNullOrBlank()) {
                            Toast.makeText(this, "文本已提交，但草稿清理失败", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // A response whose success flag is false still ends the submission and
                        // reloads the list, so the placeholder gives way to the server's state.
                        showAlert("提交失败", ingest.error ?: "未知错误")
                    }
                    // finishSubmit runs before the reload, so the add button is usable again even
                    // while the list is still refreshing.
                    finishSubmit()
                    loadHistory(showRefreshing = false)
                }.onFailure { error ->
                    finishSubmit()
                    loadHistory(showRefreshing = false)
                    showAlert("提交失败", error.message ?: "提交失败")
                }
            }
        }
    }

    private fun finishSubmit() {
        isSubmitting = false
        binding.btnAdd.isEnabled = true
        stopParsingProgress()
        // The 350 ms delay keeps the final progress text visible briefly before the container
        // hides and resets.
        binding.progressContainer.postDelayed({
            setProgressVisible(false)
        }, 350)
    }

    private fun loadHistory(showRefreshing: Boolean) {
        hideKeyboard()
        if (showRefreshing) {
            binding.swipeRefresh.isRefreshing = true
        }
        thread(name = "trainer-load-text-history") {
            val result = repository.fetchTextHistory()
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                result.onSuccess { items ->
                    records = items.toMutableList()
                    applyFilter()
                }.onFailure { error ->
                    applyFilter()
                    val message = error.message ?: getString(R.string.network_error)
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun applyFilter() {
        // The query is trimmed and lower-cased with Locale.ROOT, so matching does not depend on
        // the device locale; for example, " Foo " matches the title "my foo notes".
        val query = binding.etSearch.text?.toString().orEmpty().trim().lowercase(Locale.ROOT)
        filteredRecords = if (query.isEmpty()) {
            records.toList()
        } else {
            // An item matches if either its title or its preview contains the query.
            records.filter {
                it.title.lowercase(Locale.ROOT).contains(query) ||
                    it.preview.lowercase(Locale.ROOT).contains(query)
            }
        }
        adapter.submitList(filteredRecords.toList())
        // The empty view shows both when nothing is loaded and when the query matches nothing.
        binding.tvEmpty.visibility = if (filteredRecords.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun setProgressVisible(visible: Boolean) {
        binding.progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            // The bar resets to zero so the next submission does not start from the previous
            // value.
            binding.progressBar.progress = 0
            binding.tvProgress.text = ""
        }
    }

    private fun updateProgress(percent: Int, text: String) {
        binding.tvProgress.text = text
        // Animated set, so the jumps to 20, 30 and 100 glide rather than snap.
        binding.progressBar.setProgress(percent, true)
    }

    private fun beginParsingProgress() {
        updateProgress(percent = 30, text = "正在处理文本...")
        // Any previous runnable is cancelled first, so two stepping loops never run at once.
        stopParsingProgress()
        // Advances the bar step by step up to 90% while the text is being processed.
        parsingProgressRunnable = object : Runnable {
            override fun run() {
                // Starting from 30, the bar climbs 34, 38, … 90 in 15 steps of 350 ms (about 5.25
                // s). It never passes 90 on its own, so 100 is shown only after a successful
                // response.
                val next = minOf(binding.progressBar.progress + 4, 90)
                binding.progressBar.progress = next
                // Reposting stops at 90; the loop is also cancelled earlier by
                // stopParsingProgress.
                if (next < 90) {
                    binding.progressBar.postDelayed(this, 350)
                }
            }
        }
        binding.progressBar.postDelayed(parsingProgressRunnable!!, 350)
    }

    private fun stopParsingProgress() {
        parsingProgressRunnable?.let { binding.progressBar.removeCallbacks(it) }
        parsingProgressRunnable = null
    }

    private fun downloadRecord(record: TextHistoryItem) {
        // Export and save are chained, and a failure in the export step shows an alert without
        // touching storage.
        repository.exportTextHistory(record.title, record.rawText)
            .onSuccess { exported ->
                saveTextToDevice(
                    bytes = exported.data,
                    fileName = exported.fileName,
                    contentType = exported.contentType,
                )
            }
            .onFailure { showAlert("下载失败", it.message ?: "下载失败") }
    }

    private fun saveTextToDevice(bytes: ByteArray, fileName: String, contentType: String) {
        runCatching {
            // Below Q the file is written directly into the public Downloads/RenneTro folder. From
            // Q onward it goes through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val publicDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "RenneTro",
                )
                // If the folder cannot be created, writeBytes throws and runCatching turns the
                // failure into the alert.
                publicDir.mkdirs()
                File(publicDir, fileName).writeBytes(bytes)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, contentType)
                    put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/RenneTro")
                    // While IS_PENDING is 1 the entry stays hidden from other apps; it is cleared
                    // only after the bytes are written.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                // error() throws inside runCatching, so a failed insert ends in the same alert as
                // a failed write.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: error("无法创建下载文件")
                try {
                    // A null stream counts as a failure, so that case also goes through the delete
                    // path.
                    contentResolver.openOutputStream(uri)?.use { output -> output.write(bytes) }
                        ?: error("无法写入下载文件")
                    values.clear()
                    values.put(MediaStore.Downloads.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                } catch (e: Exception) {
                    // Drop the pending entry so no empty file is left behind.
                    contentResolver.delete(uri, null, null)
                    throw e
                }
            }
            // The toast appears only if neither branch threw.
            Toast.makeText(this, "已下载到手机：$fileName", Toast.LENGTH_SHORT).show()
        }.onFailure {
            // Every failure in either branch shows the same generic message, and the exception's
            // own message is not shown.
            showAlert("导出失败", "文件写入本地失败")
        }
    }

    private fun confirmDeleteRecord(record: TextHistoryItem) {
        // The index is taken before the dialog opens and serves as a fast path once the deletion
        // succeeds.
        val currentIndex = records.indexOfFirst { it.id == record.id }
        // An item no longer in records gets no dialog.
        if (currentIndex < 0) return
        AlertDialog.Builder(this)
            .setTitle("删除文本")
            .setMessage("确定删除「${record.title}」吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                thread(name = "trainer-delete-text") {
                    val result = repository.deleteTextHistory(record.id)
                    runOnUiThread {
                        result.onSuccess {
                            // While the dialog or request was pending, records may have been
                            // reloaded or shifted by a new entry at index 0, so the stored index
                            // is used only if it still holds the same id.
                            if (currentIndex < records.size && records[currentIndex].id == record.id) {
                                records.removeAt(currentIndex)
                            } else {
                                records = records.filter { it.id != record.id }.toMutableList()
                            }
                            applyFilter()
                        }.onFailure {
                            // On failure records is left untouched, so the row stays visible.
                            showAlert("删除失败", it.message ?: "删除失败")
                        }
                    }
                }
            }
            .show()
    }

    private fun focusSearchField() {
        binding.etSearch.requestFocus()
        // The cursor goes to the end of the existing query.
        binding.etSearch.setSelection(binding.etSearch.text?.length ?: 0)
        showKeyboard()
    }

    private fun showKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Posting defers the call until focus has settled, so showSoftInput has a focused view to
        // attach to.
        binding.etSearch.post {
            imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // When nothing has focus, the search field's window token is used instead.
        imm.hideSoftInputFromWindow((currentFocus ?: binding.etSearch).windowToken, 0)
        binding.etSearch.clearFocus()
    }

    private fun showAlert(title: String, message: String) {
        // Background callbacks can arrive after the screen has started finishing, and no dialog is
        // shown then.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }

    private fun loadSvgIcon(
        imageView: ImageView,
        @RawRes rawRes: Int,
        @ColorRes tintColorRes: Int,
        sizeDp: Int,
    ) {
        runCatching {
            // The icon is tinted by rewriting its black fill and stroke attributes to the color's
            // hex value, and a 0.85 fill opacity is forced to fully opaque.
            val svgText = resources.openRawResource(rawRes)
                .bufferedReader()
                .use { it.readText() }
                .replace("fill=\"black\"", "fill=\"${colorHex(tintColorRes)}\"")
                .replace("stroke=\"black\"", "stroke=\"${colorHex(tintColorRes)}\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            // For example, 18 dp at density 2.75 gives 49.5, which truncates to 49 px; the result
            // never drops below 1.
            val sizePx = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            val svg = SVG.getFromString(svgText).apply {
                documentWidth = sizePx.toFloat()
                documentHeight = sizePx.toFloat()
            }
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            svg.renderToCanvas(canvas)
            imageView.setImageBitmap(bitmap)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // The tint list is cleared so the colors already baked into the bitmap are not tinted
            // again.
            imageView.imageTintList = null
        }.onFailure {
            // If loading or parsing fails, the icon is left blank.
            imageView.setImageDrawable(null)
        }
    }

    private fun colorHex(@ColorRes colorRes: Int): String {
        // The mask drops the alpha byte, so 0xFF757575 becomes "#757575", which is the six-digit
        // form the SVG attributes need.
        return String.format("#%06X", 0xFFFFFF and getColor(colorRes))
    }

    companion object {
        /**
         * Other screens build the launch intent through this method, and it takes no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, TrainerTextUploadActivity::class.java)
        }
    }
}
