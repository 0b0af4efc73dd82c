/*
 * Shows the trainer knowledge-base list with source tabs, text search, swipe-to-reveal row
 * actions, and rename and delete dialogs. loadData fetches on a background thread and stores the
 * result in allItems. applyFilter then narrows allItems by tab and keyword into filteredItems, and
 * renderList hands a copy of filteredItems to the adapter together with openedItemId. Every
 * background call posts its result back with runOnUiThread, so allItems, filteredItems and
 * openedItemId are only changed on the UI thread. Swipe, tap, refresh and dialog handlers all
 * clear or toggle the single opened row before they change the list.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityTrainerKnowledgeBaseBinding
import kotlin.concurrent.thread
import com.rennetro.app.RenneTroApp

class TrainerKnowledgeBaseActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTrainerKnowledgeBaseBinding
    private lateinit var repository: TrainerKnowledgeBaseRepository
    private lateinit var adapter: TrainerKnowledgeBaseAdapter
    /**
     * This is the last successfully fetched list, unfiltered, and only a fetch or a local delete
     * changes it; swipe positions index filteredItems, not this list.
     */
    private var allItems: List<TrainerKnowledgeBaseRepository.KnowledgeItem> = emptyList()
    private var filteredItems: List<TrainerKnowledgeBaseRepository.KnowledgeItem> = emptyList()
    private var searchText: String = ""
    /**
     * Null means the All tab; otherwise it holds the source value an item must equal, which is one
     * of file, text or url.
     */
    private var currentFilter: String? = null
    /**
     * This is the id of the one row whose action buttons are revealed, or null; only one row can
     * be open, because opening another replaces the id.
     */
    private var openedItemId: String? = null
    /**
     * This converts 169 dp to pixels on first use, for example 507 px at density 3; it is both the
     * drag clamp and the open offset.
     */
    private val actionRevealWidth by lazy { (169 * resources.displayMetrics.density).toInt() }
    /**
     * The launcher is registered as a property so it exists before the activity starts. The list
     * is reloaded quietly only when the detail screen returns OK with a non-blank updated id.
     */
    private val detailLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val updatedId = result.data?.getStringExtra("extra_updated_id")
            if (!updatedId.isNullOrBlank()) {
                loadData(showRefreshing = false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This draws behind the system bars; applyInsets adds the padding back so content stays
        // clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(R.color.bg_page)
        window.navigationBarColor = getColor(R.color.bg_page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityTrainerKnowledgeBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = TrainerKnowledgeBaseRepository(this)
        adapter = TrainerKnowledgeBaseAdapter(
            onClick = { item ->
                if (item.source == "file" || item.source == "text" || item.source == "url") {
                    // Only file, text and url sources open the detail screen; a tap on any other
                    // source does nothing.
                    detailLauncher.launch(TrainerKnowledgeDetailActivity.createIntent(this, item))
                }
            },
            onRename = { showRenameDialog(it) },
            onDelete = { showDeleteDialog(it) },
        )
        // All listeners and the adapter are set up before the first load, so the first result
        // finds the list ready.
        applyInsets()
        setupTopBar()
        setupSearch()
        setupFilter()
        setupList()
        setupRefresh()
        loadData(showRefreshing = true)
    }

    private fun applyInsets() {
        // The top bar takes the status-bar height as top padding and the refresh layout takes the
        // navigation-bar height as bottom padding. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom,
            )
            binding.swipeRefresh.setPadding(
                binding.swipeRefresh.paddingLeft,
                binding.swipeRefresh.paddingTop,
                binding.swipeRefresh.paddingRight,
                systemBars.bottom,
            )
            insets
        }
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
    }

    private fun setupSearch() {
        binding.searchContainer.setOnClickListener {
            focusSearchField()
        }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit re-filters at once, so the list follows typing without any search button.
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString().orEmpty()
                applyFilter()
            }
        })
        // The keyboard search key only hides the keyboard, because filtering already happened on
        // each keystroke.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
        binding.root.setOnClickListener {
            closeOpenedItem()
            hideKeyboard()
        }
    }

    private fun setupFilter() {
        // The list index decides the filter, so the tab order here must match the when branches
        // below: 0 is All, 1 is file, 2 is text and 3 is url.
        listOf(binding.tabAll, binding.tabFile, binding.tabText, binding.tabUrl).forEachIndexed { index, view ->
            view.setOnClickListener {
                currentFilter = when (index) {
                    1 -> "file"
                    2 -> "text"
                    3 -> "url"
                    else -> null
                }
                updateFilterUi()
                applyFilter()
            }
        }
        // This paints the initial state, in which the null filter selects All.
        updateFilterUi()
    }

    private fun updateFilterUi() {
        bindTab(binding.tabAll, currentFilter == null)
        bindTab(binding.tabFile, currentFilter == "file")
        bindTab(binding.tabText, currentFilter == "text")
        bindTab(binding.tabUrl, currentFilter == "url")
    }

    private fun bindTab(view: TextView, selected: Boolean) {
        view.setTextColor(getColor(if (selected) R.color.text_primary else R.color.text_secondary))
        view.background = getDrawable(
            if (selected) R.drawable.bg_trainer_segment_selected else R.drawable.bg_trainer_segment_unselected,
        )
    }

    private fun setupList() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // Any touch on the list closes the open row and hides the keyboard. It returns false so
        // scrolling and swiping still get the event.
        binding.recyclerView.setOnTouchListener { _, _ ->
            closeOpenedItem()
            hideKeyboard()
            false
        }

        // Swiping left toggles the row's revealed action buttons instead of removing it.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

            // Multiplying by 4 raises the fling speed needed to count as a swipe, so quick flicks
            // rarely toggle a row.
            override fun getSwipeEscapeVelocity(defaultValue: Float): Float = defaultValue * 4f

            override fun getSwipeVelocityThreshold(defaultValue: Float): Float = defaultValue * 4f

            // Dragging past 18% of the row width counts as a swipe.
            override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.18f

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.bindingAdapterPosition
                // A stale or missing position toggles nothing; renderList still rebinds the list
                // so the swiped row is restored.
                if (position == RecyclerView.NO_POSITION || position >= filteredItems.size) {
                    renderList()
                    return
                }
                val item = filteredItems[position]
                // Swiping the row that is already open closes it; swiping any other row opens that
                // row and closes the previous one.
                openedItemId = if (openedItemId == item.id) null else item.id
                renderList()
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
                // Binding fails for views that are not this row layout; such views fall back to
                // default drawing.
                val bindingView = runCatching {
                    com.rennetro.app.databinding.ItemTrainerKnowledgeBaseBinding.bind(viewHolder.itemView)
                }.getOrNull()
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && bindingView != null) {
                    // This clamps the drag to the action width. For example, at width 507, dX -300
                    // stays -300, dX -800 becomes -507 and any rightward dX becomes 0. Only the
                    // card surface moves, uncovering the action buttons beneath.
                    val clampedDx = dX.coerceIn(-actionRevealWidth.toFloat(), 0f)
                    bindingView.actionContainer.visibility = View.VISIBLE
                    bindingView.cardSurface.translationX = clampedDx
                    return
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            // After the gesture ends, the card animates over 140 ms either to the open offset or
            // back to 0, depending on whether this row's id is openedItemId. The buttons are
            // hidden when the row is closed.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                val bindingView = runCatching {
                    com.rennetro.app.databinding.ItemTrainerKnowledgeBaseBinding.bind(viewHolder.itemView)
                }.getOrNull() ?: return
                val item = filteredItems.getOrNull(viewHolder.bindingAdapterPosition)
                val opened = item != null && item.id == openedItemId
                bindingView.cardSurface.animate()
                    .translationX(if (opened) -actionRevealWidth.toFloat() else 0f)
                    .setDuration(140)
                    .start()
                bindingView.actionContainer.visibility = if (opened) View.VISIBLE else View.GONE
            }
        }

        ItemTouchHelper(callback).attachToRecyclerView(binding.recyclerView)
    }

    private fun setupRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            closeOpenedItem()
            hideKeyboard()
            // The pull gesture already shows the spinner, so loading is asked not to show it
            // again.
            loadData(showRefreshing = false)
        }
    }

    private fun loadData(showRefreshing: Boolean) {
        if (showRefreshing) {
            // The spinner is only turned on when asked, and it is turned off after every result,
            // success or failure.
            binding.swipeRefresh.isRefreshing = true
        }
        thread(name = "trainer-load-knowledge-list") {
            val result = repository.fetchKnowledgeList()
            runOnUiThread {
                binding.swipeRefresh.isRefreshing = false
                result.onSuccess {
                    allItems = it
                    applyFilter()
                }
                // On failure allItems keeps the previous data and the filter is reapplied, so the
                // list and empty view stay consistent; the message falls back to the generic
                // network string.
                result.onFailure {
                    applyFilter()
                    Toast.makeText(this, it.message ?: getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The keyword is trimmed, so "  abc " searches for "abc" and an all-space query matches
     * everything. An item must pass both the tab filter and the search, which checks displayName
     * or sourceUrl without regard to case.
     */
    private fun applyFilter() {
        val keyword = searchText.trim()
        filteredItems = allItems.filter { item ->
            val matchesFilter = currentFilter == null || item.source == currentFilter
            val matchesSearch = if (keyword.isEmpty()) {
                true
            } else {
                item.displayName.contains(keyword, ignoreCase = true) ||
                    item.sourceUrl.orEmpty().contains(keyword, ignoreCase = true)
            }
            matchesFilter && matchesSearch
        }
        renderList()
        // The empty view follows the filtered list, so it also shows when items exist but none
        // match.
        binding.tvEmpty.visibility = if (filteredItems.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun renderList() {
        // The adapter gets its own copy of the filtered list, and the opened id is applied after
        // it.
        adapter.submitList(filteredItems.toList())
        adapter.setOpenedItemId(openedItemId)
    }

    private fun showRenameDialog(item: TrainerKnowledgeBaseRepository.KnowledgeItem) {
        // Any revealed row is closed before the dialog opens, so the row does not stay open behind
        // it.
        closeOpenedItem()
        val input = EditText(this).apply {
            setText(item.displayName)
            hint = "输入新名称"
            setSelection(text?.length ?: 0)
            setSingleLine(true)
        }
        val horizontalPadding = getDp(24)
        val verticalPadding = getDp(10)
        val container = FrameLayout(this).apply {
            addView(
                input,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    leftMargin = horizontalPadding
                    rightMargin = horizontalPadding
                    topMargin = verticalPadding
                    bottomMargin = verticalPadding
                },
            )
        }
        AlertDialog.Builder(this)
            .setTitle("重命名")
            .setView(container)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val newName = input.text?.toString().orEmpty().trim()
                // A blank name just closes the dialog, without any request.
                if (newName.isEmpty()) {
                    return@setPositiveButton
                }
                thread(name = "trainer-rename-knowledge") {
                    val result = repository.renameKnowledgeItem(item.id, newName)
                        .mapCatching { if (it.success) it else throw IllegalStateException(it.error ?: "重命名失败") }
                    runOnUiThread {
                        result.onSuccess {
                            // After a rename the whole list is fetched again rather than patched
                            // locally.
                            loadData(showRefreshing = false)
                        }
                        result.onFailure {
                            Toast.makeText(this, it.message ?: "重命名失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .show()
    }

    private fun showDeleteDialog(item: TrainerKnowledgeBaseRepository.KnowledgeItem) {
        closeOpenedItem()
        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定删除「${item.displayName}」？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                thread(name = "trainer-delete-knowledge") {
                    val result = repository.deleteKnowledgeItem(item.id)
                    runOnUiThread {
                        result.onSuccess {
                            // After a delete the item is removed locally, without a refetch, and
                            // the filter is reapplied so the empty view updates.
                            allItems = allItems.filterNot { existing -> existing.id == item.id }
                            applyFilter()
                        }
                        result.onFailure {
                            Toast.makeText(this, it.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .show()
    }

    private fun focusSearchField() {
        binding.etSearch.requestFocus()
        binding.etSearch.setSelection(binding.etSearch.text?.length ?: 0)
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // The keyboard request is posted so that it runs after the focus change has settled.
        binding.etSearch.post {
            imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // The window token comes from whatever view has focus, falling back to the search field
        // when nothing is focused.
        val token = currentFocus ?: binding.etSearch
        imm.hideSoftInputFromWindow(token.windowToken, 0)
        binding.etSearch.clearFocus()
    }

    private fun closeOpenedItem() {
        // When nothing is open this returns early, so frequent touch events do not resubmit the
        // list.
        if (openedItemId == null) return
        openedItemId = null
        renderList()
    }

    companion object {
        /**
         * Other screens call this to open the list; it needs no extras.
         */
        fun createIntent(context: Context): Intent =
            Intent(context, TrainerKnowledgeBaseActivity::class.java)
    }
}

// MARK: - Extensions

private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
