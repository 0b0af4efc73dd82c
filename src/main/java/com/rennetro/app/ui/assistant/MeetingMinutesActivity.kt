/*
 * Shows the meeting-minutes history as a searchable, paged list with rename and delete, and offers
 * two ways to start a meeting: a live microphone recording or an imported audio/video file.
 * onCreate wires the views and then calls resetAndLoadData. History pages are fetched from the
 * repository on worker threads and merged into allMeetings on the UI thread. applyFilter then
 * derives filteredMeetings from searchText, and renderMeetings pushes that list to the adapter and
 * sizes the list view. loadGeneration discards stale page results, while isLoadingMeetings and
 * isMutatingMeeting keep at most one load and one rename/delete running at a time.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityMeetingMinutesBinding
import com.rennetro.app.ui.assistant.MeetingMinutesRepository.MeetingHistoryItem
import com.rennetro.app.ui.info.ChatFilePickerActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.ranges.coerceAtLeast
import com.rennetro.app.RenneTroApp

class MeetingMinutesActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, MeetingMinutesActivity::class.java)
        /**
         * Returns "" for blank input and returns the raw string unchanged when no pattern parses
         * it. The parsed instant is shown in the device's default time zone: today 09:05 gives "今天
         * 09:05", yesterday gives "昨天 …", an earlier day this year gives "03月07日 14:30", and any
         * other year gives the date only, e.g. "2022年03月07日".
         */
        fun formatDisplayDate(dateString: String?): String {
            if (dateString.isNullOrBlank()) return ""
            val date = parseDate(dateString) ?: return dateString
            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply { time = date }
            return when {
                isSameDay(target, now) -> "今天 ${"%02d:%02d".format(target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))}"
                isYesterday(target, now) -> "昨天 ${"%02d:%02d".format(target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))}"
                target.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> "%02d月%02d日 %02d:%02d".format(target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH), target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
                else -> "%04d年%02d月%02d日".format(target.get(Calendar.YEAR), target.get(Calendar.MONTH) + 1, target.get(Calendar.DAY_OF_MONTH))
            }
        }
        /**
         * Compares year and day-of-year, so two instants on the same calendar day in the default
         * zone match even when they are hours apart.
         */
        private fun isSameDay(a: Calendar, b: Calendar) = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        private fun isYesterday(target: Calendar, now: Calendar): Boolean {
            // Works on a clone so the caller's "now" is not shifted. Calendar.add rolls the year
            // back when needed, so on January 1 the previous December 31 is still recognised as
            // yesterday.
            val y = now.clone() as Calendar
            y.add(Calendar.DAY_OF_YEAR, -1)
            return isSameDay(target, y)
        }
        private fun parseDate(s: String): Date? {
            // Patterns are tried in order and the first non-null result wins. X accepts an
            // explicit offset such as "Z" or "+08:00", and the last two patterns accept only a
            // literal trailing Z.
            val formats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            for (p in formats) {
                // A fresh formatter is built per attempt because SimpleDateFormat is not
                // thread-safe. Parse exceptions are swallowed by runCatching so the next pattern
                // gets its turn. UTC only matters for the literal-Z patterns, since X patterns
                // carry their own offset.
                runCatching { SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s) }
                    .onSuccess { if (it != null) return it }
            }
            return null
        }
    }

    private lateinit var binding: ActivityMeetingMinutesBinding
    private lateinit var repository: MeetingMinutesRepository
    private lateinit var adapter: MeetingMinutesAdapter

    /**
     * Every page loaded so far, with no two entries sharing a meetingId. It is only mutated on the
     * UI thread.
     */
    private val allMeetings = mutableListOf<MeetingHistoryItem>()
    /**
     * The subset of allMeetings currently shown. It is rebuilt by applyFilter after any change to
     * allMeetings or searchText.
     */
    private var filteredMeetings = emptyList<MeetingHistoryItem>()
    private var searchText = ""
    /**
     * Cursor returned by the last successful page; null means the next non-reset load starts from
     * the first page.
     */
    private var nextCursor: String? = null
    private var hasMoreMeetings = false
    private var isLoadingMeetings = false
    /**
     * Incremented by every loadData call. A worker's result is applied only if its captured value
     * still equals this, so a refresh outruns any older request.
     */
    private var loadGeneration = 0
    /**
     * Shared by rename and delete: while one is in flight, a second request of either kind is
     * dropped without feedback.
     */
    private var isMutatingMeeting = false
    private val pageSize = 20

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires. Cancelled or failed picks are ignored.
     */
    private val importMediaPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data
        handleImportedMediaPickerResult(data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; the padding needed to keep it visible is added in
        // applyInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_page)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system from drawing a contrast scrim over the navigation bar, which would
            // clash with the page-coloured bar.
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityMeetingMinutesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = MeetingMinutesRepository(this)
        // The three callbacks handle tap-to-open, rename and delete for a row.
        adapter = MeetingMinutesAdapter(
            ::openMeetingDetail,
            ::presentRenameMeetingDialog,
            ::confirmDeleteMeeting
        )
        applyInsets()
        setupTopBar()
        setupSearch()
        setupIcons()
        setupSourceCard()
        setupHistory()
        setupRefresh()
        // Runs last because it renders through the adapter and views created above.
        resetAndLoadData()
    }

    private fun applyInsets() {
        // Returns the insets unconsumed, so child views can still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            applyTopBarInsets(bars)
            // Bottom padding keeps the end of the list above the navigation bar.
            binding.swipeRefresh.updatePadding(bottom = bars.bottom)
            insets
        }
    }

    private fun applyTopBarInsets(systemBars: Insets) {
        binding.topBar.layoutParams = binding.topBar.layoutParams.apply {
            // The bar grows by the status-bar height, e.g. a 72 px status bar plus 48.dp at
            // density 2 (96 px) gives 168 px. The top padding below keeps the bar's contents under
            // the status bar.
            height = systemBars.top + 48.dp
        }
        binding.topBar.updatePadding(top = systemBars.top)
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
        binding.tvTitle.text = "会议纪要"
    }

    private fun setupSearch() {
        binding.searchContainer.setOnClickListener { focusSearchField() }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every keystroke re-filters immediately, so there is no separate search step.
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString().orEmpty()
                binding.btnClearSearch.isVisible = searchText.isNotEmpty()
                applyFilter()
            }
        })
        // The search key only dismisses the keyboard, because the filter has already been applied
        // as the user typed.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else false
        }
        binding.btnClearSearch.setOnClickListener {
            // Setting empty text fires afterTextChanged, which hides the clear button, restores
            // the full list and shows the source card again.
            binding.etSearch.setText("")
            binding.etSearch.requestFocus()
            showKeyboard()
        }
        // Returning false lets the touch continue to the views underneath after the keyboard is
        // hidden.
        binding.root.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) hideKeyboard()
            false
        }
    }

    private fun setupIcons() {
        // Sizes are in dp and converted to pixels inside loadSvg.
        loadSvg(binding.ivSearch, R.raw.meeting_magnifyingglass, getColor(R.color.text_tertiary), 20, 20)
        loadSvg(binding.ivSourceHeader, R.raw.meeting_video_fill, Color.parseColor("#0A84FF"), 28, 28)
        loadSvg(binding.ivMicSourceIcon, R.raw.meeting_microphone_circle_fill, Color.parseColor("#FF9500"), 18, 18)
        loadSvg(binding.ivUploadSourceIcon, R.raw.meeting_document_circle_fill, Color.parseColor("#34C759"), 18, 18)
        loadSvg(binding.ivEmptyIcon, R.raw.meeting_tray, Color.parseColor("#C7C7CC"), 36, 36)
    }

    private fun setupSourceCard() {
        binding.cardMic.setOnClickListener {
            val current = MeetingRecorderManager.currentState()
            // The existing meeting is reused only for an active mic-mode recording that has an id.
            // Any other state, including a non-mic recording, gets a fresh UUID with true as the
            // fourth argument.
            val alreadyRecording = current.isRecording && current.mode == "mic" && !current.meetingId.isNullOrBlank()
            val meetingId = if (alreadyRecording) current.meetingId.orEmpty() else UUID.randomUUID().toString()
            val intent = MeetingDetailActivity.createIntent(this, meetingId, "mic", !alreadyRecording)
            startActivity(intent)
        }
        binding.cardUpload.setOnClickListener {
            handleImportFileTap()
        }
    }

    private fun handleImportFileTap() {
        val recorderState = MeetingRecorderManager.currentState()
        // Any active recording blocks import, whatever its mode.
        if (recorderState.isRecording) {
            AlertDialog.Builder(this)
                .setTitle("有正在进行的会议")
                .setMessage("当前有会议录音正在进行中。如需导入文件，请先结束正在进行的会议录制。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        val intent = ChatFilePickerActivity.createIntent(this, "", "")
        // This MIME prefix and extension list must match the one in isSupportedImportMedia, which
        // re-checks the picked file.
        intent.putStringArrayListExtra("extra_allowed_mime_prefixes", arrayListOf("audio/", "video/"))
        intent.putStringArrayListExtra(
            "extra_allowed_extensions",
            arrayListOf("mp3", "wav", "m4a", "aac", "caf", "aiff", "flac", "ogg", "opus", "amr", "mp4", "mov", "m4v", "avi", "mkv", "webm")
        )
        importMediaPickerLauncher.launch(intent)
    }

    private fun handleImportedMediaPickerResult(data: Intent?) {
        // Only the first selected URI is used; an empty selection returns silently.
        val fileUri = data?.getStringArrayListExtra("extra_selected_uris")?.firstOrNull().orEmpty()
        if (fileUri.isBlank()) return
        val uri = Uri.parse(fileUri)
        if (!isSupportedImportMedia(uri)) {
            Toast.makeText(this, "仅支持导入音频或视频文件", Toast.LENGTH_SHORT).show()
            return
        }
        val meetingId = UUID.randomUUID().toString()
        val selectedName = data?.getStringArrayListExtra("extra_selected_names")?.firstOrNull().orEmpty()
        // A new meeting id is created for each import, and the file URI and display name travel in
        // the intent.
        val intent = MeetingDetailActivity.createIntent(this, meetingId, "upload", false, uri.toString(), selectedName)
        startActivity(intent)
        Toast.makeText(this, "已选择文件，正在导入", Toast.LENGTH_SHORT).show()
    }

    private fun isSupportedImportMedia(uri: Uri): Boolean {
        val allowed = setOf("mp3", "wav", "m4a", "aac", "caf", "aiff", "flac", "ogg", "opus", "amr", "mp4", "mov", "m4v", "avi", "mkv", "webm")
        val displayName = uri.lastPathSegment.orEmpty()
        val extension = displayName.substringAfterLast('.', "").lowercase()
        if (extension.isNotEmpty() && extension in allowed) return true
        val mime = if (uri.scheme.equals("content", ignoreCase = true)) {
            contentResolver.getType(uri).orEmpty()
        } else {
            ""
        }.lowercase()
        return mime.startsWith("audio/") || mime.startsWith("video/")
    }

    private fun openMeetingDetail(item: MeetingHistoryItem) {
        // Any mode outside the three known values, including null, opens the detail screen in
        // "link" mode.
        val detailMode = when (item.mode) {
            "mic" -> "mic"
            "screen" -> "screen"
            "upload" -> "upload"
            else -> "link"
        }
        startActivity(MeetingDetailActivity.createIntent(this, item.meetingId, detailMode, false))
    }

    private fun setupHistory() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // Scrolling and paging are driven by scrollView's listener rather than by the
        // RecyclerView.
        binding.recyclerView.isNestedScrollingEnabled = false
        // This listener hides the keyboard on every touch event, not only ACTION_DOWN, and returns
        // false so the list still handles the touch.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
        binding.scrollView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) hideKeyboard()
            false
        }
        binding.scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (scrollY != oldScrollY) {
                hideKeyboard()
                // Closes any row left open by the adapter as soon as the page moves.
                adapter.closeOpenItem()
            }
            val contentHeight = binding.scrollContent.height
            // Paging starts within 180dp of the bottom. With 3000 px of content, a 1500 px
            // viewport and 360 px of margin, it fires once scrollY exceeds 1140. It fires
            // repeatedly while scrolling, so loadMoreIfNeeded must guard against duplicate loads.
            if (scrollY + binding.scrollView.height > contentHeight - 180.dp) {
                loadMoreIfNeeded()
            }
        })
    }

    private fun setupRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            hideKeyboard()
            resetAndLoadData()
        }
        binding.swipeRefresh.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) hideKeyboard()
            false
        }
    }

    private fun resetAndLoadData() {
        // The list is blanked and rendered empty before the reload, so stale rows do not linger
        // during a pull-to-refresh.
        adapter.closeOpenItem()
        nextCursor = null
        hasMoreMeetings = false
        allMeetings.clear()
        filteredMeetings = emptyList()
        renderMeetings()
        loadData(reset = true)
    }

    private fun loadData(reset: Boolean) {
        // A reset supersedes any request in flight, whose result is then ignored; otherwise only
        // one history request runs at a time. The flag is set and cleared on the UI thread,
        // and the cursor is read before the worker starts, so the worker never touches activity
        // state.
        if (isLoadingMeetings && !reset) return
        isLoadingMeetings = true
        // Captured by the worker's callback and compared after the fetch.
        val generation = ++loadGeneration
        val cursor = if (reset) null else nextCursor
        thread(name = "meeting-history-load") {
            val result = repository.fetchMeetingHistory(cursor, pageSize)
            runOnUiThread {
                // A superseded result is dropped entirely, leaving the spinner and loading flag to
                // the newer request.
                if (generation != loadGeneration) return@runOnUiThread
                binding.swipeRefresh.isRefreshing = false
                isLoadingMeetings = false
                result.onSuccess { page ->
                    nextCursor = page.nextCursor
                    hasMoreMeetings = page.hasMore
                    if (reset) {
                        allMeetings.clear()
                        allMeetings.addAll(page.items)
                    } else {
                        // Appended pages skip any meetingId already held, so an item that shifts
                        // between pages appears only once.
                        val existing = allMeetings.map { it.meetingId }.toMutableSet()
                        for (item in page.items) {
                            if (existing.add(item.meetingId)) allMeetings.add(item)
                        }
                    }
                    applyFilter()
                }.onFailure {
                    applyFilter()
                    Toast.makeText(this, it.message ?: getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadMoreIfNeeded() {
        // Paging pauses while searching, because the filter only runs over items already loaded.
        if (searchText.isNotEmpty()) return
        if (hasMoreMeetings && !isLoadingMeetings) {
            loadData(reset = false)
        }
    }

    private fun applyFilter() {
        adapter.closeOpenItem()
        val keyword = searchText.trim()
        // A trimmed, case-insensitive match on the title, the raw mode or its label; a blank
        // keyword shows everything.
        filteredMeetings = if (keyword.isEmpty()) {
            allMeetings.toList()
        } else {
            allMeetings.filter {
                it.displayTitle.contains(keyword, ignoreCase = true) ||
                    (it.mode.orEmpty().contains(keyword, ignoreCase = true)) ||
                    it.modeLabel.contains(keyword, ignoreCase = true)
            }
        }
        binding.sourceCard.isVisible = keyword.isEmpty()
        renderMeetings()
    }

    private fun renderMeetings() {
        adapter.submitList(filteredMeetings.toList())

        val keyword = searchText.trim()
        // A null text clears the count when nothing is shown.
        binding.tvCount.text = filteredMeetings.size.takeIf { it > 0 }?.let { "$it 条记录" }
        val isSearching = keyword.isNotEmpty()
        binding.emptyView.isVisible = filteredMeetings.isEmpty()
        binding.tvEmpty.text = if (isSearching) "未找到匹配的会议记录" else "暂无会议记录"

        // Explicit list height derived from the item count
        val recyclerHeight = if (filteredMeetings.isEmpty()) 120.dp else filteredMeetings.size * 72.dp
        binding.recyclerView.layoutParams = binding.recyclerView.layoutParams.apply { height = recyclerHeight }
        binding.historyContainer.requestLayout()
    }

    private fun presentRenameMeetingDialog(item: MeetingHistoryItem) {
        val input = EditText(this).apply {
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setText(item.displayTitle)
            // The whole current title is preselected so typing replaces it.
            setSelection(0, text?.length ?: 0)
            hint = "请输入会议名称"
            setPadding(20.dp, 8.dp, 20.dp, 8.dp)
        }

        AlertDialog.Builder(this)
            .setTitle("重命名会议")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val nextTitle = input.text?.toString()?.trim().orEmpty()
                if (nextTitle.isNotEmpty()) {
                    renameMeeting(item, nextTitle)
                }
            }
            .show()

        // Posted so focus and the keyboard are requested after the dialog has attached the field.
        input.post {
            input.requestFocus()
            val imm = getSystemService(InputMethodManager::class.java)
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun renameMeeting(item: MeetingHistoryItem, nextTitle: String) {
        if (isMutatingMeeting) return
        isMutatingMeeting = true
        thread(name = "meeting-history-rename") {
            val result = repository.renameMeetingHistory(item.meetingId, nextTitle)
            runOnUiThread {
                isMutatingMeeting = false
                result.onSuccess { updated ->
                    val index = allMeetings.indexOfFirst { it.meetingId == updated.meetingId }
                    // The updated item replaces the old one in place, keeping its position. If the
                    // meeting is no longer loaded, nothing is added.
                    if (index >= 0) allMeetings[index] = updated
                    applyFilter()
                }.onFailure {
                    showSimpleAlert("重命名失败", it.message ?: getString(R.string.network_error))
                }
            }
        }
    }

    private fun confirmDeleteMeeting(item: MeetingHistoryItem) {
        AlertDialog.Builder(this)
            .setTitle("删除会议")
            .setMessage("确定删除“${item.displayTitle}”吗？删除后不可恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteMeeting(item)
            }
            .show()
    }

    private fun deleteMeeting(item: MeetingHistoryItem) {
        if (isMutatingMeeting) return
        isMutatingMeeting = true
        thread(name = "meeting-history-delete") {
            val result = repository.deleteMeetingHistory(item.meetingId)
            runOnUiThread {
                isMutatingMeeting = false
                result.onSuccess {
                    // Removes the item locally instead of reloading; the paging cursor is left as
                    // it was.
                    allMeetings.removeAll { existing -> existing.meetingId == item.meetingId }
                    applyFilter()
                }.onFailure {
                    showSimpleAlert("删除失败", it.message ?: getString(R.string.network_error))
                }
            }
        }
    }

    private fun showSimpleAlert(title: String, message: String) {
        // Results can arrive after the user has left, and showing a dialog on a finishing activity
        // would fail.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun focusSearchField() {
        binding.etSearch.requestFocus()
        binding.etSearch.setSelection(binding.etSearch.text?.length ?: 0)
        showKeyboard()
    }

    private fun showKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Posted so the request runs after the focus change has been processed.
        binding.etSearch.post { imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT) }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Falls back to the search field's window token when nothing has focus.
        imm.hideSoftInputFromWindow((currentFocus ?: binding.etSearch).windowToken, 0)
        binding.etSearch.clearFocus()
    }

    private fun loadSvg(view: ImageView, rawResId: Int, color: Int, w: Int, h: Int) {
        // Reads the raw SVG text and swaps black fill and stroke for the given colour as an RGB
        // hex string, dropping alpha (0xFF0A84FF gives "0A84FF"). It raises 0.85 fill opacity to
        // full, then renders at the dp size into a bitmap. Any failure leaves the view with no
        // image.
        runCatching {
            val svgText = resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
            val hex = String.format("%06X", 0xFFFFFF and color)
            val colored = svgText
                .replace("fill=\"black\"", "fill=\"#$hex\"")
                .replace("stroke=\"black\"", "stroke=\"#$hex\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            val svg = SVG.getFromString(colored)
            val density = resources.displayMetrics.density
            // A 20dp icon at density 3 becomes 60 px. The floor of 1 prevents a zero bitmap
            // dimension, which createBitmap rejects.
            val pxW = (w * density).toInt().coerceAtLeast(1)
            val pxH = (h * density).toInt().coerceAtLeast(1)
            svg.documentWidth = pxW.toFloat()
            svg.documentHeight = pxH.toFloat()
            val bitmap = Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            svg.renderToCanvas(canvas)
            view.setImageBitmap(bitmap)
            view.scaleType = ImageView.ScaleType.FIT_CENTER
        }.onFailure {
            view.setImageDrawable(null)
        }
    }
}

/**
 * Rounds to the nearest pixel using application resources, so it works outside any activity: 180
 * at density 2.625 gives 472.5 + 0.5, which truncates to 473.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
