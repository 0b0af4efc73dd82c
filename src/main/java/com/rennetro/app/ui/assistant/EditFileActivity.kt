/*
 * Shows the signed-in user's documents as a searchable list that supports pull-to-refresh,
 * swipe-to-reveal rename and delete actions, upload of a picked file, and opening a file in a
 * preview screen. Every network and file step runs on a plain worker thread from thread{}, and its
 * result is posted back with runOnUiThread, where the spinner is stopped and the list is usually
 * reloaded. allFiles holds the last fetched list and filteredFiles the part matching the search
 * box. adapter.openedItemId is the single row whose actions are revealed, and the swipe callback,
 * touch listeners, filter and dialogs all read or reset it. Uploads go from handleFilePickerResult
 * through prepareUploadFile to repository.uploadMyFile and then loadFiles. Opening a file tries
 * the editor endpoint first and falls back to the download endpoint.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityEditFileBinding
import com.rennetro.app.ui.assistant.EditFileRepository.DatabaseAssetKind
import com.rennetro.app.ui.assistant.EditFileRepository.MyFileItem
import com.rennetro.app.ui.info.ChatFilePickerActivity
import com.rennetro.app.ui.info.ChatFilePreviewActivity
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlin.math.abs
import android.content.res.Resources

class EditFileActivity : AppCompatActivity() {

    /**
     * One upload held fully in memory, built by prepareUploadFile and passed field by field to
     * repository.uploadMyFile.
     */
    private data class PreparedUploadFile(
        val fileName: String,
        val mimeType: String,
        val data: ByteArray
    )

    private lateinit var binding: ActivityEditFileBinding
    private lateinit var repository: EditFileRepository
    private lateinit var adapter: EditFileAdapter

    /**
     * Last successful fetch, keeping only items with canOpenWithWps and sorted by updatedAt,
     * newest first. It is replaced by an empty list when a fetch fails, and applyFilter always
     * filters from it.
     */
    private var allFiles: List<MyFileItem> = emptyList()
    /**
     * The part of allFiles currently submitted to the adapter. applyFilter recomputes it on each
     * call.
     */
    private var filteredFiles: List<MyFileItem> = emptyList()
    /**
     * Blocks overlapping fetches. It is set in loadFiles and cleared in that fetch's runOnUiThread
     * block, so both writes happen on the main thread.
     */
    private var isLoading: Boolean = false
    /**
     * Becomes true only after a successful fetch, so onResume neither repeats the first load from
     * onCreate nor retries a first load that failed.
     */
    private var hasLoadedOnce: Boolean = false
    /**
     * True from the first move that counts as horizontal until the finger lifts or the gesture is
     * cancelled. While it is true, pull-to-refresh stays disabled.
     */
    private var isHorizontalListGesture: Boolean = false

    /**
     * Registered as a property initializer so that registration happens before the activity
     * reaches STARTED, which the Activity Result API requires. Cancelled picks are ignored.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                return@registerForActivityResult
            }
            handleFilePickerResult(result.data)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws the layout edge to edge. applyInsets then adds the system bar sizes back as
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(R.color.bg_page)
        window.navigationBarColor = getColor(R.color.bg_page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and above this stops the system from adding a contrast scrim, so the
            // navigation bar keeps the page colour.
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityEditFileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = EditFileRepository(this)
        // The five callbacks are passed by position. The rename and delete callbacks close any
        // revealed row before showing their dialog, so the row does not stay slid open behind it.
        adapter = EditFileAdapter(
            { openFile(it) },
            { closeSwipeActions() },
            ::showFileActions,
            {
                closeSwipeActions()
                showRenameDialog(it)
            },
            {
                closeSwipeActions()
                confirmDelete(it)
            }
        )

        // The list and search field are set up before loadFiles runs, because the fetch result
        // goes through applyFilter, which reads both.
        applyInsets()
        setupTopBar()
        setupIcons()
        setupList()
        setupSearch()
        setupRefresh()
        setupKeyboardDismiss()

        loadFiles(showRefreshing = true)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate. At that point hasLoadedOnce is false, so only
        // the onCreate load happens. Later resumes, such as returning from the preview screen,
        // reload quietly without the spinner.
        if (hasLoadedOnce && !isLoading) {
            loadFiles(showRefreshing = false)
        }
    }

    private fun applyInsets() {
        // Only the top bar's top padding and the refresh container's bottom padding are replaced;
        // the other paddings stay as laid out. The insets are returned unconsumed so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom
            )
            binding.swipeRefresh.setPadding(
                binding.swipeRefresh.paddingLeft,
                binding.swipeRefresh.paddingTop,
                binding.swipeRefresh.paddingRight,
                systemBars.bottom
            )
            insets
        }
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnAdd.setOnClickListener {
            // The chosen file comes back through filePickerLauncher into handleFilePickerResult.
            filePickerLauncher.launch(ChatFilePickerActivity.createIntent(this, "", ""))
        }
    }

    private fun setupIcons() {
        // Renders the search icon from a raw SVG at 18 dp, tinted with the secondary text colour.
        loadSvgIcon(binding.ivSearchIcon, R.raw.training_magnifyingglass, R.color.text_secondary, 18)
    }

    private fun setupList() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        ItemTouchHelper(FileSwipeCallback()).attachToRecyclerView(binding.recyclerView)
        // Returning true tells SwipeRefreshLayout the child can still scroll up, which blocks
        // pull-to-refresh. That happens when the list is not at its top or a row's actions are
        // open.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            binding.recyclerView.canScrollVertically(-1) || adapter.openedItemId != null
        }
        // Movement below this many pixels is not treated as a gesture direction.
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        // Horizontal swipes on a row must not trigger pull-to-refresh.
        binding.recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Always returns false, so the listener only watches events and the list still
            // receives them. Example with a slop of 24 px: a move of dx 30 and dy 10 counts as
            // horizontal and disables refresh until ACTION_UP or ACTION_CANCEL, while dx 30 and dy
            // 40 does not.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = e.x
                        downY = e.y
                        isHorizontalListGesture = false
                        binding.swipeRefresh.isEnabled = true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val dx = e.x - downX
                        val dy = e.y - downY
                        if (!isHorizontalListGesture && abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                            isHorizontalListGesture = true
                            binding.swipeRefresh.isEnabled = false
                        }
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        isHorizontalListGesture = false
                        binding.swipeRefresh.isEnabled = true
                    }
                }
                return false
            }
        })
        // Returns false so the list still handles the touch itself. Any touch on the list hides
        // the keyboard and closes a revealed row.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideKeyboard()
            closeSwipeActions()
            false
        }
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Closes a revealed row as soon as scrolling starts, including a fling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    closeSwipeActions()
                }
            }
        })
    }

    private fun setupSearch() {
        binding.searchContainer.setOnClickListener {
            focusSearchField()
        }
        binding.ivSearchIcon.setOnClickListener {
            focusSearchField()
        }
        // Filters on every text change, so the list follows the search box as the user types.
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                applyFilter()
            }
        })
        // The search key only hides the keyboard, since filtering has already happened while
        // typing. Returning true consumes the action.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
    }

    private fun setupRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            // SwipeRefreshLayout already shows its own spinner for a pull, so it is not set again
            // here. If a load is already running, this call returns early and the running load
            // stops the spinner when it finishes.
            loadFiles(showRefreshing = false)
        }
    }

    private fun setupKeyboardDismiss() {
        // A tap outside the list also re-enables pull-to-refresh in case a horizontal gesture left
        // it disabled.
        binding.root.setOnClickListener {
            hideKeyboard()
            closeSwipeActions()
            binding.swipeRefresh.isEnabled = true
        }
        binding.swipeRefresh.setOnTouchListener { _, _ ->
            hideKeyboard()
            closeSwipeActions()
            false
        }
    }

    private fun loadFiles(showRefreshing: Boolean) {
        // Any request made while a fetch is running is dropped, not queued, so at most one fetch
        // is in flight.
        if (isLoading) {
            return
        }
        isLoading = true
        if (showRefreshing) {
            binding.swipeRefresh.isRefreshing = true
        }
        // repository.fetchMyFiles is called on this worker thread. Every field and view update is
        // posted back to the main thread.
        thread(name = "edit-files-load") {
            val result = repository.fetchMyFiles()
            runOnUiThread {
                isLoading = false
                binding.swipeRefresh.isRefreshing = false
                result.onSuccess { items ->
                    hasLoadedOnce = true
                    allFiles = items
                        .filter { it.canOpenWithWps }
                        .sortedByDescending { it.updatedAt }

                    applyFilter()
                }.onFailure { error ->
                    allFiles = emptyList()
                    applyFilter()
                    // On failure the list is cleared, so the empty view shows alongside the error
                    // toast.
                    Toast.makeText(this, error.message.orEmpty(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun applyFilter() {
        // The keyword is trimmed and lowercased with Locale.ROOT. For example, "  PDF " becomes
        // "pdf" and matches any item whose display name or extension contains "pdf".
        val keyword = binding.etSearch.text?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
        filteredFiles = if (keyword.isBlank()) {
            allFiles
        } else {
            allFiles.filter {
                it.displayName.lowercase(Locale.ROOT).contains(keyword) ||
                    it.ext.orEmpty().lowercase(Locale.ROOT).contains(keyword)
            }
        }
        adapter.submitList(filteredFiles)
        // Drops the revealed row id when that row is no longer shown, so a hidden row cannot stay
        // marked as open.
        adapter.openedItemId = adapter.openedItemId?.takeIf { id -> filteredFiles.any { it.id == id } }

        val empty = filteredFiles.isEmpty()
        binding.recyclerView.isVisible = !empty
        binding.tvEmpty.isVisible = empty
    }

    /**
     * The picker returns parallel string lists, and only the first entry of each is used. A
     * missing list becomes empty, and each of its values becomes an empty string further down.
     */
    private fun handleFilePickerResult(data: Intent?) {
        val selectedNames = data?.getStringArrayListExtra("extra_selected_names")
            .orEmpty()
        val selectedUris = data?.getStringArrayListExtra("extra_selected_uris")
            .orEmpty()
        val selectedMimeTypes = data?.getStringArrayListExtra("extra_selected_mime_types")
            .orEmpty()
        val selectedDocIds = data?.getStringArrayListExtra("extra_selected_doc_ids")
            .orEmpty()
        val selectedPayloads = data?.getStringArrayListExtra("extra_selected_payloads")
            .orEmpty()

        val fileName = selectedNames.firstOrNull()?.trim().orEmpty()
        // Without a file name nothing is uploaded, even when a URI was returned.
        if (fileName.isBlank()) {
            return
        }

        binding.swipeRefresh.isRefreshing = true
        thread(name = "edit-files-upload") {
            // Any exception thrown while reading or downloading the source is caught here and
            // shown as a toast. The spinner is cleared and nothing is uploaded.
            val prepareResult = runCatching {
                prepareUploadFile(
                    fileName = fileName,
                    sourceValue = selectedUris.firstOrNull().orEmpty(),
                    mimeTypeHint = selectedMimeTypes.firstOrNull().orEmpty(),
                    docId = selectedDocIds.firstOrNull().orEmpty(),
                    payloadJson = selectedPayloads.firstOrNull().orEmpty()
                )
            }
            if (prepareResult.isFailure) {
                runOnUiThread {
                    binding.swipeRefresh.isRefreshing = false
                    Toast.makeText(
                        this,
                        prepareResult.exceptionOrNull()?.message ?: "无法读取文件",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return@thread
            }
            val preparedUpload = prepareResult.getOrThrow()
            // The upload runs on the same worker thread right after preparation, so the bytes are
            // read and sent one after the other.
            val uploadResult = repository.uploadMyFile(preparedUpload.data, preparedUpload.fileName, preparedUpload.mimeType)

            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                uploadResult.onSuccess { response ->
                    if (response.ok) {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                        loadFiles(showRefreshing = true)
                    } else {
                        Toast.makeText(
                            this,
                            response.error ?: "",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }.onFailure { error ->
                    Toast.makeText(this, error.message.orEmpty(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Asks the backend for the editor record of this document. The preview intent prefers values
     * from that response and falls back to the item's own name, extension, URL and storage key.
     */
    internal fun openFile(item: MyFileItem) {
        binding.swipeRefresh.isRefreshing = true
        thread(name = "edit-files-open") {
            val apiResult = repository.fetchDatabaseEditor(DatabaseAssetKind.DOCUMENT, item.id)
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                apiResult.onSuccess { response ->
                    val intent = Intent(this, ChatFilePreviewActivity::class.java).apply {
                        putExtra("extra_file_name", response.name ?: item.displayName)
                        putExtra("extra_file_extension", response.ext ?: item.ext ?: "")
                        putExtra("extra_doc_id", response.docId)
                        putExtra(
                            "extra_file_url",
                            response.fileUrl ?: response.url ?: item.fileUrl
                        )
                        putExtra("extra_oss_key", response.key ?: item.originalStorageKey)
                        putExtra("extra_database_item_id", item.id)
                    }
                    when {
                        !response.docId.isNullOrBlank() -> startActivity(intent)
                        (response.fileUrl ?: response.url ?: item.fileUrl).isNullOrBlank() -> openWithDownloadFallback(item)
                        else -> startActivity(intent)
                    }
                }.onFailure {
                    // A failed editor request also goes to the download fallback, so the user only
                    // sees an error after both requests fail.
                    openWithDownloadFallback(item)
                }
            }
        }
    }

    /**
     * Second attempt at opening, using the download-item endpoint. The preview gets a URL but no
     * doc id, and the extension and storage key always come from the list item.
     */
    private fun openWithDownloadFallback(item: MyFileItem) {
        binding.swipeRefresh.isRefreshing = true
        thread(name = "edit-files-download-item") {
            val fallbackResult = repository.fetchDatabaseDownloadItem(DatabaseAssetKind.DOCUMENT, item.id)
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                fallbackResult.onSuccess { response ->
                    val fallbackUrl = response.url ?: item.fileUrl
                    if (!fallbackUrl.isNullOrBlank()) {
                        val intent = Intent(this, ChatFilePreviewActivity::class.java).apply {
                            putExtra("extra_file_name", response.name ?: item.displayName)
                            putExtra("extra_file_extension", item.ext.orEmpty())
                            putExtra("extra_file_url", fallbackUrl)
                            putExtra("extra_oss_key", item.originalStorageKey)
                            putExtra("extra_database_item_id", item.id)
                        }
                        startActivity(intent)
                    } else {
                        Toast.makeText(this, response.error ?: "无法打开文件", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { error ->
                    Toast.makeText(this, error.message ?: "无法打开文件", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Popup variant of the swipe actions, with the same rename and delete paths. MENU_RENAME and
     * MENU_DELETE identify the entries, and any other id is reported as unhandled.
     */
    internal fun showFileActions(item: MyFileItem, anchor: View) {
        val popup = PopupMenu(this, anchor).apply {
            menu.add(0, MENU_RENAME, 1, "")
            menu.add(0, MENU_DELETE, 2, "")
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    MENU_RENAME -> {
                        showRenameDialog(item)
                        true
                    }

                    MENU_DELETE -> {
                        confirmDelete(item)
                        true
                    }

                    else -> false
                }
            }
        }
        popup.show()
    }

    /**
     * Clears the single revealed row id and re-enables pull-to-refresh, undoing what a horizontal
     * swipe may have disabled.
     */
    private fun closeSwipeActions() {
        adapter.openedItemId = null
        binding.swipeRefresh.isEnabled = true
    }

    private fun showRenameDialog(item: MyFileItem) {
        val input = EditText(this).apply {
            setText(item.displayName)
            // Puts the cursor at the end of the current name.
            setSelection(text?.length ?: 0)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(input)
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                val newName = input.text?.toString()?.trim().orEmpty()
                // A blank name or an unchanged name sends no request.
                if (newName.isNotBlank() && newName != item.displayName) {
                    renameFile(item, newName)
                }
            }
            .show()
    }

    private fun renameFile(item: MyFileItem, newName: String) {
        binding.swipeRefresh.isRefreshing = true
        thread(name = "edit-files-rename") {
            // A success flag of true reloads the list to show the new name. False shows a toast
            // and keeps the list unchanged.
            val result = repository.renameDatabaseItem(DatabaseAssetKind.DOCUMENT, item.id, newName)
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                result.onSuccess { success ->
                    if (success) {
                        loadFiles(showRefreshing = true)
                    } else {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { error ->
                    Toast.makeText(this, error.message.orEmpty(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun confirmDelete(item: MyFileItem) {
        // Deletion happens only after the positive button is pressed. Dismissing the dialog does
        // nothing.
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("${item.displayName}")
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                deleteFile(item)
            }
            .show()
    }

    private fun deleteFile(item: MyFileItem) {
        binding.swipeRefresh.isRefreshing = true
        thread(name = "edit-files-delete") {
            // Same result handling as renaming: success reloads the list, and false or an
            // exception shows a toast.
            val result = repository.deleteDatabaseItem(DatabaseAssetKind.DOCUMENT, item.id)
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                result.onSuccess { success ->
                    if (success) {
                        loadFiles(showRefreshing = true)
                    } else {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { error ->
                    Toast.makeText(
                        this,
                        error.message.orEmpty(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Runs on the upload worker thread and may do network I/O. It throws IllegalStateException
     * when no source can be read, and handleFilePickerResult turns that into a toast.
     */
    private fun prepareUploadFile(
        fileName: String,
        sourceValue: String,
        mimeTypeHint: String,
        docId: String,
        payloadJson: String
    ): PreparedUploadFile {
        val payload = if (payloadJson.isNotBlank()) {
            // Malformed payload JSON becomes a null payload rather than an error, so only the
            // explicit picker values are used.
            runCatching { JSONObject(payloadJson) }.getOrNull()
        } else {
            null
        }
        val favoriteLocalReviewUri = resolveFavoriteLocalReviewUri(payloadJson)
        // A local file found through resolveFavoriteLocalReviewUri takes precedence over every
        // other source, including the picker's own URI.
        if (favoriteLocalReviewUri != null) {
            // openInputStream returning null is reported as a read failure.
            return contentResolver.openInputStream(favoriteLocalReviewUri)?.use { input ->
                PreparedUploadFile(
                    fileName = fileName,
                    mimeType = resolveUploadMimeType(fileName, mimeTypeHint),
                    data = input.readBytes()
                )
            } ?: throw IllegalStateException("读取文件失败")
        }
        // An explicit docId wins. Otherwise the payload's docId key is used, then its doc_id key.
        val resolvedDocId = docId.trim()
            .ifBlank { payload?.optString("docId")?.trim().orEmpty() }
            .ifBlank { payload?.optString("doc_id")?.trim().orEmpty() }
        // First non-blank source: picker value, then local paths, then remote URL from the payload.
        val localCandidate = listOf(
            sourceValue.trim(),
            payload?.optString("localPath")?.trim().orEmpty(),
            payload?.optString("fileLocalPath")?.trim().orEmpty(),
            payload?.optString("fileUrl")?.trim().orEmpty()
        ).firstOrNull { it.isNotBlank() }.orEmpty()

        // Branch order matters. Local sources are tried before remote ones, and a doc id is
        // preferred over a plain URL, so an https candidate together with a non-blank doc id
        // downloads through the backend by doc id.
        return when {
            localCandidate.startsWith("content://") -> {
                val uri = Uri.parse(localCandidate)
                contentResolver.openInputStream(uri)?.use { input ->
                    PreparedUploadFile(
                        fileName = fileName,
                        mimeType = resolveUploadMimeType(fileName, mimeTypeHint),
                        data = input.readBytes()
                    )
                } ?: throw IllegalStateException("读取文件失败")
            }

            localCandidate.startsWith("file://") -> {
                // For file URIs the on-disk name replaces the picker's name and decides the MIME
                // type. readBytes throws when the file is missing, and the caller catches that.
                val file = File(requireNotNull(Uri.parse(localCandidate).path))
                PreparedUploadFile(
                    fileName = file.name.ifBlank { fileName },
                    mimeType = resolveUploadMimeType(file.name, mimeTypeHint),
                    data = file.readBytes()
                )
            }

            // A bare absolute path is checked for existence first, so a missing file gives its own
            // message.
            localCandidate.startsWith("/") -> {
                val file = File(localCandidate)
                if (!file.exists()) {
                    throw IllegalStateException("文件不存在，无法上传")
                }
                PreparedUploadFile(
                    fileName = file.name.ifBlank { fileName },
                    mimeType = resolveUploadMimeType(file.name, mimeTypeHint),
                    data = file.readBytes()
                )
            }

            resolvedDocId.isNotBlank() -> {
                PreparedUploadFile(
                    fileName = fileName,
                    mimeType = resolveUploadMimeType(fileName, mimeTypeHint),
                    data = downloadRemoteFileByDocId(resolvedDocId)
                )
            }

            // A remote URL is downloaded with the payload passed along, so a failed first attempt
            // can retry with a freshly resolved URL.
            localCandidate.startsWith("http://") || localCandidate.startsWith("https://") -> {
                PreparedUploadFile(
                    fileName = fileName,
                    mimeType = resolveUploadMimeType(fileName, mimeTypeHint),
                    data = downloadRemoteFile(localCandidate, fileName = fileName, payloadJson = payloadJson)
                )
            }

            else -> {
                throw IllegalStateException("未找到可上传的文件")
            }
        }
    }

    /**
     * A non-blank MIME hint wins. Otherwise the lowercased extension decides, so "Report.PDF"
     * gives "pdf", and a name without a dot passes an empty extension to repository.mimeTypeFor.
     */
    private fun resolveUploadMimeType(fileName: String, mimeTypeHint: String): String =
        mimeTypeHint.ifBlank {
            repository.mimeTypeFor(fileName.substringAfterLast('.', "").lowercase(Locale.ROOT))
        }

    /**
     * Looks for a local copy described by the picker payload. It tries an existing absolute path,
     * then a relative path under three roots, then this user's media cache entry for the message,
     * and returns null when none exists.
     */
    private fun resolveFavoriteLocalReviewUri(payloadJson: String): Uri? {
        if (payloadJson.isBlank()) {
            return null
        }
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        // Only a path that exists on disk is accepted. A stale path falls through to the
        // relative-path and cache checks.
        val localPath = listOf(
            payload.optString("localPath").trim(),
            payload.optString("fileLocalPath").trim()
        ).firstOrNull { it.isNotBlank() && File(it).exists() }
        if (!localPath.isNullOrBlank()) {
            return Uri.fromFile(File(localPath))
        }
        // A relative path may live under the app data root, the external files dir or shared storage.
        val localRelativePath = payload.optString("localRelativePath").trim()
        if (localRelativePath.isNotBlank()) {
            // Two levels above filesDir, with filesDir used when either parent is missing.
            val androidDataRoot = filesDir.parentFile?.parentFile ?: filesDir
            // getExternalFilesDir returns null when external storage is unavailable, and filesDir
            // is used instead.
            val externalDownloadsDir = getExternalFilesDir(null) ?: filesDir
            val candidates = listOf(
                File(androidDataRoot, localRelativePath.trimStart(*charArrayOf())),
                File(externalDownloadsDir, localRelativePath.trimStart(*charArrayOf())),
                File(Environment.getExternalStorageDirectory(), localRelativePath.trimStart(*charArrayOf()))
            )
            // The first existing candidate wins, in the listed order.
            val existing = candidates.firstOrNull { it.exists() }
            if (existing != null) {
                return Uri.fromFile(existing)
            }
        }
        // Fall back to the per-user media cache entry for this message.
        val messageId = payload.optString("messageId").trim()
        if (messageId.isNotBlank()) {
            // Slashes are replaced so an id cannot add directory levels; for example, "a/b"
            // becomes "a_b".
            val safeUserId = AuthSessionStore.currentUserId(this).replace("/", "_")
            val safeMessageId = messageId.replace("/", "_")
            val cacheDir = File(cacheDir, "im_media_cache/$safeUserId")
            // listFiles gives null when the cache directory does not exist, which skips this step.
            // Only names starting with "<messageId>_file." match, and listFiles does not guarantee
            // an order when several match.
            val cached = cacheDir.listFiles()
                ?.firstOrNull { file ->
                    file.name.startsWith("${safeMessageId}_file.")
                }
            if (cached != null) {
                return Uri.fromFile(cached)
            }
        }
        return null
    }

    private fun downloadRemoteFileByDocId(docId: String): ByteArray {
        // The doc id is form-encoded into one path segment; for example, "a b/c" becomes
        // "a+b%2Fc".
        val encodedDocId = URLEncoder.encode(docId.trim(), Charsets.UTF_8.name())
        return downloadRemoteFile(
            "${AuthBackendConfig.baseUrl(this)}/api/newfiles/$encodedDocId"
        )
    }

    /**
     * On any failure of the first download, and only when a payload is present, the URL is
     * resolved again through the backend and fetched once more. Every failure ends as an
     * IllegalStateException naming the file when a name is given.
     */
    private fun downloadRemoteFile(urlString: String, fileName: String = "", payloadJson: String = ""): ByteArray {
        try {
            return downloadRemoteFileOnce(urlString)
        } catch (e: Throwable) {
            // Retry once with a freshly resolved URL when the payload allows it.
            if (payloadJson.isNotBlank()) {
                // allowDirect is false so the same stored fileUrl that just failed is not returned
                // again, and a new URL is requested from the backend.
                val refreshedUrl = refreshFavoriteFileUrl(payloadJson, allowDirect = false).orEmpty()
                if (refreshedUrl.startsWith("http://") || refreshedUrl.startsWith("https://")) {
                    return runCatching { downloadRemoteFileOnce(refreshedUrl) }.getOrElse {
                        throw IllegalStateException(
                            if (fileName.isBlank()) "文件下载失败" else "文件下载失败：$fileName"
                        )
                    }
                }
            }
            throw IllegalStateException(
                if (fileName.isBlank()) "文件下载失败" else "文件下载失败：$fileName"
            )
        }
    }

    /**
     * One GET attempt that reads the whole body into memory. The connection is always disconnected
     * in finally, including after a recursive redirect call returns.
     */
    private fun downloadRemoteFileOnce(urlString: String): ByteArray {
        val connection = openAuthenticatedConnection(urlString, "GET")
        return try {
            val responseCode = connection.responseCode
            // Redirects are followed here only when automatic following is off, which is when the
            // session token was attached. The Location header is resolved against the current URL,
            // and the next hop goes through openAuthenticatedConnection, which decides again
            // whether the new host gets the token.
            if (!connection.instanceFollowRedirects && responseCode in 300..399) {
                val location = connection.getHeaderField("Location").orEmpty()
                if (location.isNotBlank()) return downloadRemoteFileOnce(URL(URL(urlString), location).toString())
            }
            // Any other non-2xx code, including a 3xx without Location, fails the attempt.
            if (responseCode !in 200..299) {
                throw IllegalStateException("文件下载失败")
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns a downloadable URL for a file described by the payload. It returns the stored
     * fileUrl when allowed; otherwise it asks the backend's media URL endpoint using a storage key
     * and conversation id, and returns null when either is missing or the request fails.
     */
    private fun refreshFavoriteFileUrl(payloadJson: String, allowDirect: Boolean = true): String? {
        if (payloadJson.isBlank()) {
            return null
        }
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        val fileUrl = payload.optString("fileUrl").trim()
        if (allowDirect && (fileUrl.startsWith("http://") || fileUrl.startsWith("https://"))) {
            return fileUrl
        }

        var ossKey = payload.optString("").trim()
        // Without a stored key, the key is taken from the URL path. For example, a fileUrl with
        // path "/a/b.pdf" gives "a/b.pdf", and an unparsable URL gives an empty key.
        if (ossKey.isBlank() && fileUrl.isNotBlank()) {
            ossKey = runCatching {
                URI(fileUrl).path.orEmpty().removePrefix("/").trim()
            }.getOrDefault("")
        }
        val conversationId = payload.optString("conversationId").trim()
            .ifBlank { deriveConversationIdFromOssKey(ossKey) }
        // Both values are required for the backend request, so the method returns null without any
        // network call when either is blank.
        if (conversationId.isBlank() || ossKey.isBlank()) {
            return null
        }

        val connection = openAuthenticatedConnection(
            urlString = "${AuthBackendConfig.baseUrl(this)}/api/im/media/url",
            method = "POST"
        )
        // The JSON body is written through the output stream before responseCode is read, because
        // reading the code sends the request.
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        return try {
            val body = JSONObject().apply {
                put("conversationId", conversationId)
                put("", ossKey)
                put("thumbnailOssKey", payload.optString("thumbnailOssKey"))
                put("mimeType", payload.optString("mimeType"))
            }.toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.use { it.write(body) }
            val responseCode = connection.responseCode
            // A failure body is read from errorStream, which can be null; that yields an empty
            // body and then a null result.
            val responseBody = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
                .orEmpty()
            if (responseCode !in 200..299 || responseBody.isBlank()) {
                return null
            }
            val json = JSONObject(responseBody)
            if (!json.optBoolean("", false)) {
                return null
            }
            // A blank fileUrl in an accepted response still gives null.
            json.optString("fileUrl").trim().takeIf { it.isNotBlank() }
        } finally {
            connection.disconnect()
        }
    }

    private fun deriveConversationIdFromOssKey(ossKey: String): String {
        if (ossKey.isBlank()) {
            return ""
        }
        val parts = ossKey.split(*charArrayOf()).filter { it.isNotBlank() }
        if (parts.size >= 2 && parts.first() == "") {
            return parts[1].trim()
        }
        return ""
    }

    /**
     * Builds a connection with a 30 s connect timeout and a 120 s read timeout. Bearer and cookie
     * credentials are added only when a token exists and the URL is on the backend's host and
     * scheme, and the user id and name headers are added only for the backend.
     */
    private fun openAuthenticatedConnection(urlString: String, method: String): HttpURLConnection {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 30_000
        connection.readTimeout = 120_000
        val token = AuthSessionStore.currentAccessToken(this).trim()
        val toBackend = isBackendUrl(urlString)
        // When no session is sent, HttpURLConnection follows redirects itself, and
        // downloadRemoteFileOnce skips its manual redirect step.
        val sendSession = token.isNotBlank() && toBackend
        // With the session attached, a redirect is followed by hand so the token and user headers stay on the backend.
        connection.instanceFollowRedirects = !sendSession
        if (sendSession) {
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Cookie", "lc_session=$token")
        }
        val userId = AuthSessionStore.currentUserId(this)
        val displayName = AuthSessionStore.currentDisplayName(this)
        if (toBackend && userId.isNotBlank()) {
            connection.setRequestProperty("X-App-User-Id", userId)
        }
        if (toBackend && displayName.isNotBlank()) {
            connection.setRequestProperty("X-App-User-Name", displayName)
        }
        return connection
    }

    /**
     * A URL counts as backend when its host matches the configured base URL's host, ignoring case,
     * and its protocol is the same; ports are not compared. Any parsing failure returns false, so
     * no credentials or user headers are attached.
     */
    private fun isBackendUrl(url: String): Boolean {
        return runCatching {
            val backend = URL(AuthBackendConfig.baseUrl(this))
            val target = URL(url)
            target.host.equals(backend.host, ignoreCase = true) && target.protocol == backend.protocol
        }.getOrDefault(false)
    }

    private fun focusSearchField() {
        binding.etSearch.requestFocus()
        // Puts the cursor after the existing text before the keyboard opens.
        binding.etSearch.setSelection(binding.etSearch.text?.length ?: 0)
        showKeyboard()
    }

    private fun showKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Posting delays the request until after the focus change has been applied, so
        // showSoftInput targets the focused field.
        binding.etSearch.post {
            imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so the method
        // returns.
        val focusedView = currentFocus ?: return
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
        focusedView.clearFocus()
    }

    /**
     * Renders a raw SVG into a square fallbackDp icon and tints it. For example, 18 dp at density
     * 3.0 gives 54 px, with a floor of 1 px. Any failure is swallowed and leaves the ImageView as
     * it was.
     */
    private fun loadSvgIcon(view: ImageView, rawRes: Int, tintColorRes: Int, fallbackDp: Int) {
        runCatching {
            resources.openRawResource(rawRes).use { stream ->
                val svg = SVG.getFromInputStream(stream)
                val size = (fallbackDp * resources.displayMetrics.density).toInt().coerceAtLeast(1).toFloat()
                svg.documentWidth = size
                svg.documentHeight = size
                val picture = svg.renderToPicture()
                val drawable = SvgIconLoader.tintableDrawable(resources, picture).mutate()
                DrawableCompat.setTint(drawable, ContextCompat.getColor(this, tintColorRes))
                // Software layer, so the Picture-backed drawable is drawn by the software
                // renderer.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                view.setImageDrawable(drawable)
            }
        }
    }

    /**
     * Swipe-to-reveal for list rows. Dragging is never allowed, and each row's swipe direction
     * depends on whether it is the revealed row; the card moves while the row view itself stays in
     * place.
     */
    private inner class FileSwipeCallback : ItemTouchHelper.SimpleCallback(
        0,
        ItemTouchHelper.LEFT
    ) {
        /**
         * Width of the action area that a swipe may uncover, converted with the system density.
         */
        private val actionWidthPx = 120.dp.toFloat()

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean = false

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val item = adapter.itemAt(viewHolder.bindingAdapterPosition)
            // An opened row can only be swiped back to the right.
            val directions = if (item != null && item.id == adapter.openedItemId) {
                ItemTouchHelper.RIGHT
            } else {
                ItemTouchHelper.LEFT
            }
            return makeMovementFlags(0, directions)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.bindingAdapterPosition
            // When no item is found for the position, any revealed row is closed and nothing else
            // changes.
            val item = adapter.itemAt(position) ?: run {
                closeSwipeActions()
                return
            }
            // Only one id is stored, so opening a row implicitly closes the previously revealed
            // one.
            adapter.openedItemId = when (direction) {
                ItemTouchHelper.LEFT -> item.id
                ItemTouchHelper.RIGHT -> null
                else -> adapter.openedItemId
            }
            // Rebinding the row lets it be drawn again at its new resting state after
            // ItemTouchHelper has marked it swiped.
            adapter.notifyItemChanged(position)
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // Only swipes are drawn here. Other states use the default drawing.
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                return
            }
            val item = adapter.itemAt(viewHolder.bindingAdapterPosition)
            val foreground = viewHolder.itemView.findViewById<View>(R.id.cardSurface)
            val rightActions = viewHolder.itemView.findViewById<View>(R.id.rightActionContainer)
            val isOpened = item != null && item.id == adapter.openedItemId
            // Keep the card within the width of the action area.
            val clampedDx = when {
                isOpened && dX > 0f -> (-actionWidthPx + dX).coerceIn(-actionWidthPx, 0f)
                isOpened -> -actionWidthPx
                dX < 0f -> dX.coerceIn(-actionWidthPx, 0f)
                else -> 0f
            }
            foreground.translationX = clampedDx
            // Actions are shown while the card is moved left at all, or while the row is open.
            rightActions.isVisible = clampedDx < 0f || isOpened
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val item = adapter.itemAt(viewHolder.bindingAdapterPosition)
            val foreground = viewHolder.itemView.findViewById<View>(R.id.cardSurface)
            val rightActions = viewHolder.itemView.findViewById<View>(R.id.rightActionContainer)
            // After a swipe ends, the card settles at the open offset when this row is the
            // revealed one, and at 0 otherwise.
            val targetTranslation = if (item != null && item.id == adapter.openedItemId) -actionWidthPx else 0f
            foreground.animate()
                .translationX(targetTranslation)
                .setDuration(180L)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // The actions are hidden only after the closing animation ends, so they stay
                    // visible while the card slides back.
                    rightActions.isVisible = targetTranslation < 0f
                }
                .start()
        }

        /**
         * A swipe of 10% of the row width is enough to count as a swipe.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.10f

        /**
         * Raising the fling velocity thresholds means a quick flick must be faster than the
         * platform default to count as a swipe.
         */
        override fun getSwipeEscapeVelocity(defaultValue: Float): Float = defaultValue * 2.8f

        override fun getSwipeVelocityThreshold(defaultValue: Float): Float = defaultValue * 2.6f
    }

    companion object {
        /**
         * Item ids for the popup menu in showFileActions.
         */
        private const val MENU_RENAME = 1
        private const val MENU_DELETE = 2

        fun createIntent(context: Context): Intent = Intent(context, EditFileActivity::class.java)

        /**
         * Tries the patterns in order, and the first that parses decides the result, which is
         * always formatted as "yyyy-MM-dd HH:mm" in the device time zone. The first two patterns
         * read the value in UTC, and the rest use local time.
         */
        fun formatDisplayDate(raw: String): String {
            val value = raw.trim()
            if (value.isBlank()) {
                return ""
            }
            val patterns = listOf(
                "" to TimeZone.getTimeZone("UTC"),
                "yyyy-MM-dd'T'HH:mm:ssX" to TimeZone.getTimeZone("UTC"),
                "yyyy-MM-dd HH:mm:ss" to TimeZone.getDefault(),
                "yyyy-MM-dd HH:mm" to TimeZone.getDefault(),
                "yyyy-MM-dd" to TimeZone.getDefault()
            )
            for ((pattern, timeZone) in patterns) {
                // A pattern SimpleDateFormat rejects is skipped instead of failing the whole call.
                val formatter = runCatching {
                    SimpleDateFormat(pattern, Locale.getDefault()).apply { this.timeZone = timeZone }
                }.getOrNull() ?: continue
                val parsed = runCatching { formatter.parse(value) }.getOrNull() ?: continue
                return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(parsed)
            }
            // When nothing parses, the raw text is kept with 'T' replaced by a space and cut to 16
            // characters.
            return value.replace('T', ' ').take(16)
        }
    }
}

/**
 * Converts with the system display density instead of the activity's resources, truncating toward
 * zero.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
