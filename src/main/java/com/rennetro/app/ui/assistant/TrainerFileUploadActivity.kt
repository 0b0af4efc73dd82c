/*
 * Shows the user's uploaded training files, with live search, download to the device, delete and
 * upload of a new file. An upload runs in stages: the bytes are gathered from a picker result, a
 * local path, a cached message file or a remote URL, then sent through the repository, and the
 * server is asked to parse the returned storage key. After the upload ends, the history is
 * reloaded. Work runs on plain background threads, and each result comes back through
 * runOnUiThread. On the UI thread, allRecords holds the full list and filteredRecords the searched
 * view of it. isUploading and the progress runnable track one upload at a time, and finishUpload
 * must close every upload path so the add button is enabled again.
 */
package com.rennetro.app.ui.assistant

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityTrainerFileUploadBinding
import com.rennetro.app.ui.info.ChatFilePickerActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Its only entry point in this code is createIntent, which adds no extras; the screen loads its
 * own list in onCreate.
 */
class TrainerFileUploadActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, TrainerFileUploadActivity::class.java)
        }
    }

    /**
     * Holds what uploadPreparedFile needs: the name sent to the server, the MIME type and the
     * whole file read into memory.
     */
    private data class PreparedUploadFile(
        val fileName: String,
        val mimeType: String,
        val data: ByteArray
    )

    private lateinit var binding: ActivityTrainerFileUploadBinding
    /**
     * Created in onCreate. Touching it earlier throws, because it is lateinit.
     */
    internal lateinit var repository: TrainerFileUploadRepository
    private lateinit var adapter: TrainerUploadFileAdapter

    /**
     * Full list shown before search. loadHistory replaces it as a whole, and an upload puts a
     * local placeholder at index 0 until the next reload.
     */
    internal var allRecords: MutableList<TrainerFileRecord> = mutableListOf()
    /**
     * Derived only by applyFilter from allRecords and the search text. It is never edited
     * directly.
     */
    internal var filteredRecords: List<TrainerFileRecord> = emptyList()
    /**
     * Set when an upload starts and cleared only in finishUpload. While it is true, the add button
     * is disabled and its click is ignored.
     */
    private var isUploading: Boolean = false
    /**
     * The pending tick of the parsing animation, kept so stopParsingProgress can cancel it before
     * a new one starts or when the upload ends.
     */
    private var parsingProgressRunnable: Runnable? = null

    /**
     * A cancelled or failed pick returns early, so only RESULT_OK data reaches
     * handleFilePickerResult.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        handleFilePickerResult(result.data)
    }

    /**
     * The picker allows several documents, but only the first URI is uploaded. An empty selection
     * does nothing.
     */
    private val deviceFilePickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        val uri = uris.firstOrNull() ?: return@registerForActivityResult
        Toast.makeText(this, "已选择文件，开始上传", Toast.LENGTH_SHORT).show()
        uploadFileAt(uri)
    }

    /**
     * Setup order matters: binding, repository and adapter must exist before the setup helpers and
     * loadHistory touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so applyInsets has to add the padding back by
        // hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(R.color.bg_page)
        window.navigationBarColor = getColor(R.color.bg_page)
        // This window property exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityTrainerFileUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = TrainerFileUploadRepository(this)
        // Row actions from the list call straight into downloadRecord and confirmDeleteRecord.
        adapter = TrainerUploadFileAdapter(::downloadRecord, ::confirmDeleteRecord)

        applyInsets()
        setupTopBar()
        setupIcons()
        setupList()
        setupSearch()
        setupKeyboardDismiss()
        setupRefresh()

        // The progress area starts hidden and reset. The first load shows the swipe spinner
        // instead.
        setProgressVisible(false)
        loadHistory(showRefreshing = true)
    }

    private fun applyInsets() {
        // The insets are returned unconsumed, so child views still receive them after the top bar
        // and list get their padding.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updatePadding(top = systemBars.top)
            binding.swipeRefresh.updatePadding(bottom = systemBars.bottom)
            insets
        }
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
        // The disabled state covers most cases, and this check also blocks a click that lands
        // while an upload is running.
        binding.btnAdd.setOnClickListener {
            if (isUploading) return@setOnClickListener
            filePickerLauncher.launch(ChatFilePickerActivity.createIntent(this, "", ""))
        }
    }

    private fun setupIcons() {
        // The search icon is tinted with the secondary text color and rendered at 18 dp.
        loadSvgIcon(binding.ivSearchIcon, R.raw.training_magnifyingglass, R.color.text_secondary, 18)
    }

    private fun setupList() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // The listener returns false, so the touch still scrolls the list. It only closes the
        // keyboard first.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
    }

    private fun setupSearch() {
        binding.searchContainer.setOnClickListener { focusSearchField() }
        binding.ivSearchIcon.setOnClickListener { focusSearchField() }
        // The list is re-filtered on every edit, so results update while typing.
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                applyFilter()
            }
        })
        // The filter is already live, so the search key only hides the keyboard and consumes the
        // action. Other actions return false and are left to the default handling.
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
        // A tap on empty page space closes the keyboard.
        binding.root.setOnClickListener { hideKeyboard() }
        // Returns false so the pull gesture still reaches the refresh layout.
        binding.swipeRefresh.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
    }

    private fun setupRefresh() {
        // Passes false because the refresh layout already shows its own spinner during a pull.
        binding.swipeRefresh.setOnRefreshListener {
            loadHistory(showRefreshing = false)
        }
    }

    /**
     * The picker returns parallel string lists, and only index 0 of each is used. A missing list
     * becomes an empty value, and a blank name stops the upload without any message.
     */
    private fun handleFilePickerResult(data: Intent?) {
        val names = data?.getStringArrayListExtra("extra_selected_names").orEmpty()
        val uris = data?.getStringArrayListExtra("extra_selected_uris").orEmpty()
        val mimeTypes = data?.getStringArrayListExtra("extra_selected_mime_types").orEmpty()
        val docIds = data?.getStringArrayListExtra("extra_selected_doc_ids").orEmpty()
        val payloads = data?.getStringArrayListExtra("extra_selected_payloads").orEmpty()
        val fileName = names.firstOrNull()?.trim().orEmpty()
        if (fileName.isEmpty()) {
            return
        }
        Toast.makeText(this, "已选择文件，开始上传", Toast.LENGTH_SHORT).show()
        uploadPickedFile(
            fileName = fileName,
            sourceValue = uris.firstOrNull().orEmpty(),
            mimeTypeHint = mimeTypes.firstOrNull().orEmpty(),
            docId = docIds.firstOrNull().orEmpty(),
            payloadJson = payloads.firstOrNull().orEmpty()
        )
    }

    /**
     * Reads the whole file synchronously before the upload thread starts. The extension comes from
     * the display name, so "Plan.PDF" gives "pdf" and a name without a dot gives an empty
     * extension.
     */
    private fun uploadFileAt(uri: Uri) {
        val displayName = resolveDisplayName(uri).ifBlank { "" }
        val ext = displayName.substringAfterLast('.', "").lowercase()
        // The resolver's type wins, and the repository's extension mapping is used only when it is
        // blank.
        val mimeType = contentResolver.getType(uri).orEmpty().ifBlank {
            repository.mimeTypeFor(ext)
        }
        // A null stream and a thrown exception both end as null, which shows an alert before any
        // upload state is changed.
        val fileBytes = runCatching {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        if (fileBytes == null) {
            showAlert("", "无法读取文件")
            return
        }

        // Upload state is set before the placeholder and thread, so a second tap cannot start a
        // parallel upload.
        isUploading = true
        binding.btnAdd.isEnabled = false
        setProgressVisible(true)
        updateUploadProgress(0.12f, "正在准备上传文件...")
        // A placeholder row with a time-based local id and status "processing" appears at once.
        // The reload after the upload replaces it with the server's record.
        allRecords.add(
            0,
            TrainerFileRecord(
                id = "local-${System.currentTimeMillis()}",
                fileName = displayName,
                ext = ext,
                status = "processing",
                createdAt = null,
                fileSize = fileBytes.size,
                downloadUrl = null
            )
        )
        applyFilter()
        updateUploadProgress(0.28f, "正在上传文件...")

        // The network call runs off the main thread. Every branch below runs back on the UI thread
        // and ends in finishUpload or ingestFile.
        thread(name = "trainer-upload-file") {
            val uploadResult = repository.uploadFile(
                fileData = fileBytes,
                fileName = displayName,
                mimeType = mimeType
            )
            runOnUiThread {
                uploadResult
                    .onSuccess { uploadResponse ->
                        val ossKey = uploadResponse.ossKey
                        val ossFileUrl = uploadResponse.ossFileUrl
                        // ingestFile needs both the key and the URL. If either is missing, the
                        // upload is closed with an error and the list reload drops the
                        // placeholder.
                        if (ossKey.isNullOrBlank() || ossFileUrl.isNullOrBlank()) {
                            finishUpload("上传返回数据不完整")
                            loadHistory(showRefreshing = false)
                        } else {
                            beginParsingProgress()
                            // Values echoed by the server are preferred, and the local name,
                            // extension and size are only fallbacks.
                            ingestFile(
                                fileName = uploadResponse.fileName ?: displayName,
                                ossKey = ossKey,
                                ossFileUrl = ossFileUrl,
                                ext = uploadResponse.ext ?: ext,
                                fileSize = uploadResponse.fileSize ?: fileBytes.size
                            )
                        }
                    }
                    .onFailure { error ->
                        finishUpload(error.message ?: "")
                        loadHistory(showRefreshing = false)
                    }
            }
        }
    }

    /**
     * Unlike uploadFileAt, all reading happens on a thread, because prepareUploadFile may touch
     * the disk or the network.
     */
    private fun uploadPickedFile(
        fileName: String,
        sourceValue: String,
        mimeTypeHint: String,
        docId: String,
        payloadJson: String
    ) {
        isUploading = true
        binding.btnAdd.isEnabled = false
        setProgressVisible(true)
        updateUploadProgress(0.12f, "正在准备上传文件...")

        // Any exception from prepareUploadFile is captured here, so its message becomes the alert
        // text.
        thread(name = "trainer-prepare-upload-file") {
            val preparedFile = runCatching {
                prepareUploadFile(
                    fileName = fileName,
                    sourceValue = sourceValue,
                    mimeTypeHint = mimeTypeHint,
                    docId = docId,
                    payloadJson = payloadJson
                )
            }
            runOnUiThread {
                // The placeholder is added only after the bytes are ready. A failed preparation
                // therefore has no row to remove and skips the reload.
                preparedFile
                    .onSuccess { file ->
                        allRecords.add(
                            0,
                            TrainerFileRecord(
                                id = "local-${System.currentTimeMillis()}",
                                fileName = file.fileName,
                                ext = file.fileName.substringAfterLast('.', "").lowercase(),
                                status = "processing",
                                createdAt = null,
                                fileSize = file.data.size,
                                downloadUrl = null
                            )
                        )
                        applyFilter()
                        uploadPreparedFile(file)
                    }
                    .onFailure { error ->
                        finishUpload(error.message ?: "无法读取文件")
                    }
            }
        }
    }

    /**
     * Second half of the picked-file path. It mirrors uploadFileAt from 28% on, deriving the
     * fallback extension from the prepared name.
     */
    private fun uploadPreparedFile(preparedFile: PreparedUploadFile) {
        updateUploadProgress(0.28f, "正在上传文件...")
        thread(name = "trainer-upload-picked-file") {
            val uploadResult = repository.uploadFile(
                fileData = preparedFile.data,
                fileName = preparedFile.fileName,
                mimeType = preparedFile.mimeType
            )
            runOnUiThread {
                uploadResult
                    .onSuccess { uploadResponse ->
                        val ossKey = uploadResponse.ossKey
                        val ossFileUrl = uploadResponse.ossFileUrl
                        // Without both storage values there is nothing to ingest, so the upload
                        // ends with an error and the list is reloaded.
                        if (ossKey.isNullOrBlank() || ossFileUrl.isNullOrBlank()) {
                            finishUpload("上传返回数据不完整")
                            loadHistory(showRefreshing = false)
                        } else {
                            beginParsingProgress()
                            ingestFile(
                                fileName = uploadResponse.fileName ?: preparedFile.fileName,
                                ossKey = ossKey,
                                ossFileUrl = ossFileUrl,
                                ext = uploadResponse.ext ?: preparedFile.fileName.substringAfterLast('.', "").lowercase(),
                                fileSize = uploadResponse.fileSize ?: preparedFile.data.size
                            )
                        }
                    }
                    .onFailure { error ->
                        finishUpload(error.message ?: "")
                        loadHistory(showRefreshing = false)
                    }
            }
        }
    }

    /**
     * Asks the server to parse the uploaded object at the 55% mark. Whatever the outcome, it
     * closes the upload and reloads the list so the placeholder is replaced.
     */
    private fun ingestFile(
        fileName: String,
        ossKey: String,
        ossFileUrl: String,
        ext: String,
        fileSize: Int
    ) {
        updateUploadProgress(0.55f, "上传完成，正在解析文件...")
        thread(name = "trainer-ingest-file") {
            val ingestResult = repository.ingestFile(
                fileName = fileName,
                ossKey = ossKey,
                ossFileUrl = ossFileUrl,
                ext = ext,
                fileSize = fileSize
            )
            runOnUiThread {
                ingestResult
                    .onSuccess { response ->
                        if (!response.success) {
                            showAlert("", response.error ?: "文件解析失败")
                        } else {
                            updateUploadProgress(1f, "处理完成，正在刷新列表...")
                        }
                        finishUpload(error = null)
                        loadHistory(showRefreshing = false)
                    }
                    .onFailure { error ->
                        showAlert("", error.message ?: "文件解析失败")
                        finishUpload(error = null)
                        loadHistory(showRefreshing = false)
                    }
            }
        }
    }

    /**
     * Closes every upload path. With an error, the bar hides at once and the message is shown.
     * Without one, the bar stays visible for 350 ms so the final state can be seen.
     */
    private fun finishUpload(error: String?) {
        isUploading = false
        binding.btnAdd.isEnabled = true
        // Stopping the ticker first keeps it from moving the bar after the upload has ended.
        stopParsingProgress()
        if (error != null) {
            setProgressVisible(false)
            showAlert("", error)
            return
        }
        binding.progressContainer.postDelayed({ setProgressVisible(false) }, 350)
    }

    /**
     * Fetches the history on a thread and replaces allRecords as a whole, which drops any local
     * placeholder. The spinner is only switched on when asked, but it is always switched off when
     * the result arrives.
     */
    private fun loadHistory(showRefreshing: Boolean) {
        hideKeyboard()
        if (showRefreshing) {
            binding.swipeRefresh.isRefreshing = true
        }
        thread(name = "trainer-load-file-history") {
            val result = repository.fetchUploadedFiles()
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                result
                    .onSuccess { items ->
                        allRecords = items.map {
                            TrainerFileRecord(
                                id = it.id,
                                fileName = it.displayName,
                                ext = it.ext,
                                status = it.status,
                                createdAt = it.createdAt,
                                fileSize = it.fileSize,
                                downloadUrl = it.downloadUrl
                            )
                        }.toMutableList()
                        applyFilter()
                    }
                    .onFailure { error ->
                        applyFilter()
                        Toast.makeText(
                            this,
                            error.message ?: getString(R.string.network_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
            }
        }
    }

    /**
     * Matches by case-insensitive substring in the root locale. For example, "plan" matches
     * "Weekly_PLAN.pdf", and a blank keyword shows every record.
     */
    internal fun applyFilter() {
        val keyword = binding.etSearch.text?.toString().orEmpty().trim().lowercase(Locale.ROOT)
        filteredRecords = if (keyword.isEmpty()) {
            allRecords.toList()
        } else {
            allRecords.filter { it.fileName.lowercase(Locale.ROOT).contains(keyword) }
        }
        // A new list instance is handed over on each call, separate from filteredRecords.
        adapter.submitList(filteredRecords.toList())
        // The empty label reflects the filtered result, so a search with no matches also shows it.
        binding.tvEmpty.visibility = if (filteredRecords.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Hiding also resets the bar and text, so the next upload starts from zero.
     */
    private fun setProgressVisible(visible: Boolean) {
        binding.progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            binding.progressBar.progress = 0
            binding.tvProgress.text = ""
        }
    }

    private fun updateUploadProgress(progress: Float, text: String) {
        binding.tvProgress.text = text
        // Converts the 0–1 fraction to a percent with animation. For example, 0.28 becomes 28.
        binding.progressBar.setProgress((progress * 100).toInt(), true)
    }

    /**
     * Restarts the fake parsing progress: it sets 55%, cancels any older ticker, then adds 4
     * points every 350 ms up to a cap of 90.
     */
    private fun beginParsingProgress() {
        updateUploadProgress(0.55f, "上传完成，正在解析文件...")
        stopParsingProgress()
        // Advance the bar slowly, capped at 90%, while the server parses the file.
        val runnable = object : Runnable {
            override fun run() {
                // From 55 the steps run 59, 63 … 87, and the ninth tick would reach 91, which is
                // capped to 90. That is about 3.2 s, after which no further tick is posted.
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

    /**
     * Removes the pending tick so the bar stops moving. Calling it twice is harmless, because the
     * field is cleared.
     */
    private fun stopParsingProgress() {
        parsingProgressRunnable?.let { binding.progressBar.removeCallbacks(it) }
        parsingProgressRunnable = null
    }

    /**
     * The fetch runs on a thread. Adding the extension and writing the file then happen on the UI
     * thread once the bytes arrive.
     */
    internal fun downloadRecord(record: TrainerFileRecord) {
        thread(name = "trainer-download-file") {
            val result = repository.downloadUploadedFile(record.id, record.fileName)
            runOnUiThread {
                result
                    .onSuccess { downloaded ->
                        val finalFileName = ensureFileExtension(
                            fileName = downloaded.fileName,
                            ext = record.ext
                        )
                        saveDownloadedFileToDevice(
                            fileBytes = downloaded.data,
                            fileName = finalFileName,
                            mimeType = downloaded.contentType
                        )
                    }
                    .onFailure { error ->
                        showAlert("", error.message ?: "")
                    }
            }
        }
    }

    /**
     * Chooses the MediaStore Downloads collection from Android 10 on, and direct file writes
     * before it. Any exception from either path ends in one alert, and success shows a toast with
     * the saved name.
     */
    private fun saveDownloadedFileToDevice(
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String?
    ) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStoreDownloads(
                    fileBytes = fileBytes,
                    fileName = fileName,
                    mimeType = mimeType
                )
            } else {
                saveToLegacyDownloads(
                    fileBytes = fileBytes,
                    fileName = fileName
                )
            }
        }.onSuccess {
            Toast.makeText(this, "已下载到手机：$fileName", Toast.LENGTH_SHORT).show()
        }.onFailure {
            showAlert("", "文件写入本地失败")
        }
    }

    /**
     * The row is inserted as pending so other apps do not see a half-written file. Pending is
     * cleared only after the bytes are written.
     */
    private fun saveToMediaStoreDownloads(
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String?
    ) {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(
                MediaStore.MediaColumns.MIME_TYPE,
                mimeType ?: repository.mimeTypeFor(fileName.substringAfterLast('.', ""))
            )
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + ""
            )
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // A null insert result means no row exists, so there is nothing to clean up before
        // throwing.
        val itemUri = contentResolver.insert(collection, contentValues)
            ?: throw IllegalStateException("无法创建下载文件")

        try {
            contentResolver.openOutputStream(itemUri)?.use { output ->
                output.write(fileBytes)
            } ?: throw IllegalStateException("无法写入下载文件")
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(itemUri, contentValues, null, null)
        } catch (error: Exception) {
            // The partial row is deleted and the error rethrown, so saveDownloadedFileToDevice
            // still reports the failure.
            contentResolver.delete(itemUri, null, null)
            throw error
        }
    }

    /**
     * Writes straight into the public Downloads folder. An existing file with the same name is
     * overwritten by writeBytes.
     */
    private fun saveToLegacyDownloads(fileBytes: ByteArray, fileName: String) {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val targetDir = File(downloadsDir, "")
        targetDir.mkdirs()
        val targetFile = File(targetDir, fileName)
        targetFile.writeBytes(fileBytes)
    }

    /**
     * Appends the lowercased extension only when the name has no dot and an extension is known.
     * For example, "notes" with "TXT" becomes "notes.txt", while "a.b" stays as it is.
     */
    private fun ensureFileExtension(fileName: String, ext: String): String {
        if (fileName.contains('.') || ext.isBlank()) return fileName
        return "$fileName.${ext.trimStart(*charArrayOf()).lowercase(Locale.ROOT)}"
    }

    /**
     * The delete only runs after the positive button is pressed. It then runs on a thread, and
     * success reloads the list so the row disappears.
     */
    internal fun confirmDeleteRecord(record: TrainerFileRecord) {
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("${record.fileName}")
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                thread(name = "trainer-delete-file") {
                    val result = repository.deleteUploadedFile(record.id)
                    runOnUiThread {
                        result
                            .onSuccess { loadHistory(showRefreshing = false) }
                            .onFailure { error -> showAlert("", error.message ?: "") }
                    }
                }
            }
            .show()
    }

    /**
     * Background callbacks can arrive after the screen starts closing. Showing a dialog on a
     * finishing or destroyed activity would fail, so the call is skipped.
     */
    internal fun showAlert(title: String, message: String) {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }

    /**
     * Asks the provider for its display name column. A null cursor, a missing column, an empty
     * cursor or any thrown error all give an empty string.
     */
    private fun resolveDisplayName(uri: Uri): String {
        return runCatching {
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    return@runCatching cursor.getString(index).orEmpty()
                }
                ""
            } ?: ""
        }.getOrDefault("")
    }

    /**
     * Finds the bytes in a fixed order: a local file found through the payload, then the first
     * non-blank source as a content URI, file URI or absolute path, then the document id, and last
     * an http(s) URL. Every failure throws, and uploadPickedFile turns it into an alert.
     */
    private fun prepareUploadFile(
        fileName: String,
        sourceValue: String,
        mimeTypeHint: String,
        docId: String,
        payloadJson: String
    ): PreparedUploadFile {
        // Malformed payload JSON is treated as having no payload.
        val payload = if (payloadJson.isBlank()) null else runCatching { JSONObject(payloadJson) }.getOrNull()
        // A local copy found through the payload wins over every other source, even a valid picker
        // URI.
        resolveFavoriteLocalReviewUri(payloadJson)?.let { uri ->
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                return PreparedUploadFile(
                    fileName = fileName,
                    mimeType = resolveUploadMimeType(fileName, mimeTypeHint),
                    data = bytes
                )
            }
            throw IllegalStateException("读取文件失败")
        }

        // An explicit document id wins. Otherwise the payload's "docId" is used, then "doc_id".
        val resolvedDocId = docId.ifBlank {
            payload?.optString("docId")?.trim().orEmpty()
                .ifBlank { payload?.optString("doc_id")?.trim().orEmpty() }
        }
        // The first non-blank source is used: picker value, then payload paths, then payload URL.
        val candidates = listOf(
            sourceValue.trim(),
            payload?.optString("localPath")?.trim().orEmpty(),
            payload?.optString("fileLocalPath")?.trim().orEmpty(),
            payload?.optString("fileUrl")?.trim().orEmpty()
        )
        val resolvedValue = candidates.firstOrNull { it.isNotBlank() }.orEmpty()
        // Uses the picker's name. The file branches below recompute the type from the name on
        // disk.
        val mimeType = resolveUploadMimeType(fileName, mimeTypeHint)

        when {
            resolvedValue.startsWith("content://") -> {
                val uri = Uri.parse(resolvedValue)
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) {
                    return PreparedUploadFile(fileName, mimeType, bytes)
                }
                throw IllegalStateException("读取文件失败")
            }
            resolvedValue.startsWith("file://") -> {
                // A URI without a path fails at requireNotNull, and a missing file fails in
                // readBytes.
                val file = File(requireNotNull(Uri.parse(resolvedValue).path))
                return PreparedUploadFile(
                    fileName = file.name.ifBlank { fileName },
                    mimeType = resolveUploadMimeType(file.name, mimeTypeHint),
                    data = file.readBytes()
                )
            }
            resolvedValue.startsWith("/") -> {
                val file = File(resolvedValue)
                // Checked up front so a missing file gets its own message instead of a read error.
                if (!file.exists()) throw IllegalStateException("文件不存在，无法上传")
                return PreparedUploadFile(
                    fileName = file.name.ifBlank { fileName },
                    mimeType = resolveUploadMimeType(file.name, mimeTypeHint),
                    data = file.readBytes()
                )
            }
            // A document id is used before an http URL. If the payload holds both, the file is
            // fetched from the id endpoint.
            resolvedDocId.isNotBlank() -> {
                return PreparedUploadFile(
                    fileName = fileName,
                    mimeType = mimeType,
                    data = downloadRemoteFileByDocId(resolvedDocId)
                )
            }
            resolvedValue.startsWith("http://") || resolvedValue.startsWith("https://") -> {
                return PreparedUploadFile(
                    fileName = fileName,
                    mimeType = mimeType,
                    data = downloadRemoteFile(
                        fileUrl = resolvedValue,
                        fileName = fileName,
                        payloadJson = payloadJson
                    )
                )
            }
            else -> throw IllegalStateException("未找到可上传的文件")
        }
    }

    /**
     * A non-blank hint is used as given. Otherwise the lowercased extension is mapped by the
     * repository.
     */
    private fun resolveUploadMimeType(fileName: String, mimeTypeHint: String): String {
        return mimeTypeHint.ifBlank {
            repository.mimeTypeFor(fileName.substringAfterLast('.', "").lowercase())
        }
    }

    /**
     * Looks for a copy of the payload's file already on the device, trying in turn existing
     * absolute paths, a relative path under three storage roots, and a cached message file. Null
     * means none was found, and prepareUploadFile moves on to its other sources.
     */
    private fun resolveFavoriteLocalReviewUri(payloadJson: String): Uri? {
        if (payloadJson.isBlank()) return null
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        val localCandidates = listOf(
            payload.optString("localPath").trim(),
            payload.optString("fileLocalPath").trim()
        )
        // A path is used only if the file exists, so a stale path falls through to the next tier.
        localCandidates.firstOrNull { it.isNotBlank() && File(it).exists() }?.let { path ->
            return Uri.fromFile(File(path))
        }

        val relativePath = payload.optString("localRelativePath").trim()
        if (relativePath.isNotBlank()) {
            // Goes two levels above filesDir, falling back to filesDir itself if either parent is
            // null.
            val docsRoot = filesDir.parentFile?.parentFile ?: filesDir
            val sandboxCandidates = listOf(
                File(docsRoot, relativePath.trimStart(*charArrayOf())),
                File(getExternalFilesDir(null) ?: filesDir, relativePath.trimStart(*charArrayOf())),
                File(Environment.getExternalStorageDirectory(), relativePath.trimStart(*charArrayOf()))
            )
            // The first existing candidate wins, checked in list order.
            sandboxCandidates.firstOrNull(File::exists)?.let { file ->
                return Uri.fromFile(file)
            }
        }

        // Fall back to the IM media cache, keyed by user and message id.
        val messageId = payload.optString("messageId").trim()
        if (messageId.isNotBlank()) {
            // Replacing "/" keeps each id a single directory or name segment.
            val safeUserId = AuthSessionStore.currentUserId(this).replace("/", "_")
            val safeMessageId = messageId.replace("/", "_")
            val mediaCacheDir = File(cacheDir, "im_media_cache/$safeUserId")
            // listFiles returns null for a missing folder, which means no match. Files named
            // "<messageId>_file." with any extension qualify.
            val cachedFile = mediaCacheDir.listFiles()?.firstOrNull { child ->
                child.name.startsWith("${safeMessageId}_file.")
            }
            if (cachedFile != null) {
                return Uri.fromFile(cachedFile)
            }
        }

        return null
    }

    /**
     * The id is form-encoded before it goes into the path; for example, "a b" becomes "a+b".
     */
    private fun downloadRemoteFileByDocId(docId: String): ByteArray {
        val encoded = URLEncoder.encode(docId.trim(), Charsets.UTF_8.name())
        return downloadRemoteFile("${AuthBackendConfig.baseUrl(this)}/api/newfiles/$encoded")
    }

    /**
     * Tries the URL once. On failure, with a payload present, it asks the server for a fresh URL
     * and tries again only if that result is http(s). If both attempts fail, it throws one message
     * that includes the name.
     */
    private fun downloadRemoteFile(fileUrl: String, fileName: String = "", payloadJson: String = ""): ByteArray {
        return runCatching { downloadRemoteFileOnce(fileUrl) }.getOrElse {
            if (payloadJson.isNotBlank()) {
                // allowDirect is false so the server is asked for a new link instead of returning
                // the same fileUrl that just failed. An exception thrown here is not caught and
                // leaves this method.
                val refreshedUrl = refreshFavoriteFileUrl(payloadJson, allowDirect = false).orEmpty()
                if (refreshedUrl.startsWith("http://") || refreshedUrl.startsWith("https://")) {
                    runCatching { downloadRemoteFileOnce(refreshedUrl) }
                        .onSuccess { refreshedBytes -> return refreshedBytes }
                }
            }
            throw IllegalStateException(
                if (fileName.isBlank()) "文件下载失败" else "文件下载失败：${fileName}"
            )
        }
    }

    /**
     * Returns the body of a 2xx response. When automatic redirects are off, a 3xx Location is
     * resolved against the current URL and fetched by a recursive call, which opens a new
     * connection and chooses its headers again for the new host.
     */
    private fun downloadRemoteFileOnce(fileUrl: String): ByteArray {
        val connection = openAuthenticatedConnection(fileUrl, "GET")
        try {
            val statusCode = connection.responseCode
            if (!connection.instanceFollowRedirects && statusCode in 300..399) {
                val location = connection.getHeaderField("Location").orEmpty()
                if (location.isNotBlank()) return downloadRemoteFileOnce(URL(URL(fileUrl), location).toString())
            }
            if (statusCode !in 200..299) {
                throw IllegalStateException("文件下载失败")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs even on the recursive return, so the first connection is closed as well.
            connection.disconnect()
        }
    }

    /**
     * Returns a usable download URL for a payload, or null. When allowed, an existing http(s)
     * fileUrl is returned as is. Otherwise a storage key and conversation id are gathered and sent
     * to the media URL endpoint.
     */
    private fun refreshFavoriteFileUrl(payloadJson: String, allowDirect: Boolean = true): String? {
        if (payloadJson.isBlank()) return null
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        val currentFileUrl = payload.optString("fileUrl").trim()
        if (allowDirect && (currentFileUrl.startsWith("http://") || currentFileUrl.startsWith("https://"))) {
            return currentFileUrl
        }
        val ossKey = payload.optString("").trim().ifBlank {
            // The fallback key is the URL path without its leading slash; for example, a path of
            // "/abc/def.pdf" gives "abc/def.pdf".
            currentFileUrl
                .takeIf { it.isNotBlank() }
                ?.let { rawUrl -> runCatching { Uri.parse(rawUrl).path.orEmpty().removePrefix("/").trim() }.getOrDefault("") }
                .orEmpty()
        }
        val conversationId = payload.optString("conversationId").trim()
            .ifBlank { deriveConversationIdFromOssKey(ossKey) }
        // The endpoint needs both values, so without either no request is made.
        if (conversationId.isBlank() || ossKey.isBlank()) return null

        val connection = openAuthenticatedConnection("${AuthBackendConfig.baseUrl(this)}/api/im/media/url", "POST")
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        try {
            connection.outputStream.use { output ->
                output.write(
                    JSONObject().apply {
                        put("conversationId", conversationId)
                        put("", ossKey)
                        put("thumbnailOssKey", payload.optString("thumbnailOssKey"))
                        put("mimeType", payload.optString("mimeType"))
                    }.toString().toByteArray(Charsets.UTF_8)
                )
            }
            val statusCode = connection.responseCode
            // The error body is read when the status is not 2xx, but the check below still returns
            // null for it.
            val raw = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (statusCode !in 200..299 || raw.isBlank()) return null
            val json = JSONObject(raw)
            if (!json.optBoolean("")) return null
            // A blank fileUrl in the reply is turned into null, which makes the caller give up on
            // the retry.
            return json.optString("fileUrl").trim().takeIf { it.isNotBlank() }
        } finally {
            connection.disconnect()
        }
    }

    private fun deriveConversationIdFromOssKey(ossKey: String): String {
        // A blank key gives an empty id, which makes refreshFavoriteFileUrl return null.
        if (ossKey.isBlank()) return ""
        val parts = ossKey.split(*charArrayOf()).filter { it.isNotBlank() }
        return if (parts.size >= 2 && parts.first() == "") parts[1].trim() else ""
    }

    /**
     * Opens a connection with a 30 s connect and 120 s read timeout. The token headers are added
     * only when a token exists and the target is the backend. The user id and name headers are
     * sent to the backend even without a token.
     */
    private fun openAuthenticatedConnection(urlString: String, method: String): HttpURLConnection {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 30_000
        connection.readTimeout = 120_000
        val accessToken = AuthSessionStore.currentAccessToken(this).trim()
        val toBackend = isBackendUrl(urlString)
        val sendSession = accessToken.isNotBlank() && toBackend
        // With the session attached, a redirect is followed by hand so the token and user headers stay on the backend.
        connection.instanceFollowRedirects = !sendSession
        if (sendSession) {
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Cookie", "lc_session=$accessToken")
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
     * True only when host (case-insensitive) and protocol match the configured base URL. The port
     * is not compared, and a malformed URL gives false.
     */
    private fun isBackendUrl(url: String): Boolean {
        return runCatching {
            val backend = URL(AuthBackendConfig.baseUrl(this))
            val target = URL(url)
            target.host.equals(backend.host, ignoreCase = true) && target.protocol == backend.protocol
        }.getOrDefault(false)
    }

    /**
     * Puts the cursor at the end of the current text before opening the keyboard.
     */
    private fun focusSearchField() {
        binding.etSearch.requestFocus()
        binding.etSearch.setSelection(binding.etSearch.text?.length ?: 0)
        showKeyboard()
    }

    private fun showKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Posted so the request runs after the field has actually taken focus.
        binding.etSearch.post {
            imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Falls back to the search field's token when nothing has focus, then clears focus so the
        // field does not keep a cursor.
        val token = (currentFocus ?: binding.etSearch).windowToken
        imm.hideSoftInputFromWindow(token, 0)
        binding.etSearch.clearFocus()
    }

    /**
     * Renders a raw SVG into a square bitmap of sizeDp. Black fill and stroke are first replaced
     * by the tint color, and 0.85 opacity is raised to full. Any failure leaves the view empty.
     */
    private fun loadSvgIcon(imageView: ImageView, rawRes: Int, tintColorRes: Int, sizeDp: Int) {
        runCatching {
            val source = resources.openRawResource(rawRes).bufferedReader().use { it.readText() }
            val tinted = source
                .replace("fill=\"black\"", "fill=\"${colorHex(tintColorRes)}\"")
                .replace("stroke=\"black\"", "stroke=\"${colorHex(tintColorRes)}\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            // At density 2.75, 18 dp gives 49.5, which truncates to 49 px. The lower bound of 1
            // keeps the bitmap size from ever being zero.
            val sizePx = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            val svg = SVG.getFromString(tinted)
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            svg.renderToCanvas(Canvas(bitmap))
            imageView.setImageBitmap(bitmap)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // The color is already baked into the bitmap, so any view tint is cleared to avoid
            // tinting it again.
            imageView.imageTintList = null
        }.onFailure {
            imageView.setImageDrawable(null)
        }
    }

    private fun colorHex(colorRes: Int): String {
        // The mask drops the alpha byte and keeps only red, green and blue. For example,
        // 0xFF336699 becomes 0x336699.
        return String.format("", getColor(colorRes) and 0x00FFFFFF)
    }
}
