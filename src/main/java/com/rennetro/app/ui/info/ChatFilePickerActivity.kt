/*
 * Lets the user pick files from one of three sources and returns them to the caller: files sent in
 * the current conversation, documents chosen through the system document picker, or favorites
 * fetched from the backend. onCreate reads the filters and the starting source from the intent,
 * wires up the dropdown and the list, then calls selectSource. selectSource clears the list and
 * the selection, then refills fileItems right away, on a background thread, or by launching the
 * system picker. Every source is screened by matchesAllowedMedia. Both the send button and the
 * picker callback return the same result: index-aligned lists of names, URIs, MIME types, doc IDs
 * and payloads, plus a long array of sizes.
 */
package com.rennetro.app.ui.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RawRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatFilePickerBinding

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class ChatFilePickerActivity : AppCompatActivity() {

    /**
     * Extra keys for input and output; in the result, entry i of every SELECTED list and of the
     * sizes array describes the same file.
     */
    companion object {
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_OWNER_USER_ID = "extra_owner_user_id"
        const val EXTRA_INITIAL_SOURCE_INDEX = "extra_initial_source_index"
        const val EXTRA_ALLOWED_MIME_PREFIXES = "extra_allowed_mime_prefixes"
        const val EXTRA_ALLOWED_EXTENSIONS = "extra_allowed_extensions"
        const val EXTRA_SELECTED_NAMES = "extra_selected_names"
        const val EXTRA_SELECTED_URIS = "extra_selected_uris"
        const val EXTRA_SELECTED_MIME_TYPES = "extra_selected_mime_types"
        const val EXTRA_SELECTED_DOC_IDS = "extra_selected_doc_ids"
        const val EXTRA_SELECTED_SIZES = "extra_selected_sizes"
        const val EXTRA_SELECTED_PAYLOADS = "extra_selected_payloads"

        /**
         * Sets only the conversation and owner; with no filter extras every file passes
         * matchesAllowedMedia, and the missing source index makes the list start on source 0.
         */
        fun createIntent(
            context: Context,
            conversationId: String,
            ownerUserId: String
        ): Intent {
            return Intent(context, ChatFilePickerActivity::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                .putExtra(EXTRA_OWNER_USER_ID, ownerUserId)
        }
    }

    /**
     * One row of the list. sizeDisplay is shown to the user while sizeBytes is returned; fileUrl,
     * or else localPath, becomes the returned URI.
     */
    data class FileItem(
        val name: String,
        val sizeDisplay: String,
        val sizeBytes: Long,
        val fileUrl: String?,
        val localPath: String?,
        val docId: String?,
        val payloadJson: String?,
        val mimeType: String,
        val fileExtension: String
    )
    private val debugTag = "ModelChatFilePicker"

    /**
     * Stays empty when the extra is missing, and loadConversationFiles then returns without
     * loading anything.
     */
    private var conversationId = ""
    private var ownerUserId = ""
    /**
     * Prefixes are lowercased when compared, and extensions are lowercased once in onCreate; when
     * both are empty, matchesAllowedMedia accepts everything.
     */
    private var allowedMimePrefixes: List<String> = emptyList()
    private var allowedExtensions: Set<String> = emptySet()
    private var initialSourceIndex = 0
    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. The callback gets an empty list when the user backs out, and this
     * activity then stays open.
     */
    private val deviceFilePickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        val names = ArrayList<String>()
        val resultUris = ArrayList<String>()
        val mimeTypes = ArrayList<String>()
        val docIds = ArrayList<String>()
        val payloads = ArrayList<String>()
        val sizes = ArrayList<Long>()
        uris.forEach { uri ->
            val displayName = resolvePickedDocumentName(uri).ifBlank { "文件" }
            // A null or blank type falls back to a generic binary type, which then only passes a
            // prefix filter through an allowed extension.
            val mimeType = contentResolver.getType(uri).orEmpty().ifBlank { "application/octet-stream" }
            if (!matchesAllowedMedia(displayName, mimeType)) {
                return@forEach
            }
            // A failed query, a missing column or an empty cursor all give a size of 0 rather than
            // aborting the pick.
            val sizeBytes = runCatching {
                contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                    val idx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (idx >= 0 && cursor.moveToFirst()) cursor.getLong(idx) else 0L
                } ?: 0L
            }.getOrDefault(0L)
            // Keep read access to the picked document after this activity finishes.
            runCatching {
                // Wrapped because the provider may refuse a persistable grant and throw; the file
                // is still returned without it.
                contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            names += displayName
            resultUris += uri.toString()
            mimeTypes += mimeType
            // Picked documents have no doc ID or payload, so empty strings keep every list the
            // same length.
            docIds += ""
            payloads += ""
            sizes += sizeBytes
        }
        // Every document was rejected by the filter, so no result is set and the activity stays
        // open.
        if (names.isEmpty()) {
            Toast.makeText(this, "仅支持选择音频或视频文件", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        setResult(
            Activity.RESULT_OK,
            Intent()
                .putStringArrayListExtra(EXTRA_SELECTED_NAMES, names)
                .putStringArrayListExtra(EXTRA_SELECTED_URIS, resultUris)
                .putStringArrayListExtra(EXTRA_SELECTED_MIME_TYPES, mimeTypes)
                .putStringArrayListExtra(EXTRA_SELECTED_DOC_IDS, docIds)
                .putStringArrayListExtra(EXTRA_SELECTED_PAYLOADS, payloads)
                .putExtra(EXTRA_SELECTED_SIZES, sizes.toLongArray())
        )
        finish()
    }

    private data class DropdownSource(
        val label: String,
        val iconRes: Int
    )

    /**
     * Order is significant: selectSource switches on positions 0, 1 and 2, and loadFavoriteFiles
     * checks for 2.
     */
    private val sources = listOf(
        DropdownSource("聊天对话文件", R.raw.ic_dropdown_doc),
        DropdownSource("手机文件", R.raw.ic_dropdown_external),
        DropdownSource("收藏的文件", R.raw.ic_dropdown_cloud)
    )

    private lateinit var binding: ActivityChatFilePickerBinding
    private val fileItems: MutableList<FileItem> = mutableListOf()
    /**
     * Holds positions in fileItems, not items, so it is cleared every time the list is replaced.
     * It is insertion-ordered, so results follow the order of the taps.
     */
    private val selectedFiles: MutableSet<Int> = mutableSetOf()
    /**
     * Created in onCreate after the dropdown is built; selectSource runs only after it exists.
     */
    private var adapter: FileListAdapter? = null
    private var selectedSourceIndex = 0

    private var isDropdownOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge, which is why the insets listener below adds the status bar height to
        // the top bar padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        binding = ActivityChatFilePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()
        ownerUserId = intent.getStringExtra(EXTRA_OWNER_USER_ID).orEmpty()
        allowedMimePrefixes = intent.getStringArrayListExtra(EXTRA_ALLOWED_MIME_PREFIXES).orEmpty()
        allowedExtensions = intent.getStringArrayListExtra(EXTRA_ALLOWED_EXTENSIONS)
            .orEmpty()
            .map { it.lowercase(Locale.ROOT) }
            .toSet()
        // Clamped to a valid source, for example 5 becomes 2 and -1 becomes 0.
        initialSourceIndex = intent.getIntExtra(EXTRA_INITIAL_SOURCE_INDEX, 0)
            .coerceIn(0, sources.lastIndex)

        ViewCompat.setOnApplyWindowInsetsListener(binding.topBar) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // 22dp converted to pixels; at density 3 this is 66px, added below the status bar.
            val targetTopGap = (22f * resources.displayMetrics.density).toInt()
            view.setPadding(
                view.paddingLeft,
                statusBarHeight + targetTopGap,
                view.paddingRight,
                view.paddingBottom
            )
            // Returned unconsumed so child views still receive the insets.
            insets
        }

        loadSvgInto(binding.ivDropdownArrow, R.raw.ic_dropdown_arrow)

        binding.btnCancel.setOnClickListener { finish() }
        binding.btnSend.setOnClickListener {
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "请选择文件", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val selectedNames = ArrayList<String>()
            val selectedUris = ArrayList<String>()
            val selectedMimeTypes = ArrayList<String>()
            val selectedDocIds = ArrayList<String>()
            val selectedSizes = ArrayList<Long>()
            val selectedPayloads = ArrayList<String>()
            // getOrNull skips any position that no longer exists in fileItems.
            selectedFiles.forEach { position ->
                val item = fileItems.getOrNull(position) ?: return@forEach
                Log.d(
                    debugTag,
                    "sendSelection source=$selectedSourceIndex pos=$position name=${item.name} fileUrl=${item.fileUrl} " +
                        "localPath=${item.localPath} docId=${item.docId} size=${item.sizeBytes}"
                )
                selectedNames += item.name
                // A remote URL wins over a local path; when both are null an empty string keeps
                // the lists aligned.
                selectedUris += item.fileUrl ?: item.localPath.orEmpty()
                selectedMimeTypes += item.mimeType
                selectedDocIds += item.docId.orEmpty()
                selectedSizes += item.sizeBytes
                selectedPayloads += item.payloadJson.orEmpty()
            }
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putStringArrayListExtra(EXTRA_SELECTED_NAMES, selectedNames)
                    .putStringArrayListExtra(EXTRA_SELECTED_URIS, selectedUris)
                    .putStringArrayListExtra(EXTRA_SELECTED_MIME_TYPES, selectedMimeTypes)
                    .putStringArrayListExtra(EXTRA_SELECTED_DOC_IDS, selectedDocIds)
                    .putStringArrayListExtra(EXTRA_SELECTED_PAYLOADS, selectedPayloads)
                    .putExtra(EXTRA_SELECTED_SIZES, selectedSizes.toLongArray())
            )
            Log.d(
                debugTag,
                "finishResult source=$selectedSourceIndex count=${selectedNames.size} names=$selectedNames urls=$selectedUris " +
                    "docIds=$selectedDocIds sizes=$selectedSizes"
            )
            finish()
        }

        binding.dropdownTrigger.setOnClickListener { toggleDropdown() }
        binding.overlayDim.setOnClickListener { closeDropdown() }

        buildDropdownMenu()

        // The adapter keeps references to fileItems and selectedFiles, so it sees changes to them
        // only after a notify call.
        adapter = FileListAdapter(fileItems, selectedFiles) { position ->
            toggleFileSelection(position)
        }
        binding.rvFileList.layoutManager = LinearLayoutManager(this)
        binding.rvFileList.adapter = adapter

        // Runs last because it needs the adapter and may launch the system picker at once.
        selectSource(initialSourceIndex)
    }

    /**
     * Rebuilds every row so the check mark follows selectedSourceIndex; openDropdown calls it each
     * time the menu opens.
     */
    private fun buildDropdownMenu() {
        val menu = binding.dropdownMenu
        menu.removeAllViews()
        sources.forEachIndexed { index, source ->
            val itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_file_picker_dropdown, menu, false)
            val ivIcon = itemView.findViewById<ImageView>(R.id.ivIcon)
            val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
            val ivCheck = itemView.findViewById<ImageView>(R.id.ivCheck)

            loadSvgInto(ivIcon, source.iconRes)
            tvLabel.text = source.label
            ivCheck.visibility = if (index == selectedSourceIndex) View.VISIBLE else View.GONE

            itemView.setOnClickListener {
                selectSource(index)
                closeDropdown()
            }
            menu.addView(itemView)

            // Thin divider between entries, not after the last one.
            if (index < sources.size - 1) {
                val divider = android.view.View(this)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                // Margins are plain pixel values, not scaled by density.
                params.marginStart = 56
                params.marginEnd = 20
                divider.layoutParams = params
                divider.setBackgroundColor(0x1F000000.toInt())
                menu.addView(divider)
            }
        }
    }

    /**
     * Switches the menu, the dim overlay behind it and the arrow icon together.
     */
    private fun toggleDropdown() {
        if (isDropdownOpen) closeDropdown() else openDropdown()
    }

    private fun openDropdown() {
        isDropdownOpen = true
        binding.dropdownMenu.visibility = View.VISIBLE
        binding.overlayDim.visibility = View.VISIBLE
        // The arrow points up while open and down again in closeDropdown.
        loadSvgInto(binding.ivDropdownArrow, R.raw.ic_dropdown_arrow_up)
        buildDropdownMenu()
    }

    private fun closeDropdown() {
        isDropdownOpen = false
        binding.dropdownMenu.visibility = View.GONE
        binding.overlayDim.visibility = View.GONE
        loadSvgInto(binding.ivDropdownArrow, R.raw.ic_dropdown_arrow)
    }

    /**
     * Clears both the list and the selection before loading, so stale positions never refer to the
     * new source's items.
     */
    private fun selectSource(index: Int) {
        selectedSourceIndex = index
        val source = sources.getOrNull(index)
        Log.d(debugTag, "selectSource index=$index label=${source?.label}")
        binding.tvDropdownLabel.text = sources[index].label
        selectedFiles.clear()
        fileItems.clear()
        adapter?.notifyDataSetChanged()

        when (index) {
            // Conversation files load on this thread, so the adapter can be notified and the empty
            // label set right after.
            0 -> {
                loadConversationFiles()
                adapter?.notifyDataSetChanged()
                binding.tvEmpty.text = "暂无文件"
                binding.tvEmpty.visibility = if (fileItems.isEmpty()) View.VISIBLE else View.GONE
            }
            // The list stays empty; results arrive in deviceFilePickerLauncher, which finishes the
            // activity itself.
            1 -> {
                openDeviceFilePicker()
            }
            // Shows a loading label now; loadFavoriteFiles replaces it from its background thread.
            2 -> {
                binding.tvEmpty.text = "加载中..."
                binding.tvEmpty.visibility = View.VISIBLE
                loadFavoriteFiles()
            }
        }
        updateSendButton()
    }

    private fun openDeviceFilePicker() {
        val mimeTypes = if (allowedMimePrefixes.isEmpty()) {
            arrayOf("*/*")
        } else {
            allowedMimePrefixes.map { "${it.trimEnd('/')}/*" }.toTypedArray()
        }
        deviceFilePickerLauncher.launch(mimeTypes)
    }

    /**
     * Uses the provider's display name. If the query returns null or no row, falls back to the
     * text after the last '/' in the last path segment, so "primary:Music/a.mp3" gives "a.mp3".
     */
    private fun resolvePickedDocumentName(uri: Uri): String {
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index).orEmpty().trim()
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')?.trim().orEmpty()
    }

    /**
     * Reads cached messages synchronously, keeps only file messages newest first, and skips any
     * whose payload cannot be parsed or fails the media filter.
     */
    private fun loadConversationFiles() {
        if (conversationId.isBlank() || ownerUserId.isBlank()) return
        val baseUrl = getString(R.string.auth_backend_base_url)
        val repo = FriendChatRepository(baseUrl)
        val messages = repo.loadMessagesCached(this, ownerUserId, conversationId)
        messages.filter { it.msgType == "file" }
            .sortedByDescending { it.serverTimeMs }
            .forEach { msg ->
                val payload = FriendChatMediaModels.parseFilePayload(msg.text) ?: return@forEach
                if (!matchesAllowedMedia(payload.fileName, payload.mimeType)) {
                    return@forEach
                }
                fileItems.add(
                    FileItem(
                        name = payload.fileName,
                        sizeDisplay = payload.fileSize.ifBlank { formatFileSize(payload.fileBytes) },
                        sizeBytes = payload.fileBytes,
                        fileUrl = payload.fileUrl,
                        localPath = payload.localPath ?: payload.fileLocalPath,
                        docId = payload.docId,
                        payloadJson = msg.text,
                        mimeType = payload.mimeType,
                        fileExtension = payload.fileExtension
                    )
                )
            }
    }

    /**
     * Runs the request on a plain thread and applies every UI change through runOnUiThread.
     * Without a token it shows the empty label and makes no request.
     */
    private fun loadFavoriteFiles() {
        val token = AuthSessionStore.currentAccessToken(this)
        if (token.isBlank()) {
            runOnUiThread {
                binding.tvEmpty.text = "暂无文件"
                binding.tvEmpty.visibility = View.VISIBLE
            }
            return
        }
        val baseUrl = getString(R.string.auth_backend_base_url)
        Thread {
            try {
                // Fetches one page of up to 500 favorites; anything past that is not requested.
                val conn = URL("$baseUrl/api/favorites?page=1&pageSize=500").openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                // The token is sent both as a bearer header and as a session cookie.
                conn.setRequestProperty("Cookie", "lc_session=$token")

                val status = conn.responseCode
                // A non-2xx status shows the failure label and leaves the list empty.
                if (status !in 200..299) {
                    conn.disconnect()
                    runOnUiThread {
                        if (selectedSourceIndex != 2) return@runOnUiThread
                        binding.tvEmpty.text = "加载失败"
                        binding.tvEmpty.visibility = View.VISIBLE
                    }
                    return@Thread
                }

                val raw = try {
                    conn.inputStream.use { stream ->
                        InputStreamReader(stream, Charsets.UTF_8).buffered().readText()
                    }
                } finally {
                    conn.disconnect()
                }

                val json = JSONObject(raw)
                // The body must be a JSON object whose "ok" is true; otherwise it counts as a
                // failure.
                if (!json.optBoolean("ok")) {
                    runOnUiThread {
                        if (selectedSourceIndex != 2) return@runOnUiThread
                        binding.tvEmpty.text = "加载失败"
                        binding.tvEmpty.visibility = View.VISIBLE
                    }
                    return@Thread
                }

                val items = json.optJSONArray("items") ?: JSONArray()
                val fileItemsFromFavorites = mutableListOf<FileItem>()
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val kind = item.optString("kind").trim().lowercase(Locale.ROOT)
                    // Only entries whose kind is "file" in any letter case become rows.
                    if (kind != "file") continue
                    val payload = item.optJSONObject("payload")
                    val title = item.optString("title").trim()
                    val fileName = payload?.optString("fileName")?.trim().orEmpty()
                    val summary = item.optString("summary").trim()
                    // The name falls back from the payload's fileName to the entry title, then to
                    // a default label.
                    val displayName = fileName.ifBlank { title.ifBlank { "文件" } }
                    val mimeType = payload?.optString("mimeType")?.trim().orEmpty()
                    if (!matchesAllowedMedia(displayName, mimeType)) {
                        continue
                    }
                    // Size text comes from payload fileSize; if that is blank, from fileBytes when
                    // positive (2048 gives "2 KB"); otherwise, or with no payload, from the entry
                    // summary.
                    val sizeDisplay = payload?.optString("fileSize")?.trim()
                        ?.ifBlank {
                            val b = payload.optLong("fileBytes", 0L)
                            if (b > 0L) formatFileSize(b) else summary
                        }
                        ?: summary
                    val sizeBytes = payload?.optLong("fileBytes", 0L) ?: 0L
                    val fileUrl = payload?.optString("fileUrl")?.trim()?.ifBlank { null }
                    // Accepts either key spelling, preferring "docId"; blank values become null.
                    val docId = payload?.optString("docId")?.trim()?.ifBlank { null }
                        ?: payload?.optString("doc_id")?.trim()?.ifBlank { null }
                    val payloadJson = payload?.toString()
                    // Lowercased text after the last dot, so "Report.PDF" gives "pdf" and a name
                    // with no dot gives "".
                    val fileExtension = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)

                    fileItemsFromFavorites.add(
                        FileItem(
                            name = displayName,
                            sizeDisplay = sizeDisplay,
                            sizeBytes = sizeBytes,
                            fileUrl = fileUrl,
                            localPath = null,
                            docId = docId,
                            payloadJson = payloadJson,
                            mimeType = mimeType.ifBlank { "application/octet-stream" },
                            fileExtension = fileExtension
                        )
                    )
                    Log.d(
                        debugTag,
                        "favoriteItemLoaded name=$displayName docId=$docId fileUrl=$fileUrl size=$sizeBytes payload=${payloadJson.orEmpty().take(200)}"
                    )
                }

                runOnUiThread {
                    // Drop the result if the user switched to another source meanwhile.
                    if (selectedSourceIndex != 2) return@runOnUiThread
                    // fileItems is only changed here on the UI thread, never from the worker
                    // thread.
                    fileItems.clear()
                    fileItems.addAll(fileItemsFromFavorites)
                    Log.d(debugTag, "favoriteItemsApplied count=${fileItemsFromFavorites.size}")
                    adapter?.notifyDataSetChanged()
                    binding.tvEmpty.text = "暂无文件"
                    binding.tvEmpty.visibility = if (fileItems.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                android.util.Log.e("ChatFilePicker", "loadFavoriteFiles failed", e)
                runOnUiThread {
                    if (selectedSourceIndex != 2) return@runOnUiThread
                    binding.tvEmpty.text = "加载失败"
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Picks the unit from the base-1024 logarithm. 1536 bytes gives group 1 and "1.5 KB";
     * 5,000,000,000 gives group 3 and "4.7 GB". Anything larger stays in GB, so 2 TiB prints
     * "2,048 GB".
     */
    private fun formatFileSize(bytes: Long): String {
        if (bytes <= 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        val digitGroups = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt()
            .coerceIn(0, units.size - 1)
        val value = bytes.toDouble() / Math.pow(1024.0, digitGroups.toDouble())
        val format = DecimalFormat("#,##0.#")
        return "${format.format(value)} ${units[digitGroups]}"
    }

    /**
     * notifyItemChanged redraws only the tapped row's check mark.
     */
    private fun toggleFileSelection(position: Int) {
        if (selectedFiles.contains(position)) {
            selectedFiles.remove(position)
        } else {
            selectedFiles.add(position)
        }
        adapter?.notifyItemChanged(position)
        updateSendButton()
    }

    private fun updateSendButton() {
        binding.btnSend.text = "发送"
    }

    /**
     * A file passes if its MIME type starts with an allowed prefix, or else if its extension is
     * allowed. With prefix "audio/" and extension "mp3", "clip.mp3" typed as generic binary still
     * passes through its extension.
     */
    private fun matchesAllowedMedia(name: String, mimeType: String): Boolean {
        if (allowedMimePrefixes.isEmpty() && allowedExtensions.isEmpty()) return true
        val normalizedMime = mimeType.trim().lowercase(Locale.ROOT)
        if (allowedMimePrefixes.any { prefix -> normalizedMime.startsWith(prefix.lowercase(Locale.ROOT)) }) {
            return true
        }
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext.isNotBlank() && allowedExtensions.contains(ext)
    }

    /**
     * Renders the raw SVG into a new square bitmap. Any failure is swallowed, leaving the view's
     * previous image in place.
     */
    private fun loadSvgInto(view: ImageView, @RawRes rawRes: Int, sizeDp: Int = 0) {
        runCatching {
            resources.openRawResource(rawRes).use { stream ->
                val svg = SVG.getFromInputStream(stream)
                val density = resources.displayMetrics.density
                // Without an explicit size, use the view's fixed width or fall back to 24dp.
                val sizePx = if (sizeDp > 0) (sizeDp * density).toInt()
                else {
                    val lp = view.layoutParams
                    if (lp != null && lp.width > 0) lp.width else (24 * density).toInt()
                }
                // Setting the document size scales the SVG to fill the bitmap exactly.
                svg.documentWidth = sizePx.toFloat()
                svg.documentHeight = sizePx.toFloat()
                val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bmp))
                view.setImageBitmap(bmp)
            }
        }
    }

    /**
     * Reads the activity's live list and selection set rather than copies, so it must be notified
     * after either one changes.
     */
    private class FileListAdapter(
        private val items: List<FileItem>,
        private val selectedPositions: Set<Int>,
        private val onToggle: (Int) -> Unit
    ) : RecyclerView.Adapter<FileListAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_file_picker_row, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tvName.text = item.name
            holder.tvSize.text = item.sizeDisplay

            val fileIconRes = fileTypeIcon(item.name)
            loadSvgIntoView(holder.ivIcon, fileIconRes)

            // The check mark is shown only for selected positions; other rows hide it, so a reused
            // holder does not keep a stale mark.
            if (selectedPositions.contains(position)) {
                holder.ivCheck.visibility = View.VISIBLE
                holder.ivCheck.setImageResource(R.drawable.ic_chat_media_picker_selected)
            } else {
                holder.ivCheck.visibility = View.GONE
            }

            // Passes the position captured at bind time back to toggleFileSelection.
            holder.itemView.setOnClickListener { onToggle(position) }
        }

        /**
         * Chooses an icon from the file name's extension; unknown or missing extensions get the
         * default icon.
         */
        private fun fileTypeIcon(name: String): Int {
            val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return when (ext) {
                "pdf" -> R.raw.ic_file_pdf
                "doc", "docx" -> R.raw.ic_file_doc
                "csv", "xls", "xlsx" -> R.raw.ic_file_xls
                "zip", "rar", "7z", "tar", "gz" -> R.raw.ic_file_zip
                else -> R.raw.ic_file_default
            }
        }

        /**
         * Renders a fixed 40 by 50 dp bitmap; this happens again on every bind, and failures leave
         * the old image.
         */
        private fun loadSvgIntoView(view: ImageView, @RawRes rawRes: Int) {
            runCatching {
                view.context.resources.openRawResource(rawRes).use { stream ->
                    val svg = SVG.getFromInputStream(stream)
                    val density = view.context.resources.displayMetrics.density
                    val w = (40 * density).toInt()
                    val h = (50 * density).toInt()
                    svg.documentWidth = w.toFloat()
                    svg.documentHeight = h.toFloat()
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    svg.renderToCanvas(Canvas(bmp))
                    view.setImageBitmap(bmp)
                }
            }
        }

        /**
         * Looks up the row's views once so binding does not search the layout again.
         */
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val ivIcon: ImageView = view.findViewById(R.id.ivFileIcon)
            val tvName: TextView = view.findViewById(R.id.tvFileName)
            val tvSize: TextView = view.findViewById(R.id.tvFileSize)
            val ivCheck: ImageView = view.findViewById(R.id.ivCheckmark)
        }
    }
}
