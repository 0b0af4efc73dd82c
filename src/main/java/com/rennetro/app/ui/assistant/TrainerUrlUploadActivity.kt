/*
 * Lets the user submit web addresses for ingestion, lists the address history, opens entries in
 * another app and deletes them through a swipe-revealed button. A submission first inserts a local
 * "processing" placeholder row, then calls the repository on a background thread; on success the
 * whole list is reloaded from the repository, otherwise the placeholder is marked failed. The
 * shared state `records` and `openedItemId` is changed only on the UI thread, and the list is
 * redrawn after each change through renderRecords. Every repository call runs on a plain `thread`
 * and posts its result back with runOnUiThread. The progress bar is simulated locally, because the
 * repository reports no real progress.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityTrainerUrlUploadBinding
import com.rennetro.app.databinding.ItemTrainerUrlHistoryBinding
import com.rennetro.app.ui.assistant.TrainerUrlUploadRepository.UrlHistoryItem
import kotlin.concurrent.thread

class TrainerUrlUploadActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, TrainerUrlUploadActivity::class.java)
        }
    }

    private lateinit var binding: ActivityTrainerUrlUploadBinding
    private lateinit var repository: TrainerUrlUploadRepository
    private lateinit var adapter: TrainerUrlHistoryAdapter

    /**
     * Mirror of the rows shown in the list. loadHistory replaces it wholesale, while submit,
     * status update and delete change it in place.
     */
    private var records: MutableList<UrlHistoryItem> = mutableListOf()
    /**
     * Id of the one row whose delete button is revealed, or null when no row is open; only one row
     * can be open at a time.
     */
    private var openedItemId: String? = null
    /**
     * Blocks a second submission while an ingest call is still running. It is reset on the UI
     * thread when the call returns.
     */
    private var isSubmitting = false

    /**
     * Delete button width in pixels: 84 dp times density, so a density of 3.0 gives 252 px. It is
     * lazy because resources are read on first use.
     */
    private val deleteRevealWidth by lazy {
        (84 * resources.displayMetrics.density).toInt()
    }
    /**
     * Kept so the repeating progress tick can be removed before a new one starts or when work
     * ends.
     */
    private var parsingProgressRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draws the activity edge to edge; applyInsets then pads the views so content clears the
        // system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(R.color.bg_page)
        window.navigationBarColor = getColor(R.color.bg_page)
        // The contrast-enforcement property exists only from API 29, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityTrainerUrlUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = TrainerUrlUploadRepository(this)
        adapter = TrainerUrlHistoryAdapter(
            onOpen = { openRecord(it) },
            onDelete = { confirmDeleteRecord(it) },
        )

        // The adapter is built above because setupList attaches it to the RecyclerView.
        applyInsets()
        setupTopBar()
        setupInput()
        setupList()
        setupRefresh()
        setupKeyboardDismiss()

        setProgressVisible(false)
        loadHistory(showRefreshing = true)
    }

    private fun applyInsets() {
        // Pads the top bar by the status bar height and the refresh layout by the navigation bar
        // height. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updatePadding(top = systemBars.top)
            binding.swipeRefresh.updatePadding(bottom = systemBars.bottom)
            insets
        }
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
    }

    private fun setupInput() {
        binding.btnSubmit.setOnClickListener { submitUrl() }
        // Lets the keyboard's send action submit, like the button does; any other action is left
        // to the default handling.
        binding.etUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
                submitUrl()
                true
            } else {
                false
            }
        }
    }

    private fun setupList() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // Returns false, so the touch still reaches the list for scrolling and swiping after
        // closing the open row and hiding the keyboard.
        binding.recyclerView.setOnTouchListener { _, _ ->
            closeOpenedItem()
            hideKeyboard()
            false
        }

        // Drag flags of 0 turn off reordering, and only a left swipe is recognised.
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT,
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // A swipe toggles the revealed delete button instead of removing the row
                val position = viewHolder.bindingAdapterPosition
                // The adapter position can be NO_POSITION, or past the end if the list was just
                // replaced, so both cases are ignored.
                if (position != RecyclerView.NO_POSITION && position < records.size) {
                    val item = records[position]
                    openedItemId = if (openedItemId == item.id) null else item.id
                }
                // Pushes the new openedItemId to the adapter, so the row is drawn open or closed
                // rather than removed.
                renderRecords()
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean,
            ) {
                // Binding fails if the item view is not this row layout. runCatching turns that
                // into null, so such views get the default drawing.
                val row = runCatching { ItemTrainerUrlHistoryBinding.bind(viewHolder.itemView) }.getOrNull()
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && row != null) {
                    // Limits the slide to the button width. With a width of 252, a dX of -500
                    // gives -252, and any rightward dX gives 0.
                    val clampedX = dX.coerceIn(-deleteRevealWidth.toFloat(), 0f)
                    row.btnDelete.visibility = View.VISIBLE
                    row.cardSurface.translationX = clampedX
                } else {
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive,
                    )
                }
            }

            // A row counts as swiped after moving 18% of its width.
            override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.18f

            // Both velocity values are raised fourfold, so a quick fling alone is less likely to
            // trigger the swipe.
            override fun getSwipeVelocityThreshold(defaultValue: Float): Float = defaultValue * 4

            override fun getSwipeEscapeVelocity(defaultValue: Float): Float = defaultValue * 4

            // Runs when the gesture ends. It animates the card over 140 ms to the open or closed
            // position set by openedItemId and shows or hides the button to match.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                val row = runCatching { ItemTrainerUrlHistoryBinding.bind(viewHolder.itemView) }.getOrNull() ?: return
                // getOrNull covers a position of -1 or a stale index; the row then closes.
                val item = records.getOrNull(viewHolder.bindingAdapterPosition)
                val isOpened = item != null && item.id == openedItemId
                row.cardSurface.animate()
                    .translationX(if (isOpened) -deleteRevealWidth.toFloat() else 0f)
                    .setDuration(140)
                    .start()
                row.btnDelete.visibility = if (isOpened) View.VISIBLE else View.GONE
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(binding.recyclerView)
    }

    private fun setupRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            loadHistory(showRefreshing = false)
        }
    }

    private fun setupKeyboardDismiss() {
        // Acts only on ACTION_DOWN and returns false, so touches on the root still go through
        // normally.
        binding.root.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                closeOpenedItem()
                hideKeyboard()
            }
            false
        }
        // Has no action check, so every touch event on the refresh layout closes the open row and
        // hides the keyboard.
        binding.swipeRefresh.setOnTouchListener { _, _ ->
            closeOpenedItem()
            hideKeyboard()
            false
        }
    }

    private fun submitUrl() {
        val rawUrl = binding.etUrl.text?.toString().orEmpty().trim()
        if (rawUrl.isBlank()) {
            showAlert("提示", "请输入网址")
            return
        }

        val normalizedUrl = if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
            rawUrl
        } else {
            "https://$rawUrl"
        }
        // Rejects input from which Uri parsing yields no host.
        val uri = runCatching { Uri.parse(normalizedUrl) }.getOrNull()
        val host = uri?.host
        if (host.isNullOrBlank()) {
            showAlert("错误", "网址格式不正确")
            return
        }

        // Checked after validation, so blank or malformed input still shows its alert while a
        // submission is running.
        if (isSubmitting) return
        isSubmitting = true
        binding.btnSubmit.isEnabled = false
        hideKeyboard()

        // The timestamp id marks the placeholder row at the top of the list, so its status can be
        // found later.
        val tempId = "local-${System.currentTimeMillis()}"
        records.add(0, UrlHistoryItem(tempId, normalizedUrl, host, "processing", null))
        renderRecords()
        binding.etUrl.setText("")
        setProgressVisible(true)
        updateProgress(progress = 18, text = "正在提交网址...")
        beginParsingProgress()

        thread(name = "trainer-ingest-url") {
            val result = repository.ingestUrl(normalizedUrl)
            runOnUiThread {
                isSubmitting = false
                binding.btnSubmit.isEnabled = true
                result.onSuccess { response ->
                    if (response.success) {
                        updateProgress(progress = 100, text = "处理完成，正在刷新列表...")
                        loadHistory(showRefreshing = false)
                    } else {
                        updateRecordStatus(tempId, "failed")
                        showAlert("提取失败", response.error ?: "无法解析该网页")
                    }
                    // Runs after either body outcome, which stops the tick and hides the bar.
                    finishProgress()
                }.onFailure { error ->
                    updateRecordStatus(tempId, "failed")
                    finishProgress()
                    showAlert("提交失败", error.message ?: "提交失败")
                }
            }
        }
    }

    /**
     * Does nothing if the id is no longer in `records`, for example after a history reload.
     */
    private fun updateRecordStatus(tempId: String, status: String) {
        val index = records.indexOfFirst { it.id == tempId }
        if (index < 0) return
        val current = records[index]
        records[index] = current.copy(status = status)
        renderRecords()
    }

    private fun loadHistory(showRefreshing: Boolean) {
        hideKeyboard()
        // Pull-to-refresh passes false because the layout already shows its own spinner; the first
        // load sets it by hand.
        if (showRefreshing) {
            binding.swipeRefresh.isRefreshing = true
        }
        thread(name = "trainer-load-url-history") {
            val result = repository.fetchUrlHistory()
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                result.onSuccess { items ->
                    records = items.toMutableList()
                    renderRecords()
                }.onFailure { error ->
                    renderRecords()
                    showMiniToast(error.message ?: getString(R.string.network_error))
                }
            }
        }
    }

    private fun renderRecords() {
        // Passes a copy, so later in-place edits to `records` do not change the list the adapter
        // already holds.
        adapter.submitList(records.toList())
        adapter.openedItemId = openedItemId
        binding.tvEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Cancelling or pressing the negative button redraws the list, so the swiped row goes back to
     * its open or closed state.
     */
    private fun confirmDeleteRecord(record: UrlHistoryItem) {
        AlertDialog.Builder(this)
            .setTitle("删除网址")
            .setMessage("确定删除该网址，以及关联的知识库内容吗？")
            .setNegativeButton("取消") { _, _ -> renderRecords() }
            .setPositiveButton("删除") { _, _ -> deleteRecord(record) }
            .setOnCancelListener { renderRecords() }
            .show()
    }

    private fun deleteRecord(record: UrlHistoryItem) {
        thread(name = "trainer-delete-url") {
            val result = repository.deleteUrlHistory(record.id)
            runOnUiThread {
                result.onSuccess {
                    // The deleted row was the open one, so the reveal state is cleared along with
                    // it.
                    openedItemId = null
                    records.removeAll { it.id == record.id }
                    renderRecords()
                    Snackbar.make(binding.root, "已删除网址及关联知识", Snackbar.LENGTH_SHORT).show()
                }.onFailure { error ->
                    renderRecords()
                    showAlert("删除失败", error.message ?: "删除失败")
                }
            }
        }
    }

    private fun openRecord(record: UrlHistoryItem) {
        closeOpenedItem()
        val uri = runCatching { Uri.parse(record.url) }.getOrNull()
        // An entry with no scheme cannot form a view intent, so it is reported as malformed.
        if (uri == null || uri.scheme.isNullOrBlank()) {
            showAlert("打开失败", "网址格式不正确")
            return
        }
        // startActivity throws when no app can handle the address; runCatching turns that into the
        // same alert.
        val opened = runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.isSuccess
        if (!opened) {
            showAlert("打开失败", "网址格式不正确")
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        binding.progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
        // Hiding also resets the bar and label, so the next submission starts from empty.
        if (!visible) {
            binding.progressBar.progress = 0
            binding.tvProgress.text = ""
        }
    }

    private fun updateProgress(progress: Int, text: String) {
        binding.tvProgress.text = text
        binding.progressBar.setProgress(progress, true)
    }

    /**
     * Starts at 32 and, every 350 ms, adds 4 up to a cap of 90: 36, 40, … 88, then 90. That is 15
     * ticks, about 5.25 s. Any earlier tick is removed first, so two loops never run at once.
     */
    private fun beginParsingProgress() {
        updateProgress(progress = 32, text = "正在解析网页内容...")
        stopParsingProgress()
        val runnable = object : Runnable {
            override fun run() {
                // Reads the bar's current value, so the ticks continue from whatever
                // updateProgress set last.
                val nextProgress = minOf(binding.progressBar.progress + 4, 90)
                binding.progressBar.progress = nextProgress
                if (nextProgress < 90) {
                    binding.progressBar.postDelayed(this, 350)
                }
            }
        }
        parsingProgressRunnable = runnable
        binding.progressBar.postDelayed(runnable, 350)
    }

    private fun finishProgress() {
        stopParsingProgress()
        // The 350 ms delay keeps the last value on screen briefly before the bar is hidden and
        // reset.
        binding.progressContainer.postDelayed({ setProgressVisible(false) }, 350)
    }

    private fun stopParsingProgress() {
        parsingProgressRunnable?.let { binding.progressBar.removeCallbacks(it) }
        parsingProgressRunnable = null
    }

    private fun showMiniToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun closeOpenedItem() {
        // Skips the redraw when no row is open.
        if (openedItemId == null) return
        openedItemId = null
        renderRecords()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Falls back to the input field's window token when nothing has focus.
        val focusedView = currentFocus ?: binding.etUrl
        imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
        binding.etUrl.clearFocus()
    }

    private fun showAlert(title: String, message: String) {
        // Results arrive from background threads, possibly after the activity has started closing,
        // and a dialog then must not be shown.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }

}
