/*
 * Shows a searchable list of the signed-in user's cached conversations and opens a chat when a row
 * is tapped. Each text change and each resume re-reads the cached list through the repository,
 * filters it by display name and rebuilds row models for the adapter. currentConversations and
 * currentRows must stay in step, because a row click looks up the full conversation by id in
 * currentConversations. Avatars start as a drawn initial and are replaced by cached or downloaded
 * images, with a view tag guarding against late results.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityInfoSearchBinding
import com.rennetro.app.info.InfoConversationPreview
import com.rennetro.app.info.InfoListRowModel
import com.rennetro.app.info.InfoLocalStore
import com.rennetro.app.info.InfoServiceRepository
import com.rennetro.app.model.FriendAPIService

class InfoSearchActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, InfoSearchActivity::class.java)
        }
    }

    private lateinit var binding: ActivityInfoSearchBinding
    private lateinit var repository: InfoServiceRepository
    private lateinit var friendAPIService: FriendAPIService
    private lateinit var adapter: InfoConversationAdapter

    /**
     * Read once in onCreate; a blank sessionToken makes bindAvatar keep the placeholder for every
     * row.
     */
    private var userId: String = ""
    private var sessionToken: String = ""
    private var currentQuery: String = ""
    private var currentRows: List<InfoListRowModel> = emptyList()
    private var currentConversations: List<InfoConversationPreview> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInfoSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        userId = AuthSessionStore.currentUserId(this)
        sessionToken = AuthSessionStore.currentAccessToken(this)
        InfoLocalStore.bootstrapIfNeeded(this)
        repository = InfoServiceRepository(this, AuthBackendConfig.baseUrl(this))
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))

        binding.btnBack.setOnClickListener { finish() }
        binding.searchContainer.setOnClickListener { focusSearchField() }
        binding.ivSearch.setOnClickListener { focusSearchField() }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Reloads on every keystroke; filtering runs on the main thread over the cached list.
            override fun afterTextChanged(s: Editable?) {
                loadConversations(s?.toString().orEmpty())
            }
        })
        // Results already follow the text, so the search key only hides the keyboard and returning
        // true consumes the action.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else {
                false
            }
        }
        adapter = InfoConversationAdapter(
            onRowClick = { openConversation(it.stableId) },
            bindAvatar = ::bindAvatar
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // Returning false leaves the touch to the RecyclerView, so scrolling and row clicks still
        // work.
        binding.recyclerView.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }

        // onResume follows onCreate and loads again with the field's text.
        loadConversations("")
        focusSearchField()
    }

    /**
     * Uses the field's current text so the filter survives returning to this screen.
     */
    override fun onResume() {
        super.onResume()
        loadConversations(binding.etSearch.text?.toString().orEmpty())
    }

    /**
     * The query is trimmed and a blank query keeps all rows; otherwise the match is a
     * case-insensitive substring of the preferred display name, e.g. "an" matches "Anna".
     */
    private fun loadConversations(query: String) {
        currentQuery = query.trim()
        currentConversations = repository.loadConversationListCached(userId)
            .filter { row ->
                currentQuery.isBlank() ||
                    InfoLocalStore.preferredDisplayName(row).contains(currentQuery, ignoreCase = true)
            }
        rebuildRows()
    }

    private fun rebuildRows() {
        // The time text is filled only when lastTimeMillis is positive, the eighth argument is
        // true only for a muted conversation with unread messages, and the avatar letter is the
        // uppercased first character of the display name.
        currentRows = currentConversations.map { row ->
            val snippet = InfoLocalStore.displayPreviewSnippet(row.lastMessage, row.lastMessageType)
            InfoListRowModel(
                row.conversationId,
                InfoLocalStore.preferredDisplayName(row),
                snippet.text,
                if (row.lastTimeMillis > 0L) InfoLocalStore.displayTime(row.lastTimeMillis).orEmpty() else "",
                row.unreadCount,
                false,
                row.isPinned,
                row.isMuted && row.unreadCount > 0,
                InfoLocalStore.preferredDisplayName(row).take(1).uppercase(),
                row.peerAvatarUrl,
                row.peerAvatarVersion
            )
        }
        // The empty message appears only when a non-blank query matches nothing; an empty
        // unfiltered list shows no message.
        binding.tvEmpty.visibility = if (currentRows.isEmpty() && currentQuery.isNotBlank()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        adapter.submitList(currentRows)
    }

    private fun bindAvatar(imageView: ImageView, row: InfoListRowModel) {
        // The tag lets a late download detect that the view was rebound to another row.
        val stableToken = "${row.stableId}|${row.avatarUrl}|${row.avatarVersion}"
        imageView.tag = stableToken
        // The placeholder is set first so a recycled view never keeps the previous row's image
        // while loading.
        imageView.setImageBitmap(makeAvatarPlaceholder(row.title))
        val avatarUrl = row.avatarUrl
        if (avatarUrl.isBlank() || sessionToken.isBlank()) {
            return
        }

        // Cached bytes are tried first; if they are missing or fail to decode, the code falls
        // through to a network fetch.
        val cachedBytes = friendAPIService.cachedAvatarData(this, avatarUrl)
        val cachedBitmap = cachedBytes?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap)
            return
        }

        // A failed fetch or undecodable bytes leave the placeholder; success applies only if the
        // tag still equals this row's token.
        friendAPIService.fetchAvatarData(
            context = this,
            sessionToken = sessionToken,
            rawUrl = avatarUrl
        ) { result ->
            result.onSuccess { bytes ->
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null && imageView.tag == stableToken) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun makeAvatarPlaceholder(name: String): Bitmap {
        // A 48dp square, e.g. density 2.0 gives 96px and a text size of about 40px.
        val sizePx = (48 * resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF3389F5.toInt()
        }
        canvas.drawOval(0f, 0f, sizePx.toFloat(), sizePx.toFloat(), circlePaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = sizePx * 0.42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // A blank name shows "?".
        val initials = name.trim().ifBlank { "?" }.take(1).uppercase()
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline to
        // centre the glyph vertically.
        val y = sizePx / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initials, sizePx / 2f, y, textPaint)
        return bitmap
    }

    private fun openConversation(conversationId: String) {
        // Returns silently if the conversation is not in the current list or has no peer user id.
        val row = currentConversations.firstOrNull { it.conversationId == conversationId } ?: return
        val peerUserId = row.peerUserId.orEmpty().trim()
        if (peerUserId.isBlank()) {
            return
        }
        startActivity(
            FriendChatActivity.createIntent(
                context = this,
                friendId = peerUserId,
                friendName = InfoLocalStore.preferredDisplayName(row),
                initialConversationId = row.conversationId
            )
        )
    }

    private fun focusSearchField() {
        binding.etSearch.requestFocus()
        // Posted so the keyboard request runs after the view has handled the focus request.
        binding.etSearch.post {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
    }
}
