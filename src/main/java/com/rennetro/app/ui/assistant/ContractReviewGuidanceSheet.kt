/*
 * A full-height bottom sheet for writing, choosing, saving, deleting and importing contract review
 * rules kept on a backend over HTTP. After onViewCreated binds the views and listeners,
 * loadGuidances fills the list. Tapping a row loads that rule into the editor and sets
 * selectedGuidanceId, which decides whether a save is a POST for a new rule or a PATCH of the
 * chosen one. Swiping a row left deletes it, and a file picked in the picker is uploaded or reused
 * by docId, turned into text by the server and appended to the editor. Each request runs on its
 * own Thread wrapped in runCatching, and results are applied on the UI thread, which is the only
 * place guidanceItems, selectedGuidanceId and importedFileNames change. Every request is bracketed
 * by setLoading(true) and setLoading(false).
 */
package com.rennetro.app.ui.assistant

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.info.ChatFilePickerActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ContractReviewGuidanceSheet : BottomSheetDialogFragment() {
    private lateinit var scrollView: NestedScrollView
    private lateinit var inputContainerView: View
    private lateinit var inputView: EditText
    private lateinit var placeholderView: TextView
    private lateinit var importedFilesView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var saveButton: TextView
    private lateinit var sampleScrollView: NestedScrollView
    private lateinit var sampleContentView: TextView
    private lateinit var scrollableContentView: View
    private lateinit var keyboardSpacerView: View
    private lateinit var loadingOverlay: View
    private lateinit var loadingIndicator: ProgressBar
    /**
     * The backing list for the adapter, shared by reference. loadGuidances replaces its contents,
     * and swipe positions index straight into it.
     */
    private val guidanceItems = mutableListOf<GuidanceItem>()
    /**
     * Names of files merged into the editor since the last save or selection, shown under the
     * input. Selecting a row, saving, or deleting the selected rule clears it.
     */
    private val importedFileNames = mutableListOf<String>()
    /**
     * Null or blank means the editor holds a new rule: the save is a POST and the button reads as
     * save. Otherwise the save is a PATCH of this id, the button reads as update, and the matching
     * row shows its check mark.
     */
    private var selectedGuidanceId: String? = null
    /**
     * Kept in a field so onDestroyView can remove the same listener instance it added.
     */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private lateinit var adapter: GuidanceAdapter

    /**
     * ADJUST_RESIZE makes the window shrink for the keyboard, so the IME inset reaches the insets
     * listener. STATE_HIDDEN keeps the keyboard closed when the sheet opens. A transparent window
     * background lets the sheet's own rounded drawable show.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.navigationBarColor = Color.parseColor("#F9FBFE")
            window?.setNavigationBarContrastEnforced(false)
        }
    }

    /**
     * Styles the sheet in onStart, because the dialog's design_bottom_sheet container exists only
     * after the dialog content is set up. If the dialog is not a BottomSheetDialog or the
     * container is missing, it returns without changes.
     */
    override fun onStart() {
        super.onStart()
        val bottomSheetDialog = dialog as? BottomSheetDialog ?: return
        val sheetView = bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        sheetView.setBackgroundResource(R.drawable.bg_contract_review_sheet)
        sheetView.setPadding(0, 0, 0, 0)
        // MATCH_PARENT together with isFitToContents = false makes the expanded sheet fill the
        // screen except for expandedOffset at the top.
        sheetView.layoutParams = sheetView.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        val screenHeight = resources.displayMetrics.heightPixels
        BottomSheetBehavior.from(sheetView).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
            isFitToContents = false
            // Dragging is off, so scrolling the inner views cannot pull the sheet down.
            // skipCollapsed stops it from resting half open.
            isDraggable = false
            isGestureInsetBottomIgnored = true
            // Leaves a gap of 4% of the screen height above the sheet. For example, heightPixels
            // 2400 gives an offset of 96 px.
            expandedOffset = (screenHeight * 0.04f).toInt().coerceAtLeast(0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_contract_review_guidance, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inputView = view.findViewById(R.id.etGuidanceContent)
        inputContainerView = view.findViewById(R.id.guidanceInputContainer)
        placeholderView = view.findViewById(R.id.tvGuidancePlaceholder)
        importedFilesView = view.findViewById(R.id.tvImportedRuleFiles)
        saveButton = view.findViewById(R.id.btnSaveGuidance)
        recyclerView = view.findViewById(R.id.rvGuidances)
        scrollView = view.findViewById(R.id.nsvGuidanceContent)
        sampleScrollView = view.findViewById(R.id.nsvGuidanceSampleContent)
        sampleContentView = view.findViewById(R.id.tvGuidanceSampleContent)
        scrollableContentView = view.findViewById(R.id.layoutGuidanceScrollableContent)
        keyboardSpacerView = view.findViewById(R.id.viewGuidanceKeyboardSpacer)
        loadingOverlay = view.findViewById(R.id.guidanceLoadingOverlay)
        loadingIndicator = view.findViewById(R.id.guidanceLoadingIndicator)

        view.findViewById<View>(R.id.btnCloseGuidance).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.btnUseGuidanceSample).setOnClickListener {
            insertSample()
        }
        view.findViewById<View>(R.id.btnAddGuidanceFile).setOnClickListener {
            // The picker gets two empty strings as arguments. Its result comes back through
            // filePickerLauncher.
            filePickerLauncher.launch(
                ChatFilePickerActivity.createIntent(requireContext(), "", "")
            )
        }
        saveButton.setOnClickListener {
            saveCurrentGuidance()
        }
        // Taps on the background, the outer scroll view or its content clear the input's focus and
        // close the keyboard.
        view.setOnClickListener {
            dismissKeyboard()
        }
        scrollView.setOnClickListener {
            dismissKeyboard()
        }
        scrollableContentView.setOnClickListener {
            dismissKeyboard()
        }
        inputView.doAfterTextChanged {
            refreshInputState()
        }
        // Gaining focus by other means brings the input area into view with a smooth scroll.
        inputView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                scrollInputAreaToVisibleTop(immediate = false)
            }
        }
        // The EditText scrolls its own text inside the outer NestedScrollView. Asking the parent
        // not to intercept keeps the outer view from taking over while the text scrolls.
        inputView.setOnScrollChangeListener { _, _, _, _, _ ->
            inputView.parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Blocks parent interception on down and move and releases it on up and cancel, so a drag
        // inside the input scrolls the text, not the sheet. On down and up it jumps the input area
        // into place. Returning false leaves cursor placement and selection to the EditText.
        inputView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> inputView.parent?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> inputView.parent?.requestDisallowInterceptTouchEvent(false)
            }
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_DOWN) {
                scrollInputAreaToVisibleTop(immediate = true)
            }
            false
        }
        // Applies the same interception rule to the sample text and its scroll view, so the sample
        // can scroll inside the outer scroll view.
        sampleContentView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> sampleScrollView.parent?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> sampleScrollView.parent?.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
        sampleScrollView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> sampleScrollView.parent?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> sampleScrollView.parent?.requestDisallowInterceptTouchEvent(false)
            }
            false
        }

        // A click makes the row the selection and drops the imported-file list, since the editor
        // now holds saved content. It puts the cursor at the end. notifyDataSetChanged rebinds
        // every row so isSelected moves the check mark.
        adapter = GuidanceAdapter(
            items = guidanceItems,
            isSelected = { item -> item.id == selectedGuidanceId },
            onClick = { item ->
                selectedGuidanceId = item.id
                importedFileNames.clear()
                inputView.setText(item.content)
                inputView.setSelection(inputView.text?.length ?: 0)
                refreshInputState()
                adapter.notifyDataSetChanged()
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // Rows can be swiped left only. With no drag directions, onMove is never needed and
        // returns false.
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The position can be NO_POSITION (-1) or out of range if the list changed.
                // getOrNull then gives null, and notifyDataSetChanged brings the swiped-away row
                // back.
                val position = viewHolder.bindingAdapterPosition
                val item = guidanceItems.getOrNull(position)
                if (item == null) {
                    adapter.notifyDataSetChanged()
                    return
                }
                // The row stays swiped off until deleteGuidance finishes. On success the reload
                // rebinds the list; on failure notifyDataSetChanged restores the row.
                deleteGuidance(item)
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
                // Paints a red strip behind the part of the row uncovered by a leftward swipe. For
                // example, dX = -120 on a row whose right edge is 1080 fills from 960 to 1080.
                // super then moves the row itself.
                val itemView = viewHolder.itemView
                val background = ColorDrawable(Color.parseColor("#E5484D"))
                if (dX < 0) {
                    background.setBounds(
                        itemView.right + dX.toInt(),
                        itemView.top,
                        itemView.right,
                        itemView.bottom
                    )
                    background.draw(c)
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView)

        // While the keyboard is open, the spacer grows to its height plus 24dp so the input can
        // scroll above it. For example, an IME bottom of 900 px at density 3 gives 72 + 900 = 972.
        // The spacer is 0 when the keyboard is closed.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            keyboardSpacerView.layoutParams = keyboardSpacerView.layoutParams.apply {
                height = if (bottom > 0) dp(24) + bottom else 0
            }
            keyboardSpacerView.requestLayout()
            if (bottom > 0 && inputView.hasFocus()) {
                // Scrolls twice, at 80 and 180 ms, so the position is set again after the resize
                // and spacer layout have settled during the keyboard animation.
                scrollView.postDelayed({ scrollInputAreaToVisibleTop(immediate = true) }, 80)
                scrollView.postDelayed({ scrollInputAreaToVisibleTop(immediate = true) }, 180)
            }
            // Returns the insets unconsumed, so child views still receive them.
            insets
        }
        // A second keyboard check based on the visible display frame, for cases where the IME
        // inset is not delivered. This runs on every layout pass, so while the keyboard is open
        // and the input has focus, each pass posts two more scrolls.
        keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rootView = view.rootView ?: return@OnGlobalLayoutListener
            val visibleFrame = Rect()
            rootView.getWindowVisibleDisplayFrame(visibleFrame)
            val keyboardHeight = (rootView.height - visibleFrame.bottom).coerceAtLeast(0)
            // Below 15% of the root height the gap is treated as system bars, not a keyboard. For
            // example, root 2400 and visible bottom 1500 give 900 > 360, which counts as a
            // keyboard.
            if (keyboardHeight > rootView.height * 0.15f && inputView.hasFocus()) {
                scrollView.postDelayed({ scrollInputAreaToVisibleTop(immediate = true) }, 80)
                scrollView.postDelayed({ scrollInputAreaToVisibleTop(immediate = true) }, 180)
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)

        // Sets the placeholder, button label and file line for the empty editor before the first
        // fetch starts.
        refreshInputState()
        loadGuidances()
    }

    /**
     * The listener can only be removed while the observer is still alive. A dead observer throws,
     * so the isAlive check guards the call.
     */
    override fun onDestroyView() {
        val observer = view?.viewTreeObserver
        if (observer != null && observer.isAlive) {
            keyboardLayoutListener?.let { observer.removeOnGlobalLayoutListener(it) }
        }
        keyboardLayoutListener = null
        super.onDestroyView()
    }

    /**
     * Adds the trimmed sample after a blank line following any existing text, or uses it alone
     * when the editor is blank. It then puts the cursor at the end.
     */
    private fun insertSample() {
        val sample = SAMPLE_INSERT_TEMPLATE.trim()
        val current = inputView.text?.toString()?.trim().orEmpty()
        inputView.setText(if (current.isEmpty()) sample else "$current\n\n$sample")
        inputView.setSelection(inputView.text?.length ?: 0)
        showToast("示例已带入输入框")
    }

    /**
     * Recomputes the derived UI from the editor text, selectedGuidanceId and importedFileNames.
     * Every path that changes one of these calls it afterwards.
     */
    private fun refreshInputState() {
        val content = inputView.text?.toString()?.trim().orEmpty()
        // The placeholder shows only when the trimmed text is empty, so whitespace-only input
        // still shows it.
        placeholderView.isVisible = content.isEmpty()
        saveButton.text = if (selectedGuidanceId.isNullOrBlank()) "保存规则" else "更新规则"
        if (importedFileNames.isEmpty()) {
            importedFilesView.isGone = true
            importedFilesView.text = ""
        } else {
            importedFilesView.isVisible = true
            importedFilesView.text = "已解析文件：${importedFileNames.joinToString("、")}"
        }
    }

    /**
     * Shows the overlay and disables the controls that could start another request or edit the
     * text while one is running.
     */
    private fun setLoading(loading: Boolean) {
        loadingOverlay.isVisible = loading
        loadingIndicator.isVisible = loading
        loadingIndicator.isIndeterminate = true
        saveButton.isEnabled = !loading
        inputView.isEnabled = !loading
        view?.findViewById<View>(R.id.btnAddGuidanceFile)?.isEnabled = !loading
        view?.findViewById<View>(R.id.btnUseGuidanceSample)?.isEnabled = !loading
    }

    @Suppress("unused")
    private fun ensureInputBottomAboveKeyboard() {
        scrollView.post {
            val viewportBottom = scrollView.height - dp(12)
            val targetBottom = inputContainerView.bottom - scrollView.scrollY
            val deltaDown = targetBottom - viewportBottom
            if (deltaDown > 0) {
                scrollView.smoothScrollBy(0, deltaDown)
                return@post
            }
            val topPadding = dp(12)
            val targetTop = inputContainerView.top - scrollView.scrollY
            if (targetTop < topPadding) {
                scrollView.smoothScrollBy(0, targetTop - topPadding)
            }
        }
    }

    /**
     * Posts the scroll so it runs after pending layout, then places the top of the input container
     * 24dp below the top of the viewport, clamped at 0. For example, a top of 600 px at density 3
     * gives 528. The smooth variant does nothing if the view is already there.
     */
    private fun scrollInputAreaToVisibleTop(immediate: Boolean) {
        scrollView.post {
            val targetY = (inputContainerView.top - dp(24)).coerceAtLeast(0)
            if (immediate) {
                scrollView.scrollTo(0, targetY)
            } else {
                if (scrollView.scrollY != targetY) {
                    scrollView.smoothScrollTo(0, targetY)
                }
            }
        }
    }

    /**
     * Clears focus first so the cursor leaves the input, then hides the keyboard using the input's
     * window token.
     */
    private fun dismissKeyboard() {
        inputView.clearFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(inputView.windowToken, 0)
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 24dp at density 2.75 gives 66
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Fetches all rules off the main thread. Any exception, whether network, JSON parsing or
     * error(), is caught by runCatching and shown as a toast. A non-2xx status uses the raw error
     * body as the message. A missing ok field counts as success, and a missing guidances array
     * gives an empty list.
     */
    private fun loadGuidances() {
        setLoading(true)
        Thread {
            val result = runCatching {
                val connection = openApiConnection("/api/review/guidance", "GET")
                try {
                    val code = connection.responseCode
                    // errorStream can be null for some failures. The body is then empty and the
                    // default message is used.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    if (code !in 200..299) error(body.ifBlank { "加载审查规则失败" })
                    val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                    if (!json.optBoolean("ok", true)) error(json.optString("error").ifBlank { "加载审查规则失败" })
                    val array = json.optJSONArray("guidances") ?: JSONArray()
                    buildList {
                        for (i in 0 until array.length()) {
                            // Entries that are not JSON objects are skipped. A blank preview falls
                            // back to the full content.
                            val item = array.optJSONObject(i) ?: continue
                            add(
                                GuidanceItem(
                                    id = item.optString("id").trim(),
                                    content = item.optString("content"),
                                    preview = item.optString("preview").ifBlank { item.optString("content") },
                                    createdAt = item.optString("createdAt"),
                                    updatedAt = item.optString("updatedAt")
                                )
                            )
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            }
            // If the fragment is no longer attached to an activity, the result is dropped and the
            // loading state is not reset.
            activity?.runOnUiThread {
                setLoading(false)
                result.onSuccess { items ->
                    guidanceItems.clear()
                    guidanceItems.addAll(items)
                    adapter.notifyDataSetChanged()
                }.onFailure {
                    showToast(it.localizedMessage ?: "加载审查规则失败")
                }
            }
        }.start()
    }

    /**
     * Saves the trimmed editor text. Empty text only shows a toast and sends no request. The
     * selection is copied on the UI thread before the thread starts, so a tap during the request
     * does not change its target.
     */
    private fun saveCurrentGuidance() {
        val content = inputView.text?.toString()?.trim().orEmpty()
        if (content.isEmpty()) {
            showToast("请先输入审查规则")
            return
        }
        setLoading(true)
        val guidanceId = selectedGuidanceId
        Thread {
            val result = runCatching {
                // No selection means POST to the collection, which creates a rule. A selection
                // means PATCH to that rule's path. Both send {"content": text}.
                val path = if (guidanceId.isNullOrBlank()) "/api/review/guidance" else "/api/review/guidance/$guidanceId"
                val method = if (guidanceId.isNullOrBlank()) "POST" else "PATCH"
                val connection = openApiConnection(path, method).apply {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                try {
                    connection.outputStream.use { stream ->
                        stream.write(JSONObject().put("content", content).toString().toByteArray(Charsets.UTF_8))
                    }
                    val code = connection.responseCode
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    if (code !in 200..299) error(body.ifBlank { "保存审查规则失败" })
                    val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                    if (!json.optBoolean("ok", true)) error(json.optString("error").ifBlank { "保存审查规则失败" })
                    // The returned id is read from guidance.id. An empty result is still a
                    // success, and it leaves the current selection unchanged.
                    json.optJSONObject("guidance")?.optString("id")?.trim().orEmpty()
                } finally {
                    connection.disconnect()
                }
            }
            activity?.runOnUiThread {
                setLoading(false)
                // A new rule becomes the selection, so the next save updates it instead of
                // creating a duplicate. The list is then reloaded to show the server's version.
                result.onSuccess { savedId ->
                    if (savedId.isNotBlank()) {
                        selectedGuidanceId = savedId
                    }
                    importedFileNames.clear()
                    refreshInputState()
                    // The message depends on the id captured before the request, so a first save
                    // reports a save, not an update.
                    showToast(if (!guidanceId.isNullOrBlank()) "已更新审核说明" else "已保存审核说明")
                    loadGuidances()
                }.onFailure {
                    showToast(it.localizedMessage ?: "保存审查规则失败")
                }
            }
        }.start()
    }

    /**
     * Deletes one rule by id. Unlike the other calls, an empty 2xx body is accepted without
     * parsing. A body is checked only for an ok flag set to false.
     */
    private fun deleteGuidance(item: GuidanceItem) {
        setLoading(true)
        Thread {
            val result = runCatching {
                val connection = openApiConnection("/api/review/guidance/${item.id}", "DELETE")
                try {
                    val code = connection.responseCode
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    if (code !in 200..299) error(body.ifBlank { "删除审查规则失败" })
                    if (body.isNotBlank()) {
                        val json = JSONObject(body)
                        if (!json.optBoolean("ok", true)) error(json.optString("error").ifBlank { "删除审查规则失败" })
                    }
                } finally {
                    connection.disconnect()
                }
            }
            activity?.runOnUiThread {
                setLoading(false)
                result.onSuccess {
                    // If the deleted rule was the one being edited, the editor is cleared and
                    // returns to new-rule mode, so the next save does not PATCH a deleted id.
                    if (item.id == selectedGuidanceId) {
                        selectedGuidanceId = null
                        importedFileNames.clear()
                        inputView.setText("")
                        refreshInputState()
                    }
                    showToast("已删除审核说明")
                    loadGuidances()
                }.onFailure {
                    adapter.notifyDataSetChanged()
                    showToast(it.localizedMessage ?: "删除审查规则失败")
                }
            }
        }.start()
    }

    /**
     * Runs two blocking steps on one background thread, getting a docId and then the extracted
     * text. Either step's exception becomes the toast message.
     */
    private fun importRuleFile(file: PickedRuleFile) {
        setLoading(true)
        Thread {
            val result = runCatching {
                val docId = resolveRuleFileDocId(file)
                extractRuleText(docId = docId, fileName = file.name)
            }
            activity?.runOnUiThread {
                setLoading(false)
                result.onSuccess { extracted ->
                    val current = inputView.text?.toString()?.trim().orEmpty()
                    // Keeps the existing trimmed text, adds a blank line, a header line with the
                    // file name and the extracted text, then trims the whole result.
                    val merged = buildString {
                        if (current.isNotEmpty()) {
                            append(current)
                            append("\n\n")
                        }
                        append("[文件：${file.name}]\n")
                        append(extracted)
                    }.trim()
                    inputView.setText(merged)
                    inputView.setSelection(inputView.text?.length ?: 0)
                    // Names are appended without checking for duplicates, so importing the same
                    // file twice lists it twice.
                    importedFileNames.add(file.name)
                    refreshInputState()
                    showToast("文件已解析并加入说明")
                }.onFailure {
                    showToast(it.localizedMessage ?: "解析文件失败")
                }
            }
        }.start()
    }

    /**
     * Prefers an existing document id: the picker's docId, then docId or doc_id from the payload
     * JSON. Payload text that is not valid JSON is treated as absent. Only when no id is found
     * does it read the file and upload it to get one.
     */
    private fun resolveRuleFileDocId(file: PickedRuleFile): String {
        val payload = file.payloadJson.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        val explicitDocId = file.docId.ifBlank {
            payload?.optString("docId")?.trim().orEmpty().ifBlank { payload?.optString("doc_id")?.trim().orEmpty() }
        }
        if (explicitDocId.isNotBlank()) return explicitDocId
        // The first non-blank source wins, in this order: the picker value, then localPath,
        // fileLocalPath, path and url from the payload.
        val sourceValue = listOf(
            file.sourceValue.trim(),
            payload?.optString("localPath")?.trim().orEmpty(),
            payload?.optString("fileLocalPath")?.trim().orEmpty(),
            payload?.optString("path")?.trim().orEmpty(),
            payload?.optString("url")?.trim().orEmpty()
        ).firstOrNull { it.isNotBlank() }.orEmpty()
        // Chooses how to read by prefix: a content URI through the ContentResolver, a file URI or
        // absolute path from disk, or an HTTP(S) download. The whole file is read into memory. Any
        // other value raises an error.
        val bytes = when {
            sourceValue.startsWith("content://") -> {
                requireContext().contentResolver.openInputStream(Uri.parse(sourceValue))?.use { it.readBytes() }
                    ?: error("读取文件失败")
            }
            sourceValue.startsWith("file://") -> File(Uri.parse(sourceValue).path ?: error("读取文件失败")).readBytes()
            sourceValue.startsWith("/") -> File(sourceValue).readBytes()
            sourceValue.startsWith("http://") || sourceValue.startsWith("https://") -> {
                // This download uses a plain connection without the auth headers that
                // openApiConnection adds. A 4xx or 5xx status makes inputStream throw.
                val connection = (URL(sourceValue).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000
                    readTimeout = 120_000
                }
                val downloaded = try {
                    connection.inputStream.use { it.readBytes() }
                } finally {
                    connection.disconnect()
                }
                downloaded
            }
            else -> error("未找到可解析的文件")
        }
        return uploadRuleFile(file.name, file.mimeType, bytes)
    }

    /**
     * Sends the bytes as a single-part multipart/form-data upload and returns the server's docId,
     * falling back to id. If both are blank, it raises an error.
     */
    private fun uploadRuleFile(fileName: String, mimeTypeHint: String, bytes: ByteArray): String {
        // A random boundary per request makes it unlikely that the delimiter appears inside the
        // file bytes.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val connection = openApiConnection("/api/chat/upload", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            connection.outputStream.use { stream ->
                stream.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                // Quotes, CR and LF are percent-encoded so the file name cannot end the quoted
                // value or the header line.
                val headerFileName = fileName.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
                stream.write("Content-Disposition: form-data; name=\"file\"; filename=\"$headerFileName\"\r\n".toByteArray(Charsets.UTF_8))
                stream.write("Content-Type: ${resolveMimeType(fileName, mimeTypeHint)}\r\n\r\n".toByteArray(Charsets.UTF_8))
                stream.write(bytes)
                stream.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) error(body.ifBlank { "上传文件失败" })
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            if (!json.optBoolean("ok", true)) error(json.optString("error").ifBlank { "上传文件失败" })
            json.optString("docId").trim().ifBlank { json.optString("id").trim() }.ifBlank { error("上传文件失败") }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Asks the server to extract text from a batch holding this one document. It returns the
     * trimmed combinedText. Blank text is an error, using the server's error field or a default
     * message.
     */
    private fun extractRuleText(docId: String, fileName: String): String {
        val connection = openApiConnection("/api/chat/extract-batch", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            connection.outputStream.use { stream ->
                stream.write(
                    JSONObject()
                        .put("files", JSONArray().put(JSONObject().put("docId", docId).put("name", fileName)))
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) error(body.ifBlank { "解析文件失败" })
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            if (!json.optBoolean("ok", true)) error(json.optString("error").ifBlank { "解析文件失败" })
            json.optString("combinedText").trim().ifBlank { error(json.optString("error").ifBlank { "解析结果为空" }) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A non-blank hint wins. Otherwise the lowercased extension is looked up. For example,
     * "Rules.PDF" gives "pdf", which maps to application/pdf. A name without a dot gives "" and
     * falls back to application/octet-stream.
     */
    private fun resolveMimeType(fileName: String, mimeTypeHint: String): String {
        if (mimeTypeHint.isNotBlank()) return mimeTypeHint
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    /**
     * Builds a configured connection but does not connect. Callers set doOutput and headers before
     * the first write or responseCode. It calls requireContext off the main thread, so a detached
     * fragment throws here, and the caller's runCatching reports that as a failure.
     */
    private fun openApiConnection(path: String, method: String): HttpURLConnection {
        val token = AuthSessionStore.currentAccessToken(requireContext()).trim()
        val baseUrl = AuthBackendConfig.baseUrl(requireContext())
        return (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 120_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                // The token is sent both as a Bearer header and as a URL-encoded session cookie.
                // Neither is sent when the token is blank.
                setRequestProperty("Cookie", "lc_session=${URLEncoder.encode(token, Charsets.UTF_8.name())}")
            }
            // User id and display name headers are added only when they are non-blank.
            AuthSessionStore.currentUserId(requireContext()).takeIf { it.isNotBlank() }?.let {
                setRequestProperty("X-App-User-Id", it)
            }
            AuthSessionStore.currentDisplayName(requireContext()).takeIf { it.isNotBlank() }?.let {
                setRequestProperty("X-App-User-Name", it)
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * A rule as the list endpoint returns it. Timestamps are kept as strings and shown as they
     * are.
     */
    private data class GuidanceItem(
        val id: String,
        val content: String,
        val preview: String,
        val createdAt: String,
        val updatedAt: String
    )

    /**
     * The first entry from each of the picker's result lists. Missing values are empty strings,
     * not null.
     */
    private data class PickedRuleFile(
        val name: String,
        val sourceValue: String,
        val mimeType: String,
        val docId: String,
        val payloadJson: String
    )

    /**
     * Holds the fragment's mutable list by reference, so changes show up only after a notify call.
     * Selection is asked through isSelected at bind time rather than stored in the adapter.
     */
    private class GuidanceAdapter(
        private val items: List<GuidanceItem>,
        private val isSelected: (GuidanceItem) -> Boolean,
        private val onClick: (GuidanceItem) -> Unit
    ) : RecyclerView.Adapter<GuidanceAdapter.GuidanceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuidanceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contract_review_guidance, parent, false)
            return GuidanceViewHolder(view)
        }

        override fun onBindViewHolder(holder: GuidanceViewHolder, position: Int) {
            val item = items[position]
            holder.previewView.text = item.preview
            // Shows the update time, or the creation time when the update time is blank.
            holder.timeView.text = item.updatedAt.ifBlank { item.createdAt }
            // The click listener is set again on each bind, so a recycled holder reports the item
            // it now shows.
            holder.itemView.setOnClickListener { onClick(item) }
            // INVISIBLE instead of GONE keeps the check mark's space, so selected and unselected
            // rows line up.
            holder.checkView.visibility = if (isSelected(item)) View.VISIBLE else View.INVISIBLE
        }

        override fun getItemCount(): Int = items.size

        class GuidanceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val previewView: TextView = view.findViewById(R.id.tvGuidancePreview)
            val timeView: TextView = view.findViewById(R.id.tvGuidanceTime)
            val checkView: View = view.findViewById(R.id.viewGuidanceSelected)
        }
    }

    companion object {
        private const val TAG = "ContractReviewGuidanceSheet"

        /**
         * Does nothing if a sheet with this tag is already attached, so repeated calls open only
         * one sheet.
         */
        fun show(manager: FragmentManager) {
            if (manager.findFragmentByTag(TAG) != null) return
            ContractReviewGuidanceSheet().show(manager, TAG)
        }

        /**
         * A raw string whose leading newline and trailing indentation are removed by trim() in
         * insertSample.
         */
        private const val SAMPLE_INSERT_TEMPLATE = """
## 内部审查原则
- 合同条款应符合公司现行制度及审批要求
- 涉及重大责任、重大付款、重大违约风险的内容应重点提示
- 如条款与公司既有管理规定冲突，应明确指出

## 重点关注事项
1. 未经审批不得接受单方免责、单方解除、自动续约、无限责任等条款
2. 涉及赔偿责任、违约金、付款条件、验收标准的条款应重点审查
3. 涉及我方核心商业信息、知识产权、数据安全的条款应重点审查
4. 对空白待填、表述不清、权责不对等等问题应明确提示
        """
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires. Only the first entry
     * of each result list is used.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val file = PickedRuleFile(
            name = data.getStringArrayListExtra("extra_selected_names").orEmpty().firstOrNull().orEmpty(),
            sourceValue = data.getStringArrayListExtra("extra_selected_uris").orEmpty().firstOrNull().orEmpty(),
            mimeType = data.getStringArrayListExtra("extra_selected_mime_types").orEmpty().firstOrNull().orEmpty(),
            docId = data.getStringArrayListExtra("extra_selected_doc_ids").orEmpty().firstOrNull().orEmpty(),
            payloadJson = data.getStringArrayListExtra("extra_selected_payloads").orEmpty().firstOrNull().orEmpty()
        )
        // A blank name is treated as nothing picked, and no import starts.
        if (file.name.isBlank()) return@registerForActivityResult
        importRuleFile(file)
    }
}
