/*
 * Shows the cached favourites list. A single background thread loads every cached item into
 * allItems, and the list is filtered in memory by the selected chip and the debounced search text
 * before it reaches the adapter. At startup, loadInitialData may hold the list back until
 * FavoriteWarmupCoordinator finishes, when merged-forward entries lack payloads; each later resume
 * reloads from the cache. Taps route by item kind to preview screens, and merged-forward items
 * first resolve both avatars. Two top-level helpers, for pill styling and for reading a
 * conversation id from a storage key, sit beside the activity.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityFavoriteListBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsSQLiteStore
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 列表里的 pill：设置文字颜色与圆角背景色。
 */
internal fun applyPill(view: TextView, bgColor: Int, textColor: Int) = with(view) {
    setTextColor(textColor)
    val d = GradientDrawable()
    d.shape = GradientDrawable.RECTANGLE
    // The 11 dp radius is converted to pixels, for example 22 px at density 2.0.
    d.cornerRadius = 11f * resources.displayMetrics.density
    d.setColor(bgColor)
    background = d
}

/**
 * Returns the second non-blank path segment when the first is "im", otherwise "". For example,
 * "im/abc/f.png" gives "abc", "/im//x" gives "x" and "files/a" gives "".
 */
internal fun deriveFavoriteConversationIdFromOssKey(ossKey: String): String {
    if (ossKey.isBlank()) return ""
    val parts = ossKey.split('/').filter { it.isNotBlank() }
    return if (parts.size >= 2 && parts.first() == "im") parts[1].trim() else ""
}

/**
 * Uses the system display density and truncates the result, so 12.dp at density 2.75 is 33.
 */
private val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

class FavoriteListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFavoriteListBinding
    // These are lazy so they are built after the Activity exists. The adapter reports taps to
    // handleItemClick.
    private val repository by lazy { FavoriteRepository(this) }
    private val adapter by lazy { FavoriteListAdapter(::handleItemClick) }
    private val mainHandler = Handler(Looper.getMainLooper())
    // A single thread runs loads one after another in submission order. It is shut down in
    // onDestroy.
    private val ioExecutor = Executors.newSingleThreadExecutor()

    // The last unfiltered load result, written only inside runOnUiThread blocks. applyFilters
    // derives the visible list from it.
    private var allItems: List<FavoriteRepository.Item> = emptyList()
    private var selectedFilter: FavoriteRepository.FilterCategory? = null
    // The first onResume is skipped because onCreate has already started loading.
    private var didAppearOnce = false
    private var initialWarmupTriggered = false
    private var searchRunnable: Runnable? = null

    private var chipViews: List<TextView> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xFFF7F8FA.toInt()
        window.navigationBarColor = 0xFFF7F8FA.toInt()
        binding = ActivityFavoriteListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
        loadInitialData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending search debounce so applyFilters does not run after destruction, and
        // stops queued cache loads.
        mainHandler.removeCallbacksAndMessages(null)
        ioExecutor.shutdownNow()
    }

    override fun onResume() {
        super.onResume()
        // Each later return to this screen reloads from the cache, so the list reflects what the
        // cache holds now.
        if (didAppearOnce) {
            loadPage()
        } else {
            didAppearOnce = true
        }
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Debounce filtering while the user is typing
                searchRunnable?.let(mainHandler::removeCallbacks)
                searchRunnable = Runnable { applyFilters() }
                // Every change cancels the pending run, so filtering happens 180 ms after the last
                // keystroke. Three characters typed 100 ms apart trigger one run.
                mainHandler.postDelayed(searchRunnable!!, 180L)
            }
        })

        setupFilterChips()
    }

    private fun setupFilterChips() {
        val inflater = layoutInflater
        // Chips are created in enum declaration order. updateChipSelection relies on a chip's
        // index matching its category's index in entries.
        chipViews = FavoriteRepository.FilterCategory.entries.map { category ->
            (inflater.inflate(R.layout.item_favorite_filter_chip, binding.chipContainer, false) as TextView).also { view ->
                view.text = category.title
                view.setOnClickListener {
                    // Tapping the selected chip again clears the filter.
                    selectedFilter = if (selectedFilter == category) null else category
                    updateChipSelection()
                    applyFilters()
                }
                binding.chipContainer.addView(view)
            }
        }
        updateChipSelection()
    }

    private fun updateChipSelection() {
        // The index maps back to the category only because chipViews was built from entries in
        // that same order.
        chipViews.forEachIndexed { index, view ->
            val category = FavoriteRepository.FilterCategory.entries[index]
            val selected = selectedFilter == category
            view.setBackgroundResource(
                if (selected) R.drawable.bg_favorite_filter_chip_selected else R.drawable.bg_favorite_filter_chip
            )
            view.setTextColor(if (selected) 0xFFFFFFFF.toInt() else 0xFF5A5E6B.toInt())
        }
    }

    private fun loadInitialData() {
        // This runs synchronously on the main thread before anything is shown.
        val needsMergedForwardWarmup = repository.hasIncompleteMergedForwardCache()
        // When merged-forward payloads are missing, showing the cache is deferred until the warmup
        // callback.
        if (!needsMergedForwardWarmup) {
            loadPage()
        }
        // && binds tighter than ||, so this reads (allItems empty and no warmup yet) or warmup
        // needed. On first entry allItems is still empty because loadPage finishes asynchronously.
        if (allItems.isEmpty() && !initialWarmupTriggered || needsMergedForwardWarmup) {
            binding.tvEmpty.text = "正在同步收藏..."
            binding.tvEmpty.visibility = View.VISIBLE
            binding.progressBar.visibility = View.VISIBLE
        }
        initialWarmupTriggered = true
        // The callback is marshalled onto the UI thread and ignored once the activity is
        // destroyed.
        FavoriteWarmupCoordinator.prefetchIfNeeded(this, force = needsMergedForwardWarmup) { didWarm ->
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // If nothing was warmed, items exist and no warmup was needed, no case matches and
                // the earlier loadPage result stays on screen.
                when {
                    didWarm -> loadPage()
                    allItems.isEmpty() -> {
                        binding.progressBar.visibility = View.GONE
                        binding.tvEmpty.text = "暂无收藏内容"
                        binding.tvEmpty.visibility = View.VISIBLE
                    }
                    // The initial loadPage was skipped in this case, so the cache is shown even
                    // though warming did not happen.
                    needsMergedForwardWarmup -> {
                        loadPage()
                    }
                }
            }
        }
    }

    private fun loadPage() {
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        // On success, the current chip and search text are reapplied to the new items. On failure,
        // the list is cleared and the error message or a fallback is shown.
        ioExecutor.execute {
            val result = repository.fetchCachedItems()
            runOnUiThread {
                binding.progressBar.visibility = View.GONE
                result.onSuccess { items ->
                    allItems = items
                    applyFilters()
                }
                result.onFailure {
                    allItems = emptyList()
                    adapter.submitList(emptyList())
                    binding.tvEmpty.text = it.message ?: "加载失败"
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun applyFilters() {
        // Filtering is done in memory by the repository, not through a SQL query.
        val filtered = repository.filterItems(allItems, selectedFilter, binding.etSearch.text?.toString().orEmpty())
        adapter.submitList(filtered)
        // The message is reset because loading or failure may have left different text here.
        binding.tvEmpty.text = "暂无收藏内容"
        binding.tvEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun handleItemClick(item: FavoriteRepository.Item) {
        when (item.kind) {
            FavoriteRepository.Kind.TEXT -> {
                startActivity(FavoriteTextPreviewActivity.createIntent(this, item))
            }
            FavoriteRepository.Kind.AUDIO -> {
                startActivity(FavoriteAudioPreviewActivity.createIntent(this, item))
            }
            FavoriteRepository.Kind.IMAGE -> {
                startActivity(FavoriteImagePreviewActivity.createIntent(this, item))
            }
            FavoriteRepository.Kind.VIDEO -> {
                startActivity(FavoriteVideoPreviewActivity.createIntent(this, item))
            }
            FavoriteRepository.Kind.FILE -> openFileItem(item)
            FavoriteRepository.Kind.LOCATION -> {
                // If there is no payload or the parser returns null, a toast is shown instead of
                // opening the preview.
                val payload = item.payloadJson?.let(FriendChatMediaModels::parseLocationPayload)
                if (payload == null) {
                    Toast.makeText(this, "位置信息无效", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(ChatLocationPreviewActivity.createFavoriteIntent(this, item, payload))
                }
            }
            FavoriteRepository.Kind.OTHER -> {
                if (item.isMergedForward) {
                    val openStartedAt = System.currentTimeMillis()
                    Log.d(
                        "FavoriteListActivity",
                        "openMergedFavorite start itemId=${item.id} title=${item.title} cachedPayload=${item.payloadJson?.length ?: 0}"
                    )
                    val payload = item.payloadJson
                    if (payload.isNullOrBlank()) {
                        Toast.makeText(this, "聊天记录解析失败", Toast.LENGTH_SHORT).show()
                    } else {
                        // The own avatar comes from the profile snapshot and falls back to "".
                        val selfUserId = AuthSessionStore.currentUserId(this).trim()
                        val selfAvatar = FriendAPIService(AuthBackendConfig.baseUrl(this))
                            .currentUserProfileSnapshot(this, selfUserId)
                            ?.avatarUrl
                            ?.trim()
                            .orEmpty()
                        // The peer is the first non-blank sender in the forwarded records that isn't the current user
                        val peerSenderId = payload.runCatching {
                            // Records are read from "records" or else "messages". Any JSON error
                            // ends in an empty peer id.
                            val json = JSONObject(this)
                            val records = json.optJSONArray("records") ?: json.optJSONArray("messages")
                            buildList<String> {
                                // Missing records give zero iterations. A missing senderId reads
                                // as "", which firstOrNull then skips.
                                repeat(records?.length() ?: 0) { index ->
                                    records?.optJSONObject(index)?.optString("senderId")?.trim()?.let { add(it) }
                                }
                            }.firstOrNull { it.isNotBlank() && it != selfUserId }
                        }.getOrNull().orEmpty()
                        // The in-memory contact is tried first. A missing or empty avatar there
                        // falls back to the SQLite store, and then to "".
                        val peerAvatar = ContactsMemoryCache.contact(selfUserId, peerSenderId)?.avatarUrl?.trim()?.ifEmpty { null }
                            ?: ContactsSQLiteStore.getInstance(this).avatarUrl(selfUserId, peerSenderId).orEmpty()
                        Log.d(
                            "FavoriteListActivity",
                            "openMergedFavorite resolved itemId=${item.id} payload=${payload.length} cost=${System.currentTimeMillis() - openStartedAt}ms"
                        )
                        Log.d(
                            "FavoriteListActivity",
                            "openMergedFavorite avatars selfBlank=${selfAvatar.isBlank()} peerSenderId=$peerSenderId peerBlank=${peerAvatar.isBlank()}"
                        )
                        startActivity(
                            MergedForwardDetailActivity.createIntent(
                                context = this,
                                payloadText = payload,
                                currentUserId = selfUserId,
                                friendId = "",
                                friendTitle = item.senderName,
                                selfAvatarUrl = selfAvatar,
                                peerAvatarUrl = peerAvatar,
                                title = item.title,
                                favoriteItemId = item.id,
                                favoriteTag = item.tagText
                            )
                        )
                    }
                } else {
                    // Items of kind OTHER that are not merged-forward open as text.
                    startActivity(FavoriteTextPreviewActivity.createIntent(this, item))
                }
            }
        }
    }

    private fun openFileItem(item: FavoriteRepository.Item) {
        // Remote file items open from their doc id, URL and extension, without parsing a payload.
        if (item.source == FavoriteRepository.Source.REMOTE_FILES) {
            val intent = Intent(this, ChatFilePreviewActivity::class.java).apply {
                putExtra("extra_from_favorites_entry", true)
                putExtra("extra_file_name", item.title)
                putExtra("extra_doc_id", item.docId)
                putExtra("extra_file_url", item.remoteUrl)
                putExtra("extra_file_extension", item.fileExtension)
            }
            startActivity(intent)
            return
        }

        // For other sources, the file details must parse from the payload, otherwise a toast is
        // shown.
        val payload = item.payloadJson?.let(FriendChatMediaModels::parseFilePayload)
        if (payload == null) {
            Toast.makeText(this, "文件信息无效", Toast.LENGTH_SHORT).show()
        } else {
            startActivity(ChatFilePreviewActivity.createFavoriteIntent(this, item, payload).apply {
                putExtra("extra_from_favorites_entry", true)
                putExtra("extra_file_name", item.title)
            })
        }
    }

    companion object {
        private const val TAG = "FavoriteListActivity"

        fun createIntent(context: Context): Intent {
            return Intent(context, FavoriteListActivity::class.java)
        }
    }
}
