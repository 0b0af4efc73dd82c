/*
 * Screen for searching the text messages of one conversation with a single contact; the contact
 * and an optional conversation id arrive as intent extras. On start it resolves the conversation
 * id on a background thread, then forces a first search. Each text change schedules applySearch
 * through refreshSearchResultsSafely, which debounces by 120 ms and defers while the list is
 * scrolling or laying out. applySearch queries on a worker thread and publishes rows only if its
 * request token is still the newest. Avatars start as generated initials and are replaced as
 * downloads arrive, and each arrival triggers another search to rebuild the rows. Every callback
 * that reaches the UI checks canApplyUi first.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivitySearchChatRecordBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.contacts.ContactsRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread



class SearchChatRecordActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySearchChatRecordBinding
    private lateinit var repository: FriendChatRepository
    private lateinit var friendAPIService: FriendAPIService

    /**
     * Tapping a result opens the full chat positioned at that message.
     */
    private val adapter = SearchChatRecordAdapter { openSelectedMessage(it) }

    private var sessionToken: String = ""
    private var currentUserId: String = ""
    /**
     * Fallback display name, used when the session store returns a blank one; it also labels
     * outgoing rows.
     */
    private var currentUserDisplayName: String = "我"

    private lateinit var contact: ContactsRepository.ContactItem
    private var conversationId: String? = null

    /**
     * These bitmaps are set on the main thread and read by the search worker thread when it builds
     * rows, so a row shows whichever bitmap was present when its search ran.
     */
    private var friendAvatarBitmap: Bitmap? = null
    private var selfAvatarBitmap: Bitmap? = null
    /**
     * Set when a refresh is requested while the list is busy; the scroll listener consumes it once
     * scrolling goes idle.
     */
    private var pendingResultsRefresh: Boolean = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The debounced search that is waiting to run; it is replaced on each refresh so only the
     * latest one runs.
     */
    private var pendingSearchWork: Runnable? = null
    private var currentKeyword: String = ""
    /**
     * Increases with each search and with each clear; a worker's results are applied only if its
     * captured value still equals this field.
     */
    private var searchRequestToken: Int = 0

    /**
     * Cleared in onDestroy on the main thread and checked by canApplyUi inside callbacks posted
     * from worker threads.
     */
    @Volatile
    private var isAlive: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@SearchChatRecordActivity, R.color.bg_white)))
        window.statusBarColor = ContextCompat.getColor(this@SearchChatRecordActivity, android.R.color.transparent)
        window.navigationBarColor = ContextCompat.getColor(this@SearchChatRecordActivity, R.color.bg_white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivitySearchChatRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this@SearchChatRecordActivity))
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this@SearchChatRecordActivity))
        sessionToken = AuthSessionStore.currentAccessToken(this@SearchChatRecordActivity)
        currentUserId = AuthSessionStore.currentUserId(this@SearchChatRecordActivity)
        currentUserDisplayName = AuthSessionStore.currentDisplayName(this@SearchChatRecordActivity)
            .ifBlank { "我" }

        contact = readContact(intent)
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)?.trim()?.takeIf { it.isNotEmpty() }

        binding.rvResults.layoutManager = LinearLayoutManager(this@SearchChatRecordActivity)
        binding.rvResults.adapter = adapter
        // Without item animations, replacing the list on every keystroke does not run change
        // animations.
        binding.rvResults.itemAnimator = null
        binding.rvResults.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
                // Starting a drag hides the keyboard; returning to idle runs a refresh that was
                // deferred while the list was moving.
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard()
                }
                if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE && pendingResultsRefresh) {
                    pendingResultsRefresh = false
                    refreshSearchResultsSafely()
                }
            }
        })

        binding.btnCancel.setOnClickListener { finish() }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                currentKeyword = s?.toString().orEmpty()
                refreshSearchResultsSafely()
            }
        })

        // Search already runs on each text change, so the search key only hides the keyboard and
        // consumes the action.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else {
                false
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.layoutParams = binding.topBar.layoutParams.apply {
                // The top bar grows by the status-bar inset; e.g. at density 3 with a 72 px inset
                // the height is 132 + 72 = 204 px.
                height = 44.dp + systemBars.top
            }
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom
            )
            // Bottom padding is the navigation-bar inset plus 18dp, so the last result can scroll
            // clear of the bar.
            binding.rvResults.setPadding(
                binding.rvResults.paddingLeft,
                binding.rvResults.paddingTop,
                binding.rvResults.paddingRight,
                systemBars.bottom + 18.dp
            )
            insets
        }

        // Initial avatars are created before the first search, so rows always have a bitmap.
        preloadAvatars()
        loadConversationMessages()

        binding.etSearch.requestFocus()
        // Posted so the keyboard is requested on a later main-loop pass, after the focus request.
        binding.etSearch.post { showKeyboard() }
    }

    override fun onDestroy() {
        isAlive = false
        // Removes a debounced search that is still waiting on mainHandler; running worker threads
        // finish on their own, and canApplyUi discards their results.
        pendingSearchWork?.let(mainHandler::removeCallbacks)
        pendingSearchWork = null
        super.onDestroy()
    }

    private fun loadConversationMessages() {
        val peerId = contact.id.trim()
        // Without both ids no search can run, so the list is cleared and no empty-state label is
        // shown.
        if (currentUserId.isBlank() || peerId.isBlank()) {
            adapter.submitRows(emptyList())
            binding.tvEmpty.visibility = View.GONE
            return
        }

        thread(name = "search-chat-record-load", start = true) {
            val resolvedConversationId = runCatching {
                val cachedConversationId = conversationId
                // The order is: conversation id from the intent, then the repository's cached id,
                // then ensureConversation, which is tried only when a session token exists.
                if (cachedConversationId != null) {
                    cachedConversationId
                } else {
                    repository.cachedConversationId(this, currentUserId, peerId)
                        ?: sessionToken.takeIf { it.isNotBlank() }?.let { token ->
                            repository.ensureConversation(
                                context = this,
                                sessionToken = token,
                                ownerUserId = currentUserId,
                                peerUserId = peerId
                            ).getOrNull()
                        }
                }
            }.getOrNull()

            runOnUiThread {
                if (!canApplyUi()) {
                    return@runOnUiThread
                }
                // Only a non-blank id replaces the current value; a failed lookup keeps the id
                // from the intent.
                if (!resolvedConversationId.isNullOrBlank()) {
                    conversationId = resolvedConversationId
                }
                // Forced so the first search runs even if the list is busy, without the 120 ms
                // delay.
                refreshSearchResultsSafely(force = true)
            }
        }
    }

    private fun applySearch(rawKeyword: String) {
        val keyword = rawKeyword.trim()
        if (keyword.isEmpty()) {
            // Incrementing the token here makes an in-flight search discard its results when it
            // returns, so clearing the box cannot be overwritten by old matches.
            searchRequestToken++
            adapter.submitRows(emptyList())
            binding.tvEmpty.visibility = View.GONE
            return
        }

        val peerId = contact.id.trim()
        if (currentUserId.isBlank() || peerId.isBlank()) {
            return
        }

        // Captured before the worker starts; a later search or clear will raise the field past
        // this value.
        val requestToken = ++searchRequestToken
        thread(name = "search-chat-record-query", start = true) {
            // A failed query is shown the same way as a search with no matches.
            val matchedMessages = runCatching {
                repository.searchTextMessages(
                    context = this,
                    ownerUserId = currentUserId,
                    conversationId = conversationId,
                    peerUserId = peerId,
                    keyword = keyword
                )
            }.getOrDefault(emptyList())

            val rows = matchedMessages.map { message ->
                val body = extractMessageBody(message).trim()
                SearchChatRecordRow(
                    msgId = message.msgId,
                    title = if (message.isOutgoing) currentUserDisplayName else preferredFriendName(),
                    previewText = body,
                    timeText = displayTime(message.serverTimeMs),
                    avatarLabel = if (message.isOutgoing) currentUserDisplayName else preferredFriendName(),
                    avatarBitmap = if (message.isOutgoing) {
                        selfAvatarBitmap ?: makeInitialAvatar(currentUserDisplayName, 48.dp, 48.dp)
                    } else {
                        friendAvatarBitmap ?: makeInitialAvatar(preferredFriendName(), 48.dp, 48.dp)
                    }
                )
            }

            runOnUiThread {
                if (!canApplyUi()) {
                    return@runOnUiThread
                }
                // A newer search has started; drop these results.
                if (requestToken != searchRequestToken) {
                    return@runOnUiThread
                }
                adapter.submitRows(rows)
                // The empty-state label appears only for a non-blank keyword with zero matches.
                binding.tvEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun refreshSearchResultsSafely(force: Boolean = false) {
        if (!canApplyUi()) {
            return
        }
        val recyclerView = binding.rvResults
        // Unless forced, a refresh during layout or scrolling is deferred and runs again when
        // scrolling goes idle.
        if (!force && (recyclerView.isComputingLayout || recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            pendingResultsRefresh = true
            return
        }
        // Debounce: typing "abc" quickly cancels the searches for "a" and "ab", and only "abc" is
        // searched, 120 ms after the last keystroke.
        pendingSearchWork?.let(mainHandler::removeCallbacks)
        val work = Runnable {
            if (!canApplyUi()) {
                return@Runnable
            }
            // Reads currentKeyword when the Runnable runs, not when it was scheduled, so it always
            // searches the latest text.
            applySearch(currentKeyword)
        }
        pendingSearchWork = work
        if (force) {
            recyclerView.post(work)
        } else {
            mainHandler.postDelayed(work, 120)
        }
    }

    private fun extractMessageBody(message: FriendChatMessage): String {
        // If parsing the message content fails, the raw text, trimmed, is shown instead.
        return runCatching {
            FriendChatTextContent.parse(message.msgType, message.text).bodyText.trim()
        }.getOrElse {
            message.text.trim()
        }
    }

    private fun openSelectedMessage(item: SearchChatRecordRow) {
        val peerId = contact.id.trim()
        if (peerId.isBlank()) {
            Toast.makeText(this@SearchChatRecordActivity, "聊天对象不存在", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(
            FriendChatActivity.createIntent(
                context = this@SearchChatRecordActivity,
                friendId = peerId,
                friendName = preferredFriendName(),
                friendAvatarUrl = contact.avatarUrl,
                initialConversationId = conversationId,
                initialMessageId = item.msgId
            )
        )
        // Finishing removes this search screen, so going back from the chat does not return here.
        finish()
    }

    private fun preloadAvatars() {
        friendAvatarBitmap = makeInitialAvatar(preferredFriendName(), 48.dp, 48.dp)
        selfAvatarBitmap = makeInitialAvatar(currentUserDisplayName, 48.dp, 48.dp)

        val friendAvatarUrl = contact.avatarUrl.trim()
        if (friendAvatarUrl.isNotEmpty() && sessionToken.isNotBlank()) {
            // Each successful download replaces the initials and re-runs the current search so the
            // rows pick up the new bitmap.
            loadAvatar(friendAvatarUrl, 48.dp) { bitmap ->
                friendAvatarBitmap = bitmap
                refreshSearchResultsSafely()
            }
        }

        val selfAvatarUrl = AuthSessionStore.currentAvatarUrl(this@SearchChatRecordActivity).trim()
        if (selfAvatarUrl.isNotEmpty() && sessionToken.isNotBlank()) {
            loadAvatar(selfAvatarUrl, 48.dp) { bitmap ->
                selfAvatarBitmap = bitmap
                refreshSearchResultsSafely()
            }
        }
    }

    private fun loadAvatar(rawUrl: String, sizePx: Int, onLoaded: (Bitmap) -> Unit) {
        val avatarUrl = rawUrl.trim()
        if (avatarUrl.isEmpty()) {
            return
        }

        thread(name = "search-chat-record-avatar", start = true) {
            // The cache is checked first; a cached image that decodes is delivered without a
            // network fetch.
            val cachedBytes = friendAPIService.cachedAvatarData(this@SearchChatRecordActivity, avatarUrl)
            val cachedBitmap = cachedBytes?.let { decodeAvatar(it, sizePx) }
            if (cachedBitmap != null) {
                runOnUiThread {
                    if (!canApplyUi()) {
                        return@runOnUiThread
                    }
                    onLoaded(cachedBitmap)
                }
                return@thread
            }

            // Download failures and images that cannot be decoded are ignored, so the initials
            // stay.
            friendAPIService.fetchAvatarData(this@SearchChatRecordActivity, sessionToken, avatarUrl) { result ->
                result.onSuccess { bytes ->
                    val bitmap = decodeAvatar(bytes, sizePx)
                    if (bitmap != null) {
                        // The result is moved to the main thread before it changes fields or the
                        // UI, whatever thread the callback runs on.
                        runOnUiThread {
                            if (!canApplyUi()) {
                                return@runOnUiThread
                            }
                            onLoaded(bitmap)
                        }
                    }
                }
            }
        }
    }

    private fun decodeAvatar(bytes: ByteArray, side: Int): Bitmap? {
        // Raster formats are tried first; otherwise the bytes are read as UTF-8 SVG text and drawn
        // into a side×side bitmap. Any exception gives null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: runCatching {
            val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                // Setting the document size to side scales the SVG to fill the square bitmap.
                svg.documentWidth = side.toFloat()
                svg.documentHeight = side.toFloat()
                svg.renderToCanvas(canvas)
            }
        }.getOrNull()
    }

    private fun makeInitialAvatar(name: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE5EBF2.toInt() }
        canvas.drawOval(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF545E6B.toInt()
            textAlign = Paint.Align.CENTER
            // The text size is 38% of the width; e.g. a 144 px avatar uses 54.72 px text.
            textSize = width * 0.38f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Only the first character is used, uppercased; a blank name gives "?".
        val initial = name.trim().ifBlank { "?" }.take(1).uppercase(Locale.ROOT)
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the glyph is centered vertically.
        val y = (height / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)
        canvas.drawText(initial, width / 2f, y, textPaint)
        return bitmap
    }

    private fun preferredFriendName(): String {
        // The contact's remark is preferred, then the contact's name, then a fixed label.
        return contact.remark.trim().takeIf { it.isNotEmpty() }
            ?: contact.name.trim().takeIf { it.isNotEmpty() }
            ?: "聊天记录"
    }

    private fun displayTime(timeMs: Long): String {
        // A non-positive timestamp is treated as unknown and shows no time.
        if (timeMs <= 0L) {
            return ""
        }
        // A new formatter is made on each call, because this runs on worker threads and
        // SimpleDateFormat keeps mutable state; times use the device's default time zone.
        val formatter = SimpleDateFormat("MM/dd HH:mm", Locale.CHINA)
        return formatter.format(Date(timeMs))
    }

    private fun showKeyboard() {
        if (!canApplyUi()) {
            return
        }
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        if (!canApplyUi()) {
            return
        }
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
    }

    private fun canApplyUi(): Boolean {
        // isAlive covers the moment after onDestroy starts, and isFinishing covers the moment
        // after finish() is called.
        return isAlive && !isFinishing && !isDestroyed
    }

    private fun readContact(intent: Intent): ContactsRepository.ContactItem {
        // Missing extras become empty strings or false, so contact.id can be blank, which the
        // loading, search and open paths check for.
        return ContactsRepository.ContactItem(
            id = intent.getStringExtra(EXTRA_ID).orEmpty(),
            name = intent.getStringExtra(EXTRA_NAME).orEmpty(),
            phone = intent.getStringExtra(EXTRA_PHONE).orEmpty(),
            email = intent.getStringExtra(EXTRA_EMAIL).orEmpty(),
            company = intent.getStringExtra(EXTRA_COMPANY).orEmpty(),
            address = intent.getStringExtra(EXTRA_ADDRESS).orEmpty(),
            avatarUrl = intent.getStringExtra(EXTRA_AVATAR).orEmpty(),
            updatedAt = intent.getStringExtra(EXTRA_UPDATED_AT).orEmpty(),
            remark = intent.getStringExtra(EXTRA_REMARK).orEmpty(),
            isMuted = intent.getBooleanExtra(EXTRA_IS_MUTED, false),
            isPinned = intent.getBooleanExtra(EXTRA_IS_PINNED, false)
        )
    }

    companion object {
        private const val EXTRA_ID = "extra_id"
        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_PHONE = "extra_phone"
        private const val EXTRA_EMAIL = "extra_email"
        private const val EXTRA_COMPANY = "extra_company"
        private const val EXTRA_ADDRESS = "extra_address"
        private const val EXTRA_AVATAR = "extra_avatar"
        private const val EXTRA_UPDATED_AT = "extra_updated_at"
        private const val EXTRA_REMARK = "extra_remark"
        private const val EXTRA_IS_MUTED = "extra_is_muted"
        private const val EXTRA_IS_PINNED = "extra_is_pinned"
        private const val EXTRA_CONVERSATION_ID = "extra_conversation_id"

        /**
         * Uses the same keys that readContact reads; a null conversationId leaves the extra null,
         * and onCreate then treats it as absent.
         */
        fun createIntent(
            context: Context,
            item: ContactsRepository.ContactItem,
            conversationId: String? = null
        ): Intent {
            return Intent(context, SearchChatRecordActivity::class.java)
                .putExtra(EXTRA_ID, item.id)
                .putExtra(EXTRA_NAME, item.name)
                .putExtra(EXTRA_PHONE, item.phone)
                .putExtra(EXTRA_EMAIL, item.email)
                .putExtra(EXTRA_COMPANY, item.company)
                .putExtra(EXTRA_ADDRESS, item.address)
                .putExtra(EXTRA_AVATAR, item.avatarUrl)
                .putExtra(EXTRA_UPDATED_AT, item.updatedAt)
                .putExtra(EXTRA_REMARK, item.remark)
                .putExtra(EXTRA_IS_MUTED, item.isMuted)
                .putExtra(EXTRA_IS_PINNED, item.isPinned)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
        }
    }
}

// Converts dp to pixels using the system display density.
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
