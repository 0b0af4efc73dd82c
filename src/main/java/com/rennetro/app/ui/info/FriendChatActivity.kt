/*
 * Runs a friend chat as a loop between memory and the local message store. Most actions call
 * renderLocalMessagesOnly, which hands a FriendChatRenderLocalReloadTask to a worker; the worker
 * reads the store and posts rows back through applyInitialItems or applyUpdatedItems.
 * renderTimeline instead redraws at once from memory. currentMessages and pendingDrafts hold what
 * is shown. buildTimelineRows also reads the optimistic sets (hidden ids, pending revocations,
 * in-flight sends, transcripts), so a delete, revoke or send shows before the server answers.
 * Network work runs on plain threads that return through runOnUiThread. onCreate must set the
 * repository, session values and friendId before any load.
 */
package com.rennetro.app.ui.info

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityFriendChatBinding
import com.rennetro.app.databinding.ItemFriendChatPlusActionBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.contacts.ContactsSQLiteStore
import com.rennetro.app.ui.contacts.FriendContactDetailActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**Dp 值转换为像素 */
private val Int.dp: Int get() = (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()

/**
 * The same conversion for the package's files that have no dp helper of their own; a shared
 * Int.dp would clash with the file-private ones.
 */
@JvmName("dpOf")
internal fun getDp(value: Int): Int = value.dp

/**
 * The one-to-one chat with a friend: the timeline (cached snapshot, then the local store, then the
 * server), the composer with quotes, voice, media, files, locations and calls, the long-press menu,
 * multi-select and message reminders. Sends and loads run on worker threads; the task classes in
 * this package call back into the members below.
 */
class FriendChatActivity : AppCompatActivity() {

    /**
     * The extra keys are shared by createIntent and onCreate. The two action strings tie this
     * screen to the data-changed broadcast it listens for and to the list-changed broadcast it
     * sends after its own changes.
     */
    companion object {
        private const val EXTRA_FRIEND_ID = "extra_friend_id"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_AVATAR_URL = "extra_avatar_url"
        private const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        private const val EXTRA_MESSAGE_ID = "extra_message_id"
        private const val ACTION_DATA_CHANGED = "com.rennetro.app.im.DATA_CHANGED"
        private const val ACTION_CONVERSATION_LIST_CHANGED = "com.rennetro.app.im.CONVERSATION_LIST_CHANGED"
        /**
         * Serves as the page size for older history and as the hasMoreHistory test. A page that
         * comes back with PAGE_SIZE rows or more means more may exist: 20 of 20 gives true, 19
         * gives false.
         */
        private const val PAGE_SIZE = 20
        /**
         * Appended to a failed draft's bubble text in buildTimelineRows and also used as the
         * message of the retry dialog.
         */
        private const val FAILED_DRAFT_NOTE = "发送失败，长按重新发送"
        private const val TAG = "FriendChatActivity"

        /**
         * The chat with friendId. initialConversationId spares a lookup when the caller knows it;
         * initialMessageId makes the timeline open at that message.
         */
        fun createIntent(
            context: Context,
            friendId: String,
            friendName: String,
            friendAvatarUrl: String? = null,
            initialConversationId: String? = null,
            initialMessageId: String? = null,
        ): Intent = Intent(context, FriendChatActivity::class.java)
            .putExtra(EXTRA_FRIEND_ID, friendId)
            .putExtra(EXTRA_TITLE, friendName)
            .putExtra(EXTRA_AVATAR_URL, friendAvatarUrl)
            .putExtra(EXTRA_CONVERSATION_ID, initialConversationId)
            .putExtra(EXTRA_MESSAGE_ID, initialMessageId)

        /** Sequenced messages first, then by sequence, time and id, as the store orders them. */
        private val MESSAGE_ORDERING = compareBy(
            FocusUniqueByServerSeqFlag,
            FocusUniqueByServerSeq,
            FocusUniqueByServerTime,
            FriendChatMessageIdKey,
        )
    }

    /**
     * Assigned in onCreate before the login check, so it is already set even when onCreate
     * finishes early.
     */
    private lateinit var binding: ActivityFriendChatBinding
    /**
     * Internal because the task classes reach it; it is built from the backend base URL in
     * onCreate before anything loads.
     */
    internal lateinit var repository: FriendChatRepository
    /**
     * Created with the activity, so the launchers, task classes and avatar callbacks can use it
     * before and after onCreate.
     */
    internal val adapter = FriendChatTimelineAdapter()
    /**
     * Lets worker-side callers post work back to the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * sessionToken, currentUserId and friendId are set once in onCreate and then read from worker
     * threads. Each worker captures the values it needs before it starts.
     */
    internal var sessionToken = ""
    internal var currentUserId = ""
    internal var friendId = ""
    private var friendTitle = ""
    private var friendAvatarUrl = ""

    /** Also written into the intent, where the bubble tap handlers read it. */
    @Volatile
    internal var activeConversationId: String? = null
        set(value) {
            field = value
            if (!value.isNullOrBlank()) intent.putExtra(EXTRA_CONVERSATION_ID, value)
        }

    @Volatile internal var currentMessages: List<FriendChatMessage> = emptyList()
    /**
     * Text drafts not yet matched by a persisted message. The reload task removes a draft once the
     * store holds a non-draft message with the same id.
     */
    @Volatile internal var pendingDrafts: List<PendingDraft> = emptyList()
    /**
     * Gates loadOlderPage. It is set from the page size of the last load, or from
     * pendingHasMoreOverride.
     */
    internal var hasMoreHistory = false
    internal var lastRenderedTimelineSignature: String? = null
    /**
     * Raised on each renderLocalMessagesOnly call. A reload task applies its result only if its
     * captured token still equals this value, so when calls overlap only the newest one changes
     * the screen.
     */
    @Volatile internal var messageLoadRequestToken = 0
    /**
     * Raised when the user starts dragging the list. A reload captures it at request time and
     * scrolls only if it is unchanged, so a scroll queued before the user touched the list is
     * dropped.
     */
    internal var timelineInteractionToken = 0L
    /**
     * Set from the intent and cleared by applyPendingFocus once the row is reached. While it is
     * set, showCachedSnapshot is skipped and the reload task loads around this message.
     */
    @Volatile internal var pendingFocusMessageId: String? = null
    /**
     * Ids deleted or being revoked while their send still runs. buildTimelineRows leaves them out,
     * so a reload that returns them from the store does not bring them back.
     */
    internal val optimisticallyHiddenMessageIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * revokeMessage adds a voice message id here when the revoke is asked for while the clip is
     * still sending. continuePendingVoiceSendRevocation later carries such a revoke on.
     */
    internal val pendingVoiceSendRevocations: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Voice clips and media whose send is running, by client message id. */
    private val inFlightMessageIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Holds each message whose revoke request is running. buildTimelineRows shows these messages
     * as revoked at once. An entry is dropped on failure, or by resolveCompletedRevocations once
     * the store shows the message revoked.
     */
    private val pendingRevocations = ConcurrentHashMap<String, OptimisticRevocationSnapshot>()
    /**
     * The body of each revoked text message, by id, for the re-edit tap on the revoked row. It is
     * kept after a successful revoke and removed only when the revoke fails.
     */
    private val revokedEditableTexts = ConcurrentHashMap<String, String>()
    /**
     * Transcripts converted in this session, by message id. materializeVoiceTranscripts adds them
     * to payloads that still have none.
     */
    private val voiceTranscripts = ConcurrentHashMap<String, String>()
    /**
     * Set by setQuote, and used and cleared by the next text or voice send.
     */
    private var pendingQuote: FriendChatTextContent.Quote? = null
    private var isMultiSelectMode = false
    /**
     * A linked set, so it keeps the order of selection. selectedMessages still re-sorts the
     * selection by time.
     */
    private val selectedMessageIds = linkedSetOf<String>()
    /**
     * The highest incoming server sequence already reported as read. markConversationReadIfNeeded
     * skips the call unless a newer incoming message arrived.
     */
    private var lastMarkedReadServerSeq = 0L
    /**
     * Touched only on the UI thread. It keeps at most one older-page load running.
     */
    private var isLoadingOlder = false
    /**
     * The forward to run once the chat picker returns. It is cleared on any result, including a
     * cancel.
     */
    private var pendingForwardAction: ((List<String>) -> Unit)? = null
    /**
     * The one open long-press menu. Back and a new long press dismiss it first.
     */
    private var menuOverlay: FriendChatMessageMenuOverlay? = null

    /**
     * Refreshes from the store when another part of the app reports a change to this conversation.
     */
    private val dataChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val conversationId = intent.getStringExtra("conversationId")?.trim().orEmpty()
            val active = activeConversationId?.trim().orEmpty()
            // An empty active id means no conversation exists yet, so there is nothing to refresh;
            // changes to other conversations are ignored.
            if (active.isEmpty() || conversationId != active) return
            // Uses keepBottom, so new messages are followed only when the list is already at its
            // newest rows.
            renderLocalMessagesOnly(active, markRead = true, keepBottom = true)
        }
    }

    private val mediaPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Nothing happens when the picker returns no items or is cancelled.
        val items = ChatMediaPickerActivity.parseResult(result.data)?.items.orEmpty()
        if (items.isEmpty()) return@registerForActivityResult
        // One worker sends the picks in the order they were chosen.
        val actions = items.map { item ->
            val clientMsgId = UUID.randomUUID().toString()
            val action: () -> Unit = if (item.isVideo) {
                PickedVideoSendAction(activeConversationId, this, item, clientMsgId)
            } else {
                PickedImageSendAction(activeConversationId, this, item, clientMsgId)
            }
            clientMsgId to action
        }
        runInBackground("friend-chat-send-picked") {
            // Each pick counts as in flight only while its own action runs. Because they run one
            // after another, a later pick is not marked sending until its turn.
            actions.forEach { (clientMsgId, action) -> trackInFlight(clientMsgId, action) }
        }
    }

    private val captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A blank path means no capture, and nothing is sent.
        val path = result.data?.getStringExtra(ChatCaptureActivity.EXTRA_FILE_PATH)?.trim().orEmpty()
        if (path.isEmpty()) return@registerForActivityResult
        // A missing video flag counts as an image.
        sendCapturedMedia(File(path), result.data?.getBooleanExtra(ChatCaptureActivity.EXTRA_IS_VIDEO, false) ?: false)
    }

    private val imageEditLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val path = result.data?.getStringExtra(ChatCapturePreviewActivity.EXTRA_FILE_PATH)?.trim().orEmpty()
        // The edited image goes out as a new image message; the message it was edited from stays
        // unchanged.
        if (path.isNotEmpty()) sendCapturedMedia(File(path), isVideo = false)
    }

    private val locationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancel or a missing result sends nothing.
        if (result.resultCode != RESULT_OK || data == null) return@registerForActivityResult
        // Coordinates default to 0.0 when an extra is missing, and the thumbnail path may be null.
        val action = HandleLocationResultAction(
            activeConversationId,
            this,
            data.getStringExtra(ChatLocationPickerActivity.EXTRA_THUMBNAIL_PATH),
            data.getStringExtra(ChatLocationPickerActivity.EXTRA_NAME).orEmpty(),
            data.getStringExtra(ChatLocationPickerActivity.EXTRA_ADDRESS).orEmpty(),
            data.getDoubleExtra(ChatLocationPickerActivity.EXTRA_LATITUDE, 0.0),
            data.getDoubleExtra(ChatLocationPickerActivity.EXTRA_LONGITUDE, 0.0),
        )
        thread(name = "friend-chat-send-location", block = action)
    }

    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode != RESULT_OK || data == null) return@registerForActivityResult
        // The three lists match by index. sendPickedFiles fills in a missing name or type for
        // indexes past the end of the shorter lists.
        val uris = data.getStringArrayListExtra(ChatFilePickerActivity.EXTRA_SELECTED_URIS).orEmpty()
        val names = data.getStringArrayListExtra(ChatFilePickerActivity.EXTRA_SELECTED_NAMES).orEmpty()
        val mimeTypes = data.getStringArrayListExtra(ChatFilePickerActivity.EXTRA_SELECTED_MIME_TYPES).orEmpty()
        if (uris.isNotEmpty()) sendPickedFiles(uris, names, mimeTypes)
    }

    private val selectChatLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingForwardAction
        // Cleared before the result check, so a cancelled picker leaves no old action behind for
        // the next forward.
        pendingForwardAction = null
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val peerIds = result.data?.getStringArrayListExtra(SelectChatActivity.EXTRA_SELECTED_FRIEND_IDS).orEmpty()
        if (peerIds.isNotEmpty()) action?.invoke(peerIds)
    }

    private val voiceRecordLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode != RESULT_OK || data == null) return@registerForActivityResult
        val convertedText = data.getStringExtra(VoiceRecordActivity.EXTRA_CONVERTED_TEXT)?.trim().orEmpty()
        // Speech converted to text goes into the composer and nothing is sent; otherwise the
        // recorded file is sent if it still exists.
        if (convertedText.isNotEmpty()) {
            binding.etMessage.append(convertedText)
            return@registerForActivityResult
        }
        val path = data.getStringExtra(VoiceRecordActivity.EXTRA_FILE_PATH)?.trim().orEmpty()
        val durationMs = data.getLongExtra(VoiceRecordActivity.EXTRA_DURATION_MS, 0L)
        if (path.isNotEmpty() && File(path).exists()) sendVoiceRecording(File(path), durationMs)
    }

    /**
     * The order matters: session and ids first, then the views and their listeners, then the
     * receiver, the avatars and the conversation load, because each load reads the values set
     * above it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFriendChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The repository is created before the login check, so it exists by the time any load
        // runs.
        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))
        sessionToken = AuthSessionStore.currentAccessToken(this)
        currentUserId = AuthSessionStore.currentUserId(this)
        friendId = intent.getStringExtra(EXTRA_FRIEND_ID)?.trim().orEmpty()
        friendTitle = intent.getStringExtra(EXTRA_TITLE)?.trim().orEmpty()
        friendAvatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL)?.trim().orEmpty()
        // A blank message id becomes null, so the code reads "pendingFocusMessageId == null" as
        // "no focus message".
        pendingFocusMessageId = intent.getStringExtra(EXTRA_MESSAGE_ID)?.trim()?.takeIf { it.isNotEmpty() }
        // Without a token, a user or a friend nothing can load. Finishing here also skips the
        // receiver registration, and onDestroy's guard matches that.
        if (sessionToken.isBlank() || currentUserId.isBlank() || friendId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // A blank friend name shows a generic title.
        binding.tvTitle.text = friendTitle.ifBlank { "聊天" }

        setupTimeline()
        setupComposer()
        setupPlusPanel()
        setupMultiSelectBar()
        binding.btnBack.setOnClickListener { finish() }
        binding.btnMore.setOnClickListener { openFriendDetail() }
        // Back closes the top layer first: the menu, then multi-select, then the plus panel. Only
        // then does it leave the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    menuOverlay != null -> menuOverlay?.dismissOverlay()
                    isMultiSelectMode -> exitMultiSelectMode()
                    binding.plusPanelContainer.visibility == View.VISIBLE -> binding.plusPanelContainer.visibility = View.GONE
                    else -> finish()
                }
            }
        })
        // Not exported, so only broadcasts sent from inside the app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            dataChangedReceiver,
            IntentFilter(ACTION_DATA_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        loadAvatars()
        // The intent's conversation id may be blank; openConversation then looks one up or creates
        // one.
        openConversation(intent.getStringExtra(EXTRA_CONVERSATION_ID)?.trim().orEmpty())
    }

    override fun onDestroy() {
        // Matches the early exit in onCreate: the receiver was registered and playback set up only
        // when these values were present. runCatching still covers an unregister that fails.
        if (::binding.isInitialized && sessionToken.isNotBlank() && friendId.isNotBlank()) {
            runCatching { unregisterReceiver(dataChangedReceiver) }
            adapter.releaseVoicePlayback()
        }
        super.onDestroy()
    }

    // ---- opening ----

    /** Cached snapshot first, then the local store, then the server's messages. */
    private fun openConversation(initialConversationId: String) {
        // Runs on the UI thread. The intent's id wins; otherwise the repository's cached id for
        // this friend is used, or blank if there is none.
        val known = initialConversationId.ifBlank {
            repository.cachedConversationId(this, currentUserId, friendId).orEmpty()
        }
        // With a known id, the snapshot and the local store show before any network call.
        if (known.isNotBlank()) {
            activeConversationId = known
            showCachedSnapshot(known)
            // Scrolls to the bottom unless a focus message decides the position.
            renderLocalMessagesOnly(known, scrollToBottom = pendingFocusMessageId == null, markRead = true, fromInitialOpen = true)
        }
        val token = sessionToken
        // The worker creates the conversation when its id is unknown, then syncs from the server.
        thread(name = "friend-chat-open") {
            val conversationId = known.ifBlank {
                // A failed creation shows a toast and ends the worker, so no sync runs.
                repository.ensureConversation(this, token, currentUserId, friendId).getOrElse { error ->
                    runOnUiThread { Toast.makeText(this, error.message ?: "会话创建失败", Toast.LENGTH_SHORT).show() }
                    return@thread
                }
            }
            // Renders only when the id was just learned; a known id was already rendered above.
            if (known.isBlank()) {
                runOnUiThread {
                    activeConversationId = conversationId
                    renderLocalMessagesOnly(conversationId, scrollToBottom = true, markRead = true, fromInitialOpen = true)
                }
            }
            // After a successful sync, the timeline is redrawn from the store with keepBottom, so
            // it follows new messages only if the user is still at the bottom.
            repository.syncMessages(this, token, currentUserId, conversationId, friendId, null, false)
                .onSuccess {
                    runOnUiThread {
                        // The activity may have closed while the sync ran.
                        if (!isDestroyed && !isFinishing) {
                            renderLocalMessagesOnly(conversationId, markRead = true, keepBottom = true)
                        }
                    }
                }
                .onFailure { Log.w(TAG, "sync failed: ${it.message}") }
        }
    }

    private fun showCachedSnapshot(conversationId: String) {
        // Without a snapshot the screen stays empty until the store load arrives.
        val snapshot = FriendChatTimelineSnapshotCache.get(currentUserId, conversationId) ?: return
        // A snapshot holds only the latest rows and scrolls to them. Opening at a focus message
        // skips it, so the list does not jump to the bottom first.
        if (pendingFocusMessageId != null) return
        currentMessages = snapshot.messages
        hasMoreHistory = snapshot.hasMoreHistory
        applyInitialItems(snapshot.rows, scrollToLatest = true)
    }

    /**
     * The memory cache is tried first, and a blank URL there counts as missing; the SQLite store
     * comes next; "" means no avatar is known.
     */
    private fun cachedFriendAvatarUrl(): String {
        val owner = AuthSessionStore.currentUserId(this)
        if (owner.isBlank() || friendId.isBlank()) return ""
        return ContactsMemoryCache.contact(owner, friendId)?.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: ContactsSQLiteStore.getInstance(this).avatarUrl(owner, friendId).orEmpty()
    }

    /**
     * Both avatars from the URLs at hand; a URL not given is looked up first (the friend's in the
     * contacts, the user's own in the profile) and its avatar then loaded from there.
     */
    private fun loadAvatars() {
        // When the session stores no avatar URL for the user, the profile is fetched to find one.
        val service = FriendAPIService(AuthBackendConfig.baseUrl(this))
        if (friendAvatarUrl.isNotBlank()) {
            service.fetchAvatarData(this, sessionToken, friendAvatarUrl, AvatarLoadCallback(this, PeerAvatarUpdater(adapter)))
        } else {
            friendAvatarUrl = cachedFriendAvatarUrl()
            if (friendAvatarUrl.isNotBlank()) {
                service.fetchAvatarData(this, sessionToken, friendAvatarUrl, AvatarLoadCallback(this, PeerAvatarUpdaterNested(adapter)))
            }
        }
        val selfAvatarUrl = AuthSessionStore.currentAvatarUrl(this)
        if (selfAvatarUrl.isNotBlank()) {
            service.fetchAvatarData(this, sessionToken, selfAvatarUrl, AvatarLoadCallback(this, SelfAvatarUpdater(adapter)))
        } else {
            service.fetchCurrentUserProfileCached(this, sessionToken, currentUserId) { result ->
                val url = result.getOrNull()?.avatarUrl?.trim().orEmpty()
                // The profile callback may come after the screen closed, so a destroyed activity
                // starts no avatar download.
                if (url.isNotBlank() && !isDestroyed) {
                    service.fetchAvatarData(this, sessionToken, url, AvatarLoadCallback(this, SelfAvatarUpdaterNested(adapter)))
                }
            }
        }
    }

    /**
     * sizePx is used only for SVG, which is drawn into a square of that size; raster images come
     * back at their own size. Returns null when the bytes are neither a raster image nor parsable
     * SVG.
     */
    internal fun decodeAvatar(bytes: ByteArray, sizePx: Int): Bitmap? {
        // Raster formats first; anything else is tried as SVG text.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return it }
        return runCatching {
            val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            svg.renderToCanvas(Canvas(bitmap))
            bitmap
        }.getOrNull()
    }

    private fun openFriendDetail() {
        // A friend not in the memory cache is shown from the values this screen was opened with.
        val contact = ContactsMemoryCache.contact(currentUserId, friendId) ?: ContactsRepository.ContactItem(
            id = friendId, name = friendTitle, phone = "", email = "", company = "", address = "",
            avatarUrl = friendAvatarUrl, updatedAt = "", remark = "",
        )
        // Asks the detail screen to hide its message entry and passes the active conversation id.
        startActivity(FriendContactDetailActivity.createIntent(this, contact, hideMessageEntry = true, conversationId = activeConversationId))
    }

    // ---- timeline ----

    private fun setupTimeline() {
        // stackFromEnd keeps a short conversation at the bottom of the view, next to the composer.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvTimeline.layoutManager = layoutManager
        binding.rvTimeline.adapter = adapter
        binding.rvTimeline.itemAnimator = null
        binding.rvTimeline.addItemDecoration(FriendChatMultiSelectDecoration(this) { position ->
            if (!isMultiSelectMode) return@FriendChatMultiSelectDecoration null
            val row = adapter.currentList.getOrNull(position) as? FriendChatTimelineRow.SelectableMessage
                ?: return@FriendChatMultiSelectDecoration null
            FriendChatMultiSelectDecoration.ItemState(isVisible = true, isSelected = row.id in selectedMessageIds)
        })
        binding.rvTimeline.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            adapter.updateAvailableWidth(view.width)
        }
        binding.rvTimeline.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A new drag cancels any scroll that a pending reload would apply.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) timelineInteractionToken++
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling up within the first three rows (first visible position up to 2) asks
                // for older history. loadOlderPage ignores the repeated calls while a load runs or
                // when no more history exists.
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() <= 2) loadOlderPage()
            }
        })

        adapter.onTextMessageLongPress = { row, anchor -> showMessageMenu(row.id, anchor) }
        // Every message type besides text shares the same long-press handler and opens the same
        // menu.
        val selectableLongPress: (FriendChatTimelineRow.SelectableMessage, View) -> Unit = { row, anchor ->
            showMessageMenu(row.id, anchor)
        }
        adapter.onImageMessageLongPress = selectableLongPress
        adapter.onVideoMessageLongPress = selectableLongPress
        adapter.onFileMessageLongPress = selectableLongPress
        adapter.onLocationMessageLongPress = selectableLongPress
        adapter.onCallMessageLongPress = selectableLongPress
        adapter.onVoiceMessageLongPress = selectableLongPress
        adapter.onMergedForwardLongPress = selectableLongPress
        adapter.onMergedForwardTap = { payloadText, title -> openMergedForward(payloadText, title) }
        adapter.onRevokedEditTap = { id ->
            revokedEditableTexts[id]?.let { text ->
                binding.etMessage.setText(text)
                binding.etMessage.setSelection(binding.etMessage.text.length)
                showKeyboard()
            }
        }
        adapter.onTextLinkTap = OpenTextReplyLinkReference(this)
        // Taps toggle the selection only while multi-select is on; toggleSelection ignores them
        // otherwise.
        adapter.onMessageSelectionToggle = { id -> toggleSelection(id) }
    }

    /**
     * Reloads the conversation's recent messages from the local store off the UI thread and merges
     * them with the history on screen (FriendChatRenderLocalReloadTask). A newer call supersedes an
     * older one still loading.
     */
    internal fun renderLocalMessagesOnly(
        conversationId: String,
        scrollToBottom: Boolean = false,
        protectSending: Boolean = false,
        stateChanged: Boolean = false,
        preserveViewport: Boolean = false,
        hasMoreOverride: Boolean? = null,
        markRead: Boolean = false,
        fromInitialOpen: Boolean = false,
        scroll: Boolean = scrollToBottom,
        keepBottom: Boolean = false,
        rebuildDisplay: Boolean = true,
    ) {
        val normalizedConversationId = conversationId.trim()
        // A blank id or a destroyed activity starts no load.
        if (normalizedConversationId.isEmpty() || isDestroyed) return
        // When rebuildDisplay is false, only the active conversation is reloaded.
        if (!rebuildDisplay && normalizedConversationId != activeConversationId?.trim()) return
        // The override is stored for the next applyInitialItems or applyUpdatedItems, which use it
        // once and clear it.
        pendingHasMoreOverride = hasMoreOverride
        val requestToken = ++messageLoadRequestToken
        // keepBottom counts only if the user is at the newest rows when the reload is requested.
        val keepAtBottom = keepBottom && shouldAutoScrollToLatest()
        // The task scrolls when scroll or keepAtBottom is set, unless preserveViewport is set. The
        // scroll is forced when scroll is set together with the first open, a send, a state
        // change, or no keepBottom. Example: the data-changed receiver passes keepBottom only, so
        // the scroll is not forced and happens only if the user is still near the bottom. The
        // first open passes scrollToBottom and fromInitialOpen, so it is forced.
        thread(
            name = "friend-chat-render-local",
            block = FriendChatRenderLocalReloadTask(
                normalizedConversationId,
                requestToken,
                this,
                pendingDrafts.toList(),
                (scroll || keepAtBottom) && !preserveViewport,
                timelineInteractionToken,
                scroll && (fromInitialOpen || protectSending || stateChanged || !keepBottom),
            ),
        )
    }

    /**
     * The one-shot hasMoreHistory override for the next apply call; null leaves the loaded value
     * in place.
     */
    private var pendingHasMoreOverride: Boolean? = null

    /** Rebuilds the rows from the messages and drafts in memory. */
    internal fun renderTimeline(scrollToBottom: Boolean = false, preserveViewport: Boolean = false) {
        val rows = buildTimelineRows(currentMessages, pendingDrafts)
        lastRenderedTimelineSignature = timelineSignature(currentMessages, pendingDrafts)
        // The anchor is taken before submitting, because positions move once the new list is
        // applied.
        val anchor = if (preserveViewport && !scrollToBottom) captureAnchor() else null
        // Scrolling waits for the submit callback, because the diffed list is not in the adapter
        // before then.
        adapter.submitList(rows) {
            when {
                scrollToBottom -> scrollToBottom(force = true)
                anchor != null -> restoreAnchor(anchor)
            }
        }
    }

    internal fun scrollToBottom(force: Boolean = false, animated: Boolean = false) {
        // Posted, so it runs after the pending layout. Without force or animated it scrolls only
        // when the list is already near the bottom, so a reader scrolled up is not pulled down.
        binding.rvTimeline.post {
            val last = adapter.itemCount - 1
            if (last < 0 || (!force && !animated && !shouldAutoScrollToLatest())) return@post
            if (animated) binding.rvTimeline.smoothScrollToPosition(last) else binding.rvTimeline.scrollToPosition(last)
        }
    }

    internal fun shouldAutoScrollToLatest(): Boolean {
        val count = adapter.itemCount
        // The last two rows count as the bottom. With 30 rows, a last visible position of 28 gives
        // true and 27 gives false. An empty list also counts as at the bottom.
        return count == 0 || layoutManager.findLastVisibleItemPosition() >= count - 2
    }

    /**
     * Used when the adapter is still empty.
     */
    internal fun applyInitialItems(rows: List<FriendChatTimelineRow>, scrollToLatest: Boolean) {
        pendingHasMoreOverride?.let { hasMoreHistory = it }
        pendingHasMoreOverride = null
        adapter.submitList(rows) {
            // A pending focus message takes priority over scrolling to the latest row.
            if (!applyPendingFocus() && scrollToLatest) binding.rvTimeline.scrollToPosition((adapter.itemCount - 1).coerceAtLeast(0))
        }
    }

    internal fun applyUpdatedItems(rows: List<FriendChatTimelineRow>, scrollToLatest: Boolean) {
        pendingHasMoreOverride?.let { hasMoreHistory = it }
        pendingHasMoreOverride = null
        // The anchor is captured before submitting, so older rows inserted above do not shift what
        // the user was reading.
        val anchor = if (scrollToLatest) null else captureAnchor()
        adapter.submitList(rows) {
            when {
                // A pending focus first, then a forced scroll to the bottom, then the saved
                // position.
                applyPendingFocus() -> Unit
                scrollToLatest -> scrollToBottom(force = true)
                anchor != null -> restoreAnchor(anchor)
            }
        }
    }

    /** Scrolls to the message the chat was opened for, once its row is in the list. */
    private fun applyPendingFocus(): Boolean {
        // Returns false while the row is missing, so the focus stays pending for a later render,
        // for example after older pages load.
        val focusId = pendingFocusMessageId ?: return false
        val position = adapter.currentList.indexOfFirst { (it as? FriendChatTimelineRow.SelectableMessage)?.id == focusId }
        if (position < 0) return false
        pendingFocusMessageId = null
        // The offset of a third of the list's height puts the message in the upper third of the
        // screen instead of at the very top.
        layoutManager.scrollToPositionWithOffset(position, binding.rvTimeline.height / 3)
        return true
    }

    private fun captureAnchor(): TimelineAnchor? {
        // Remembers the first visible row by stable id and by its pixel top, so the position
        // survives rows added above it.
        val position = layoutManager.findFirstVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) return null
        val row = adapter.currentList.getOrNull(position) ?: return null
        return TimelineAnchor(row.stableId, layoutManager.findViewByPosition(position)?.top ?: 0)
    }

    private fun restoreAnchor(anchor: TimelineAnchor) {
        val position = adapter.currentList.indexOfFirst { it.stableId == anchor.stableId }
        // When the row is no longer in the list, the view stays where the submit left it.
        if (position >= 0) layoutManager.scrollToPositionWithOffset(position, anchor.top)
    }

    /**
     * Rows for the messages and the text drafts still on their way: hidden messages are left out,
     * revokes still running already show as revoked, a failed draft says so, and media still
     * uploading shows its progress overlay. Safe off the UI thread.
     */
    internal fun buildTimelineRows(
        messages: List<FriendChatMessage>,
        drafts: List<PendingDraft>,
    ): List<FriendChatTimelineRow> {
        // Drafts deleted locally are hidden in the same way as messages.
        val visibleDrafts = drafts.filterNot { it.id in optimisticallyHiddenMessageIds }
        val visible = messages.filterNot { it.msgId in optimisticallyHiddenMessageIds }
            .map { if (pendingRevocations.containsKey(it.msgId)) it.copy(msgType = "revoked") else it } +
            visibleDrafts.map(::draftMessage)
        val failedDraftIds = visibleDrafts.filter { it.receipt == PendingDraftReceipt.FAILED }.map { it.id }.toSet()
        // Only local placeholders still being sent get the progress overlay.
        val sendingIds = visible.filter { it.isLocalDraft && it.msgId in inFlightMessageIds }.map { it.msgId }.toSet()
        // The rows come from the shared row builder and then get the local states added. Failed
        // text drafts get the note, revoked rows get their kept text, and sending images and
        // videos get isSending.
        return FriendChatTimelineSnapshotWarmup.buildRows(visible).map { row ->
            when {
                row is FriendChatTimelineRow.OutgoingText && row.id in failedDraftIds -> row.copy(text = "${row.text}\n（$FAILED_DRAFT_NOTE）")
                row is FriendChatTimelineRow.Revoked && revokedEditableTexts.containsKey(row.id) -> row.copy(editableText = revokedEditableTexts[row.id])
                row is FriendChatTimelineRow.OutgoingImage && row.id in sendingIds -> row.copy(isSending = true)
                row is FriendChatTimelineRow.OutgoingVideo && row.id in sendingIds -> row.copy(isSending = true)
                else -> row
            }
        }
    }

    /**
     * A draft is shown as an outgoing text message with serverSeq 0, so it never acts as the
     * cursor for older pages. Its conversation id is blank when no conversation exists yet.
     */
    private fun draftMessage(draft: PendingDraft) = FriendChatMessage(
        msgId = draft.id,
        conversationId = activeConversationId.orEmpty(),
        senderId = currentUserId,
        peerUserId = friendId,
        text = draft.payloadText,
        msgType = "text",
        serverSeq = 0L,
        serverTimeMs = draft.createdAtMs,
        isOutgoing = true,
        isLocalDraft = true,
    )

    /**
     * The draft's id is the client message id passed to sendText. A non-draft message in the store
     * with that id means the draft was persisted, and the draft can go.
     */
    internal fun matchesPersistedMessage(message: FriendChatMessage, draft: PendingDraft): Boolean =
        message.msgId == draft.id && !message.isLocalDraft

    internal fun pendingDraftSignature(drafts: List<PendingDraft>): String =
        drafts.joinToString("|", transform = PendingDraftSignature)

    /** What the timeline displays, in display order, as one string: equal strings, equal timelines. */
    internal fun timelineSignature(
        resolvedMessages: List<FriendChatMessage>,
        resolvedPendingDrafts: List<PendingDraft>,
    ): String {
        // The quote and body are parsed into each item, but only the id, type, sequence and a hash
        // of the raw text go into the string. Example:
        // "m1:text:5:<hash>|m2:image:6:<hash>#<drafts>".
        val items = resolvedMessages.map { message ->
            val parsed = FriendChatTextContent.parse(message.msgType, message.text)
            TimelineDisplayItem(
                id = message.msgId,
                text = parsed.bodyText,
                rawText = message.text,
                quote = parsed.quote?.let { FriendChatTimelineRow.TextQuote(it.senderName, it.previewText) },
                timeMs = message.serverTimeMs,
                isOutgoing = message.isOutgoing,
                msgType = message.msgType,
                serverSeq = message.serverSeq,
            )
        }.sortedWith(TimelineThenByComparator(TimelineTimeComparator()))
        return items.joinToString("|") { "${it.id}:${it.msgType}:${it.serverSeq}:${it.rawText.hashCode()}" } +
            "#" + pendingDraftSignature(resolvedPendingDrafts)
    }

    /**
     * The recent page as loaded, with the older history already on screen in front of it; the same
     * list instance when there is nothing older to keep.
     */
    internal fun mergeRecentMessagesWithLoadedHistory(
        recent: List<FriendChatMessage>,
        current: List<FriendChatMessage>,
    ): List<FriendChatMessage> {
        // The oldest sequenced message of the recent page is the boundary; without one the recent
        // page is returned as is.
        val oldestRecent = recent.filter { it.serverSeq > 0 }.minWithOrNull(MESSAGE_ORDERING) ?: return recent
        val recentIds = recent.mapTo(HashSet()) { it.msgId }
        // Only sequenced messages older than the boundary and missing from the page are kept, so
        // local placeholders in current are dropped. Example: recent holds sequences 41 to 60 and
        // current holds 21 to 60; 21 to 40 are kept in front.
        val older = current.filter {
            it.serverSeq > 0 && it.msgId !in recentIds && MESSAGE_ORDERING.compare(it, oldestRecent) < 0
        }
        // Returns the same instance when nothing is added; the reload task compares by identity to
        // decide whether to rebuild its rows.
        if (older.isEmpty()) return recent
        return (older + recent).sortedWith(MESSAGE_ORDERING)
    }

    /** Adds the transcripts converted in this session to voice messages whose payload has none yet. */
    internal fun materializeVoiceTranscripts(messages: List<FriendChatMessage>): List<FriendChatMessage> {
        // Returns the same list unless something changed, so identity checks in the reload task
        // stay valid.
        if (voiceTranscripts.isEmpty()) return messages
        var changed = false
        val result = messages.map { message ->
            val transcript = voiceTranscripts[message.msgId]
            if (message.msgType != "voice" || transcript == null) return@map message
            val payload = FriendChatMediaModels.parseVoicePayload(message.text)
            // A transcript already in the payload is never overwritten.
            if (payload == null || !payload.transcript.isNullOrBlank()) return@map message
            changed = true
            message.copy(
                text = FriendChatMediaModels.buildLocalVoicePayloadJson(
                    payload.localPath, payload.fileName, payload.fileBytes, payload.durationMs, payload.audioBase64,
                    payload.quote, payload.localRelativePath, payload.fileUrl, payload.ossKey, payload.mimeType, transcript,
                ),
            )
        }
        return if (changed) result else messages
    }

    /**
     * The recent page when it holds the focus message; otherwise the page around it joined to the
     * recent one, so the timeline runs on without a gap.
     */
    internal fun preloadMessagesAroundFocus(
        conversationId: String,
        recentMessages: List<FriendChatMessage>,
        focusMessageId: String,
    ): FocusPreloadResult {
        // When the recent page already holds the focus message, there is no extra read, and
        // hasMoreHistory follows the page size.
        if (recentMessages.any { it.msgId == focusMessageId }) {
            return FocusPreloadResult(recentMessages, recentMessages.size >= PAGE_SIZE)
        }
        val store = FriendChatSQLiteStore.getInstance(this)
        // A focus message missing from the local store falls back to the recent page alone.
        val focus = store.loadMessageHydratedById(currentUserId, conversationId, focusMessageId)
            ?: return FocusPreloadResult(recentMessages, recentMessages.size >= PAGE_SIZE)
        // Reads up to PAGE_SIZE messages before the focus and every stored message after it, so
        // the later messages fill the gap up to the recent page.
        val before = store.loadMessagesBeforeHydrated(currentUserId, conversationId, focus, PAGE_SIZE)
        val after = store.loadMessagesAfterHydrated(currentUserId, conversationId, focus, Int.MAX_VALUE)
        // Duplicates across the four lists are removed by id before sorting.
        val joined = (before + focus + after + recentMessages).distinctBy { it.msgId }.sortedWith(MESSAGE_ORDERING)
        // More history is judged by the page before the focus: 20 rows gives true, fewer gives
        // false.
        return FocusPreloadResult(joined, before.size >= PAGE_SIZE)
    }

    /** Revokes that the store now shows done stop being kept as optimistic. */
    internal fun resolveCompletedRevocations(messages: List<FriendChatMessage>) {
        // Only the pending entry is dropped; revokedEditableTexts stays, so the revoked row keeps
        // its re-edit text.
        messages.filter { it.msgType == "revoked" && pendingRevocations.containsKey(it.msgId) }
            .forEach { pendingRevocations.remove(it.msgId) }
    }

    internal fun markConversationReadIfNeeded(conversationId: String) {
        // Uses the newest sequenced incoming message; outgoing messages and placeholders do not
        // count.
        val latestIncoming = currentMessages.filter { !it.isOutgoing && it.serverSeq > 0 }.maxOfOrNull { it.serverSeq } ?: return
        if (latestIncoming <= lastMarkedReadServerSeq) return
        val previousMarkedReadServerSeq = lastMarkedReadServerSeq
        // The mark rises before the request, so renders during the request do not send it again.
        lastMarkedReadServerSeq = latestIncoming
        val appContext = applicationContext
        val token = sessionToken
        val userId = currentUserId
        thread(name = "friend-chat-mark-read") {
            repository.markConversationRead(appContext, token, userId, conversationId).onSuccess {
                FriendChatUnreadBadgeCoordinator.sync(appContext, repository.totalUnreadCount(appContext, userId))
                notifyConversationListChanged(conversationId)
            }.onFailure {
                runOnUiThread {
                    // Rolls back only if no later call raised the mark. Example: a call raises it
                    // from 10 to 15, and another raises it to 18 before the first call fails; the
                    // mark stays at 18.
                    if (lastMarkedReadServerSeq == latestIncoming) lastMarkedReadServerSeq = previousMarkedReadServerSeq
                }
            }
        }
    }

    /**
     * Called after local deletes, so reopening the chat does not show the deleted rows from the
     * cache.
     */
    internal fun syncConversationSnapshotCache(conversationId: String) {
        FriendChatTimelineSnapshotCache.put(
            ownerUserId = currentUserId,
            conversationId = conversationId,
            snapshot = FriendChatTimelineSnapshot(currentMessages, buildTimelineRows(currentMessages, pendingDrafts), hasMoreHistory),
        )
    }

    internal fun requestActiveConversationDisplayRebuild() {
        val conversationId = activeConversationId
        // With no conversation yet, nothing can come from the store, so only the in-memory rows
        // are rebuilt.
        if (conversationId.isNullOrBlank()) renderTimeline() else renderLocalMessagesOnly(conversationId)
    }

    internal fun normalizeTimelineMessageId(id: String): String = id.trim()

    private fun loadOlderPage() {
        // Every guard returns quietly: no conversation, no more history, a load already running,
        // or no sequenced message to page from.
        val conversationId = activeConversationId ?: return
        if (!hasMoreHistory || isLoadingOlder) return
        // The oldest sequenced message is the cursor; placeholders have no place in the server
        // order.
        val oldest = currentMessages.filter { it.serverSeq > 0 }.minWithOrNull(MESSAGE_ORDERING) ?: return
        // Set on the UI thread before the worker starts, so repeated scroll callbacks do not start
        // a second load.
        isLoadingOlder = true
        // The drafts and messages are snapshotted here, because the worker must not read fields
        // the UI thread may replace.
        val drafts = pendingDrafts
        val current = currentMessages
        thread(name = "friend-chat-older-page") {
            val older = runCatching {
                FriendChatSQLiteStore.getInstance(this).loadMessagesBeforeHydrated(currentUserId, conversationId, oldest, PAGE_SIZE)
            }.getOrDefault(emptyList())
            val messages = (older + current).distinctBy { it.msgId }.sortedWith(MESSAGE_ORDERING)
            // The rows are built on the worker, so the UI thread only swaps state and submits.
            val update = PendingOlderPageUpdate(conversationId, messages, drafts, buildTimelineRows(messages, drafts), older.size >= PAGE_SIZE)
            runOnUiThread {
                // Cleared before the checks, so a discarded result still frees the next load.
                isLoadingOlder = false
                // A result for a conversation that is no longer open is dropped.
                if (isDestroyed || update.conversationId != activeConversationId) return@runOnUiThread
                currentMessages = update.messages
                hasMoreHistory = update.hasMoreHistory
                applyUpdatedItems(update.rows, scrollToLatest = false)
            }
        }
    }

    // ---- composer ----

    private fun setupComposer() {
        binding.etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit re-evaluates which composer buttons show.
            override fun afterTextChanged(s: Editable?) = updateComposerButtons()
        })
        binding.etMessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) binding.plusPanelContainer.visibility = View.GONE
        }
        binding.btnSend.setOnClickListener { sendTextMessage() }
        binding.btnSendExpanded.setOnClickListener { sendTextMessage() }
        binding.btnVoice.setOnClickListener { launchVoiceRecorder() }
        binding.btnVoiceExpanded.setOnClickListener { launchVoiceRecorder() }
        binding.btnPlus.setOnClickListener { togglePlusPanel() }
        binding.btnPlusExpanded.setOnClickListener { togglePlusPanel() }
        binding.btnQuotePreviewDismiss.setOnClickListener { clearQuote() }
        updateComposerButtons()
    }

    /** Send replaces plus once there is text; a text of several lines moves the buttons below it. */
    private fun updateComposerButtons() {
        val hasText = binding.etMessage.text.isNotBlank()
        // The buttons expand on a typed line break or on a wrapped long line. Empty and
        // single-line text shows plus or send next to voice; expanded text hides voice and shows
        // the lower row with send or plus.
        val expanded = binding.etMessage.text.contains('\n') || binding.etMessage.lineCount > 1
        binding.btnSend.visibility = if (hasText && !expanded) View.VISIBLE else View.GONE
        binding.btnPlus.visibility = if (!hasText && !expanded) View.VISIBLE else View.GONE
        binding.btnVoice.visibility = if (expanded) View.GONE else View.VISIBLE
        binding.expandedButtonsRow.visibility = if (expanded) View.VISIBLE else View.GONE
        binding.btnSendExpanded.visibility = if (hasText) View.VISIBLE else View.GONE
        binding.btnPlusExpanded.visibility = if (hasText) View.GONE else View.VISIBLE
    }

    private fun togglePlusPanel() {
        val show = binding.plusPanelContainer.visibility != View.VISIBLE
        // The keyboard is hidden only when the panel opens; closing the panel leaves the keyboard
        // alone.
        if (show) hideKeyboard()
        binding.plusPanelContainer.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** A text, with the quote if one is set, shown at once as a draft and then sent. */
    private fun sendTextMessage() {
        // Text that is blank after trimming is refused with a toast.
        val body = binding.etMessage.text.toString().trim()
        if (body.isEmpty()) {
            Toast.makeText(this, "不能发送空白消息", Toast.LENGTH_SHORT).show()
            return
        }
        val quote = pendingQuote
        // The quote is built into the sent content; the draft keeps the body text and the quote
        // separately for display.
        val prepared = PreparedTextSendPayload(
            draftId = UUID.randomUUID().toString(),
            bodyText = body,
            content = FriendChatTextContent.build(body, quote),
            peerUserId = friendId,
            quote = quote,
            createdAtMs = System.currentTimeMillis(),
        )
        val draft = PendingDraft(
            id = prepared.draftId,
            bodyText = prepared.bodyText,
            payloadText = prepared.content,
            quote = prepared.quote,
            createdAtMs = prepared.createdAtMs,
            receipt = PendingDraftReceipt.SENDING,
        )
        // The composer and quote are cleared before the send, so the user can type on while it
        // runs.
        binding.etMessage.setText("")
        clearQuote()
        // The draft is appended and drawn at once, and only then sent.
        pendingDrafts = pendingDrafts + draft
        renderTimeline(scrollToBottom = true)
        sendDraft(draft)
    }

    private fun sendDraft(draft: PendingDraft) {
        val token = sessionToken
        // The id is read on the UI thread. The worker creates a conversation when none is known
        // yet.
        val knownConversationId = activeConversationId
        thread(name = "friend-chat-send-text") {
            val result = runCatching {
                val conversationId = knownConversationId?.takeIf { it.isNotBlank() }
                    ?: repository.ensureConversation(this, token, currentUserId, friendId).getOrThrow()
                // The draft id goes in as the client message id. That lets matchesPersistedMessage
                // pair the stored message with this draft later.
                repository.sendText(this, token, currentUserId, conversationId, friendId, draft.payloadText, draft.id).getOrThrow()
                conversationId
            }
            runOnUiThread {
                result.onSuccess { conversationId ->
                    activeConversationId = conversationId
                    val before = pendingDrafts.joinToString(transform = PreparedTextSucceededSignatureBefore)
                    updateDraftReceipt(draft.id, PendingDraftReceipt.SENT)
                    if (pendingDrafts.joinToString(transform = PreparedTextSucceededSignatureAfter) != before) {
                        Log.d(TAG, "sent ${pendingDrafts.joinToString(transform = PreparedDraftLabel)}")
                    }
                    notifyConversationListChanged(conversationId)
                    // Reloading from the store drops the draft once its persisted copy is there,
                    // and scrolls to the new message.
                    renderLocalMessagesOnly(conversationId, scrollToBottom = true, stateChanged = true)
                }.onFailure { error ->
                    val before = pendingDrafts.joinToString(transform = PreparedTextFailedSignature)
                    updateDraftReceipt(draft.id, PendingDraftReceipt.FAILED)
                    // Only a draft still shown turns to failed; one deleted meanwhile needs no redraw.
                    if (pendingDrafts.joinToString(transform = PreparedTextFailedSignature) != before) {
                        renderTimeline(preserveViewport = true)
                    }
                    // Any error, from creating the conversation or from sending, ends here with
                    // the draft marked failed.
                    Toast.makeText(this, error.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun updateDraftReceipt(draftId: String, receipt: PendingDraftReceipt) {
        // Does nothing when the draft is gone, for example after it was deleted from the failure
        // dialog.
        pendingDrafts = pendingDrafts.map { if (it.id == draftId) it.copy(receipt = receipt) else it }
    }

    private fun retryDraft(draft: PendingDraft) {
        updateDraftReceipt(draft.id, PendingDraftReceipt.SENDING)
        renderTimeline(preserveViewport = true)
        // The draft keeps its id, so a persisted copy from an earlier attempt still resolves it.
        sendDraft(draft.copy(receipt = PendingDraftReceipt.SENDING))
    }

    private fun setQuote(message: FriendChatMessage) {
        // The quote holds the message id, the sender's display name and a one-line summary of the
        // message.
        val quote = FriendChatTextContent.Quote(message.msgId, senderName(message), messageSummary(message))
        pendingQuote = quote
        binding.tvQuotePreviewSender.text = quote.senderName
        binding.tvQuotePreviewText.text = quote.previewText
        binding.quotePreviewContainer.visibility = View.VISIBLE
        binding.etMessage.requestFocus()
        showKeyboard()
    }

    private fun clearQuote() {
        pendingQuote = null
        binding.quotePreviewContainer.visibility = View.GONE
    }

    private fun showKeyboard() {
        binding.etMessage.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(binding.etMessage, 0)
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(binding.etMessage.windowToken, 0)
    }

    // ---- plus panel: media, files, locations, calls ----

    private fun setupPlusPanel() {
        configurePlusAction(binding.actionImage, R.raw.sentimagebtn_chat, "图片") {
            // Image, camera and location work without a conversation id. File and the two call
            // types need one first and go through withConversation.
            mediaPickerLauncher.launch(ChatMediaPickerActivity.createIntent(this))
        }
        configurePlusAction(binding.actionCamera, R.raw.takephotobtn_chat, "拍摄") {
            captureLauncher.launch(ChatCaptureActivity.createIntent(this))
        }
        configurePlusAction(binding.actionFile, R.raw.sentfilebtn_chat, "文件") {
            withConversation { conversationId ->
                filePickerLauncher.launch(ChatFilePickerActivity.createIntent(this, conversationId, currentUserId))
            }
        }
        configurePlusAction(binding.actionLocation, R.raw.sentlocationbtn_chat, "位置") {
            locationLauncher.launch(ChatLocationPickerActivity.createIntent(this))
        }
        configurePlusAction(binding.actionVoiceCall, R.raw.dianhua, "语音通话") {
            withConversation { conversationId ->
                startActivity(AudioCallActivity.createIntent(this, friendId, friendTitle, friendAvatarUrl, conversationId))
            }
        }
        configurePlusAction(binding.actionVideoCall, R.raw.shiping, "视频通话") {
            withConversation { conversationId ->
                startActivity(VideoCallActivity.createIntent(this, friendId, friendTitle, friendAvatarUrl, conversationId))
            }
        }
    }

    private fun configurePlusAction(item: ItemFriendChatPlusActionBinding, rawRes: Int, title: String, onClick: () -> Unit) {
        // The panel is hidden before the action runs, so returning from the launched screen shows
        // the chat without it.
        item.tvTitle.text = title
        bindRawSvg(item.ivIcon, rawRes)
        item.root.setOnClickListener {
            binding.plusPanelContainer.visibility = View.GONE
            onClick()
        }
    }

    private fun bindRawSvg(view: ImageView, rawRes: Int) {
        // A raw SVG that fails to load leaves the icon empty and throws nothing.
        runCatching {
            resources.openRawResource(rawRes).use { input ->
                view.setImageDrawable(android.graphics.drawable.PictureDrawable(SVG.getFromInputStream(input).renderToPicture()))
            }
        }
    }

    /** Runs block with the conversation id, creating the conversation first when there is none. */
    private fun withConversation(block: (String) -> Unit) {
        // With a known id, the block runs at once on the calling thread. Otherwise it runs on the
        // UI thread after creation, and not at all if creation fails.
        activeConversationId?.takeIf { it.isNotBlank() }?.let { return block(it) }
        val token = sessionToken
        thread(name = "friend-chat-ensure-conversation") {
            val result = repository.ensureConversation(this, token, currentUserId, friendId)
            runOnUiThread {
                result.onSuccess { conversationId ->
                    activeConversationId = conversationId
                    block(conversationId)
                }.onFailure { Toast.makeText(this, it.message ?: "会话创建失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun sendCapturedMedia(file: File, isVideo: Boolean) {
        val clientMsgId = UUID.randomUUID().toString()
        // The client id fills the video slot for a video or the image slot for an image, and the
        // other slot is null.
        val action = HandleCapturedMediaAction(
            activeConversationId,
            this,
            isVideo,
            if (isVideo) clientMsgId else null,
            Uri.fromFile(file),
            if (isVideo) null else clientMsgId,
        )
        runInBackground("friend-chat-send-captured") { trackInFlight(clientMsgId, action) }
    }

    private fun sendPickedFiles(uris: List<String>, names: List<String>, mimeTypes: List<String>) {
        val token = sessionToken
        val knownConversationId = activeConversationId
        runInBackground("friend-chat-send-files") {
            // A failed creation throws into runInBackground, which shows a toast and sends none of
            // the files.
            val conversationId = knownConversationId?.takeIf { it.isNotBlank() }
                ?: repository.ensureConversation(this, token, currentUserId, friendId).getOrThrow()
            activeConversationId = conversationId
            // Files go one by one. The timeline reloads after each, whether it succeeded or
            // failed.
            uris.forEachIndexed { index, raw ->
                val name = names.getOrNull(index).orEmpty().ifBlank { raw.substringAfterLast('/') }
                val mimeType = mimeTypes.getOrNull(index).orEmpty().ifBlank { "application/octet-stream" }
                // A download or send failure only shows a toast for that file, and the loop goes
                // on with the next one.
                val result = runCatching { localUriFor(raw, name) }.mapCatching { uri ->
                    repository.sendFile(this, token, currentUserId, conversationId, friendId, uri, name, mimeType).getOrThrow()
                }
                runOnUiThread {
                    result.onFailure { Toast.makeText(this, it.message ?: "文件发送失败", Toast.LENGTH_SHORT).show() }
                    notifyConversationListChanged(conversationId)
                    renderLocalMessagesOnly(conversationId, scrollToBottom = true, stateChanged = true)
                }
            }
        }
    }

    /** A remote file (a favorite or a file of this chat) is fetched first; local ones are used as they are. */
    private fun localUriFor(raw: String, name: String): Uri {
        // Absolute paths become file URIs; other strings, such as content URIs, are parsed as they
        // are.
        if (!raw.startsWith("http://") && !raw.startsWith("https://")) {
            return if (raw.startsWith("/")) Uri.fromFile(File(raw)) else raw.toUri()
        }
        // The cache name joins the URL's hash with the file name. A non-empty copy there is reused
        // and not downloaded again.
        val target = File(File(cacheDir, "friend_chat_files").apply { mkdirs() }, "${raw.hashCode()}_$name")
        if (!target.exists() || target.length() == 0L) download(raw, target)
        return Uri.fromFile(target)
    }

    // ---- voice ----

    private fun launchVoiceRecorder() {
        voiceRecordLauncher.launch(VoiceRecordActivity.createIntent(this, sessionToken))
        // Turns off the transition animation for the recorder screen.
        overridePendingTransition(0, 0)
    }

    private fun sendVoiceRecording(file: File, durationMs: Long) {
        val clientMsgId = UUID.randomUUID().toString()
        // The quote is used by this clip and cleared, as a text send would do.
        val quote = pendingQuote
        clearQuote()
        // The placeholder carries the local file path and duration, so the bubble can play the
        // clip before the upload ends.
        val placeholder = FriendChatMessage(
            msgId = clientMsgId,
            conversationId = activeConversationId.orEmpty(),
            senderId = currentUserId,
            peerUserId = friendId,
            text = FriendChatMediaModels.buildLocalVoicePayloadJson(file.absolutePath, file.name, file.length(), durationMs.toInt(), null, quote),
            msgType = "voice",
            serverSeq = 0L,
            serverTimeMs = System.currentTimeMillis(),
            isOutgoing = true,
            isLocalDraft = true,
        )
        val action = VoiceRecordingSend(activeConversationId, this, file, durationMs, quote, clientMsgId, placeholder)
        runInBackground("friend-chat-send-voice") { trackInFlight(clientMsgId, action) }
    }

    internal fun continuePendingVoiceSendRevocation(conversationId: String, message: FriendChatMessage) {
        // Unhides the message and then revokes it as usual, with the conversation id now known.
        optimisticallyHiddenMessageIds.remove(message.msgId)
        revokeMessage(message.copy(conversationId = conversationId))
    }

    /** Speech-to-text on the backend; the text shows under the bubble and is kept on this device. */
    private fun convertVoiceToText(message: FriendChatMessage) {
        val payload = FriendChatMediaModels.parseVoicePayload(message.text) ?: return
        // The message's own conversation id is preferred, and the active one used when it is
        // blank.
        val conversationId = message.conversationId.ifBlank { activeConversationId.orEmpty() }
        val token = sessionToken
        thread(name = "friend-chat-voice-to-text") {
            val result = runCatching {
                // The file is resolved on the worker, because it may need a download.
                val file = resolveVoiceFile(message.msgId, payload) ?: error("语音文件不存在")
                repository.transcribeVoice(token, file, payload.durationMs).getOrThrow()
            }
            runOnUiThread {
                result.onSuccess { text ->
                    voiceTranscripts[message.msgId] = text
                    adapter.updateVoiceTranscripts(HashMap(voiceTranscripts))
                    // The trimmed text is saved on its own worker, so the UI shows the result
                    // without waiting for the write.
                    thread(name = "friend-chat-voice-transcript", block = VoiceTranscriptPersist(this, conversationId, message.msgId, text.trim()))
                }.onFailure { Toast.makeText(this, it.message ?: "转文字失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun resolveVoiceFile(messageId: String, payload: FriendChatMediaModels.VoicePayload): File? {
        // An existing local file is used first. Inline audio comes next and is decoded anew on
        // each call. A download comes last. Returns null when none of these exists.
        payload.localPath?.let(::File)?.takeIf { it.exists() }?.let { return it }
        val target = File(File(cacheDir, "voice_message_cache").apply { mkdirs() }, "${messageId.hashCode()}_forward.m4a")
        payload.audioBase64?.takeIf { it.isNotBlank() }?.let {
            target.writeBytes(Base64.getDecoder().decode(it))
            return target
        }
        val url = payload.fileUrl?.takeIf { it.isNotBlank() } ?: return null
        // A non-empty downloaded copy is reused.
        if (!target.exists() || target.length() == 0L) download(url, target)
        return target
    }

    // ---- media files ----

    internal fun insertImmediateLocalImageBubble(clientMsgId: String, imageUri: Uri, mimeType: String) {
        val path = imageUri.path.orEmpty()
        // The bounds-only decode reads the size without loading pixels. An unreadable file reports
        // -1, which becomes 0.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        insertImmediateLocalMessage(
            clientMsgId, "image",
            FriendChatMediaModels.buildLocalImagePayloadJson(
                path, File(path).name, null, "", bounds.outWidth.coerceAtLeast(0), bounds.outHeight.coerceAtLeast(0), 0, 0,
            ),
        )
        Log.d(TAG, "immediate image bubble $clientMsgId ($mimeType)")
    }

    internal fun insertImmediateLocalVideoBubble(clientMsgId: String, localUri: Uri, localMimeType: String) {
        val path = localUri.path.orEmpty()
        // The video's size and duration are not known yet, so the payload holds zeros until the
        // upload's result replaces it.
        insertImmediateLocalMessage(
            clientMsgId, "video",
            FriendChatMediaModels.buildLocalVideoPayloadJson(path, File(path).name, File(path).name, localMimeType, "", 0, 0, 0, 0, 0),
        )
    }

    internal fun insertImmediateLocalMergedForwardBubble(clientMsgId: String, payloadText: String) {
        insertImmediateLocalMessage(clientMsgId, "mergedForward", payloadText)
    }

    private fun insertImmediateLocalMessage(clientMsgId: String, msgType: String, text: String) {
        // Marking the id as in flight gives image and video rows the sending overlay.
        inFlightMessageIds += clientMsgId
        // Any row with the same id is replaced, so a second insert for one send does not duplicate
        // the bubble.
        currentMessages = currentMessages.filterNot { it.msgId == clientMsgId } + FriendChatMessage(
            msgId = clientMsgId,
            conversationId = activeConversationId.orEmpty(),
            senderId = currentUserId,
            peerUserId = friendId,
            text = text,
            msgType = msgType,
            serverSeq = 0L,
            serverTimeMs = System.currentTimeMillis(),
            isOutgoing = true,
            isLocalDraft = true,
        )
        renderTimeline(scrollToBottom = true)
    }

    internal fun resolveVideoMimeType(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?.takeIf { it.startsWith("video/") } ?: "video/mp4"

    /** The image of an image row as a file: its local copy, else its inline data, else a download. */
    internal fun resolveEditableImageSourceFile(row: FriendChatTimelineRow.SelectableMessage): File? = runCatching {
        // Rows that are not images return null.
        val payload = when (row) {
            is FriendChatTimelineRow.IncomingImage -> row.payload
            is FriendChatTimelineRow.OutgoingImage -> row.payload
            else -> return null
        }
        // The local copy wins, then the copy at fileLocalPath.
        listOf(payload.localPath, payload.fileLocalPath).firstNotNullOfOrNull { path ->
            path?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.exists() }
        }?.let { return it }
        // The cache file is named by the row id's hash and ends in .jpg whatever the image format.
        // A non-empty copy is reused.
        val target = File(File(cacheDir, "friend_chat_media_cache").apply { mkdirs() }, "${row.id.hashCode()}.jpg")
        if (target.exists() && target.length() > 0) return target
        val remote = payload.fileUrl?.takeIf { it.isNotBlank() }
        if (remote != null) {
            download(remote, target)
        } else {
            // Inline data is tried in order: the full image, then each thumbnail field. Whitespace
            // is removed before decoding. Any failure in this method returns null.
            val inline = payload.imageBase64 ?: payload.thumbnailBase64 ?: payload.thumbBase64 ?: return null
            target.writeBytes(Base64.getDecoder().decode(inline.replace(Regex("\\s"), "")))
        }
        target
    }.getOrNull()

    /** The video of a video row as a file: its local copy, else a download. */
    internal fun resolveForwardableVideoFile(row: FriendChatTimelineRow.SelectableMessage): File? = runCatching {
        val payload = when (row) {
            is FriendChatTimelineRow.IncomingVideo -> row.payload
            is FriendChatTimelineRow.OutgoingVideo -> row.payload
            else -> return null
        }
        listOf(payload.localPath, payload.fileLocalPath).firstNotNullOfOrNull { path ->
            path?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.exists() }
        }?.let { return it }
        // A video with neither a local copy nor a URL returns null.
        val remote = payload.fileUrl?.takeIf { it.isNotBlank() } ?: return null
        val target = File(File(cacheDir, "friend_chat_media_cache").apply { mkdirs() }, "${row.id.hashCode()}.mp4")
        if (!target.exists() || target.length() == 0L) download(remote, target)
        target
    }.getOrNull()

    internal fun saveImageFileToGallery(file: File, messageId: String): Uri? =
        saveToGallery(file, "chat_$messageId.jpg", "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/RenneTro")

    internal fun saveVideoFileToGallery(file: File, messageId: String): Uri? =
        saveToGallery(file, "chat_$messageId.mp4", resolveVideoMimeType(file), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/RenneTro")

    /**
     * RELATIVE_PATH places the file under the shared Pictures or Movies folder. A failed insert, a
     * missing stream or any exception returns null.
     */
    private fun saveToGallery(file: File, displayName: String, mimeType: String, collection: Uri, relativePath: String): Uri? = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        val uri = contentResolver.insert(collection, values) ?: return null
        contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: return null
        uri
    }.getOrNull()

    private fun download(url: String, target: File) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Waits up to 15 s to connect and 60 s between reads.
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            if (connection.responseCode !in 200..299) error("下载失败(${connection.responseCode})")
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            // A partial file is deleted, so the "exists and non-empty" checks elsewhere do not
            // reuse it. The error is then rethrown to the caller.
            target.delete()
            throw e
        } finally {
            connection.disconnect()
        }
    }

    // ---- long-press menu ----

    private fun showMessageMenu(rowId: String, anchor: View) {
        // In multi-select, long presses do nothing.
        if (isMultiSelectMode) return
        // A draft row opens the failure dialog only when it has failed; a draft still sending gets
        // no menu.
        pendingDrafts.firstOrNull { it.id == rowId }?.let { draft ->
            if (draft.receipt == PendingDraftReceipt.FAILED) showFailedDraftDialog(draft)
            return
        }
        val message = currentMessages.firstOrNull { it.msgId == rowId } ?: return
        val actions = menuActionsFor(message)
        val decor = window.decorView as ViewGroup
        // Both rectangles are in global coordinates, so the overlay can place the menu beside the
        // bubble and inside the list area.
        val anchorRect = Rect().also { anchor.getGlobalVisibleRect(it) }
        val presentationRect = Rect().also { binding.rvTimeline.getGlobalVisibleRect(it) }
        menuOverlay?.dismissOverlay()
        val overlay = FriendChatMessageMenuOverlay(this, anchorRect, presentationRect, actions)
        overlay.onAction = { action -> handleMenuAction(action, message) }
        // Only the overlay that is still current clears the field, so an old overlay being
        // dismissed does not drop a newer one.
        overlay.onDismiss = { if (menuOverlay === overlay) menuOverlay = null }
        menuOverlay = overlay
        decor.addView(overlay)
    }

    private fun menuActionsFor(message: FriendChatMessage): List<FriendChatMenuAction> = buildList {
        val type = message.msgType
        // A message counts as persisted when the server gave it a sequence and it is not a local
        // draft. Revoke and remind need that. The list order follows the order of these adds.
        // Example: a sent outgoing text gets every action except edit image and voice to text; a
        // call gets only delete, multi-select and, if persisted, remind.
        val persisted = message.serverSeq > 0 && !message.isLocalDraft
        if (type == "text") add(FriendChatMenuAction.EDIT_TEXT)
        if (type == "image") add(FriendChatMenuAction.EDIT_IMAGE)
        if (type == "text") add(FriendChatMenuAction.COPY)
        if (message.isOutgoing && persisted && type != "call") add(FriendChatMenuAction.REVOKE)
        if (type != "call") {
            add(FriendChatMenuAction.FORWARD)
            add(FriendChatMenuAction.FAVORITE)
            add(FriendChatMenuAction.QUOTE)
        }
        if (type == "voice") add(FriendChatMenuAction.VOICE_TO_TEXT)
        add(FriendChatMenuAction.DELETE)
        add(FriendChatMenuAction.MULTI_SELECT)
        if (persisted) add(FriendChatMenuAction.REMIND)
    }

    private fun handleMenuAction(action: FriendChatMenuAction, message: FriendChatMessage) {
        when (action) {
            FriendChatMenuAction.EDIT_TEXT -> {
                // Puts the body, without its quote, into the composer for sending again; the
                // original message stays as it is.
                binding.etMessage.setText(FriendChatTextContent.parse(message.msgType, message.text).bodyText)
                binding.etMessage.setSelection(binding.etMessage.text.length)
                showKeyboard()
            }
            FriendChatMenuAction.EDIT_IMAGE -> editImage(message)
            FriendChatMenuAction.COPY -> {
                val text = FriendChatTextContent.parse(message.msgType, message.text).bodyText
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", text))
                Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
            }
            FriendChatMenuAction.REVOKE -> revokeMessage(message)
            FriendChatMenuAction.FORWARD -> forwardMessage(message)
            FriendChatMenuAction.FAVORITE -> favoriteMessages(listOf(message))
            FriendChatMenuAction.QUOTE -> setQuote(message)
            FriendChatMenuAction.VOICE_TO_TEXT -> convertVoiceToText(message)
            FriendChatMenuAction.DELETE -> deleteMessages(setOf(message.msgId))
            FriendChatMenuAction.MULTI_SELECT -> enterMultiSelectMode(message.msgId)
            FriendChatMenuAction.REMIND -> showReminderSheet(message)
        }
    }

    private fun showFailedDraftDialog(draft: PendingDraft) {
        AlertDialog.Builder(this)
            .setMessage(FAILED_DRAFT_NOTE)
            .setPositiveButton("重新发送") { _, _ -> retryDraft(draft) }
            .setNegativeButton("删除") { _, _ ->
                pendingDrafts = pendingDrafts.filterNot { it.id == draft.id }
                renderTimeline(preserveViewport = true)
            }
            .show()
    }

    private fun selectableRow(messageId: String): FriendChatTimelineRow.SelectableMessage? =
        adapter.currentList.firstOrNull { (it as? FriendChatTimelineRow.SelectableMessage)?.id == messageId }
            as? FriendChatTimelineRow.SelectableMessage

    private fun editImage(message: FriendChatMessage) {
        // The row must be in the adapter's list, because its payload supplies the image source.
        val row = selectableRow(message.msgId) ?: return
        // The file is resolved on a worker, because it may need a download.
        thread(name = "friend-chat-edit-image") {
            val file = resolveEditableImageSourceFile(row)
            runOnUiThread {
                if (file == null) {
                    Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show()
                } else {
                    imageEditLauncher.launch(ChatCapturePreviewActivity.createIntent(this, file.absolutePath))
                }
            }
        }
    }

    /** Withdraws one of the user's messages for both sides; the bubble turns at once, and back on failure. */
    private fun revokeMessage(message: FriendChatMessage) {
        if (message.msgId in inFlightMessageIds && message.msgType == "voice") {
            // The clip is still being sent: VoiceRecordingSend continues the revoke once it lands.
            pendingVoiceSendRevocations += message.msgId
            // The message is hidden while its send finishes, so no bubble shows a revoke that has
            // not happened yet.
            optimisticallyHiddenMessageIds += message.msgId
            renderTimeline(preserveViewport = true)
            return
        }
        val conversationId = message.conversationId.ifBlank { activeConversationId.orEmpty() }
        // Only text messages keep a body for re-editing after the revoke.
        val editableText = if (message.msgType == "text") FriendChatTextContent.parse(message.msgType, message.text).bodyText else null
        pendingRevocations[message.msgId] = OptimisticRevocationSnapshot(null, message, editableText)
        editableText?.let { revokedEditableTexts[message.msgId] = it }
        // The bubble shows as revoked before the request runs.
        renderTimeline(preserveViewport = true)
        val token = sessionToken
        thread(name = "friend-chat-revoke") {
            val result = repository.revokeMessage(this, token, currentUserId, conversationId, message.msgId)
            runOnUiThread {
                result.onSuccess {
                    notifyConversationListChanged(conversationId)
                    // After a successful revoke, pendingRevocations keeps its entry until the
                    // store shows the message as revoked.
                    renderLocalMessagesOnly(conversationId, preserveViewport = true)
                }.onFailure { error ->
                    pendingRevocations.remove(message.msgId)
                    revokedEditableTexts.remove(message.msgId)
                    renderTimeline(preserveViewport = true)
                    Toast.makeText(this, error.message ?: "撤回失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun deleteMessages(ids: Set<String>) {
        // Without a conversation there is nothing to delete.
        val conversationId = activeConversationId?.takeIf { it.isNotBlank() } ?: return
        val previousMessages = currentMessages
        val previousDrafts = pendingDrafts
        // The targets and the previous lists are captured before anything is removed; the worker
        // gets them together with the ids.
        val persistedTargets = previousMessages.filter { it.msgId in ids }
        // Hiding the ids keeps them off screen even if a reload during the request still finds
        // them in the store.
        optimisticallyHiddenMessageIds += ids
        currentMessages = previousMessages.filterNot { it.msgId in ids }
        pendingDrafts = previousDrafts.filterNot { it.id in ids }
        // The snapshot cache is updated too, so reopening the chat does not show the deleted rows.
        syncConversationSnapshotCache(conversationId)
        renderTimeline(preserveViewport = true)
        thread(
            name = "friend-chat-delete",
            block = DeleteSelectedMessagesCallback(persistedTargets, this, conversationId, ids, previousMessages, previousDrafts),
        )
    }

    // ---- forward ----

    private fun pickForwardTargets(action: (List<String>) -> Unit) {
        // Only one forward can wait at a time; a second call replaces the first action.
        pendingForwardAction = action
        selectChatLauncher.launch(SelectChatActivity.createIntent(this))
    }

    private fun forwardMessage(message: FriendChatMessage) {
        // The row is taken on the UI thread before the picker opens. The file sends need its media
        // payload.
        val row = selectableRow(message.msgId)
        val token = sessionToken
        val userId = currentUserId
        pickForwardTargets { peerIds ->
            runInBackground("friend-chat-forward") {
                // Each type is forwarded as its own kind of message. Any error, such as a missing
                // file, ends as a toast through runInBackground.
                when (message.msgType) {
                    "image" -> {
                        val file = row?.let(::resolveEditableImageSourceFile) ?: error("图片文件不存在")
                        ForwardImageFileTask(peerIds, this, token, userId, file)()
                    }
                    "video" -> {
                        val file = row?.let(::resolveForwardableVideoFile) ?: error("视频文件不存在")
                        ForwardVideoFileAction(peerIds, this, token, userId, file)()
                    }
                    "voice" -> {
                        val payload = FriendChatMediaModels.parseVoicePayload(message.text) ?: error("语音文件不存在")
                        val file = resolveVoiceFile(message.msgId, payload) ?: error("语音文件不存在")
                        ForwardVoiceMessageAction(peerIds, this, token, userId, file, payload.durationMs)()
                    }
                    "location" -> {
                        val payload = FriendChatMediaModels.parseLocationPayload(message.text) ?: error("位置无效")
                        ForwardLocationTask(peerIds, this, token, userId, payload)()
                    }
                    "file" -> {
                        val payload = FriendChatMediaModels.parseFilePayload(message.text) ?: error("文件不存在")
                        val source = payload.localPath ?: payload.fileLocalPath ?: payload.fileUrl ?: error("文件不存在")
                        // A remote file is first downloaded into the cache by localUriFor, so a
                        // local file can be forwarded.
                        val file = File(requireNotNull(localUriFor(source, payload.fileName).path))
                        ForwardFileMessageCallback(peerIds, this, token, userId, PendingForwardFileSelection(file, payload.fileName, payload.mimeType))()
                    }
                    "mergedForward" -> ForwardMergedTask(peerIds, this, token, userId, message.text)()
                    else -> ForwardTextTask(peerIds, this, token, userId, FriendChatTextContent.parse(message.msgType, message.text).bodyText)()
                }
            }
        }
    }

    private fun openMergedForward(payloadText: String, title: String) {
        startActivity(
            MergedForwardDetailActivity.createIntent(
                this, payloadText, currentUserId, friendId, friendTitle,
                AuthSessionStore.currentAvatarUrl(this), friendAvatarUrl, title,
            )
        )
    }

    // ---- favorites ----

    private fun favoriteMessages(messages: List<FriendChatMessage>) {
        // Revoked messages and calls cannot be saved as favorites; with nothing left, no request
        // is sent.
        val targets = messages.filter { it.msgType != "revoked" && it.msgType != "call" }
        if (targets.isEmpty()) return
        val token = sessionToken
        val baseUrl = AuthBackendConfig.baseUrl(this)
        val favorites = FavoriteRepository(this)
        thread(name = "friend-chat-favorite") {
            // Each message is posted separately. A failure is kept as its exception, and a success
            // maps to null and is dropped.
            val failures = targets.mapNotNull { message ->
                runCatching {
                    val body = favoriteRequest(message).toString()
                    val connection = (URL("$baseUrl/api/favorites").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 20_000
                        readTimeout = 20_000
                        doOutput = true
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer $token")
                        // The token is sent both as a bearer header and as the session cookie.
                        setRequestProperty("Cookie", "lc_session=$token")
                    }
                    try {
                        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                        val status = connection.responseCode
                        // The error body is read too, so the server's message can appear in the
                        // toast.
                        val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                            ?.bufferedReader()?.use { it.readText() }.orEmpty()
                        if (status !in 200..299) {
                            error(runCatching { JSONObject(response).optString("error") }.getOrNull()?.ifBlank { null } ?: "收藏失败")
                        }
                        // Only a favorite the server accepted is cached locally.
                        favorites.cacheCreatedFavorite(body, response)
                    } finally {
                        connection.disconnect()
                    }
                }.exceptionOrNull()
            }
            runOnUiThread {
                // A partial result reports both counts: for 3 targets with 1 failure, the toast
                // says 2 were saved and 1 failed. When every one fails, the first error is shown.
                val text = when {
                    failures.isEmpty() -> "收藏成功"
                    failures.size < targets.size -> "已收藏${targets.size - failures.size}项，${failures.size}项失败"
                    else -> failures.first().message ?: "收藏失败"
                }
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun favoriteRequest(message: FriendChatMessage): JSONObject {
        // Types outside the listed ones are sent with the kind "other".
        val kind = when (message.msgType) {
            "text", "image", "video", "file", "location", "voice" -> message.msgType
            else -> "other"
        }
        // A text sends only its body. Other types send their JSON payload as it is, or wrap the
        // raw text when it is not JSON.
        val payload = if (message.msgType == "text") {
            JSONObject().put("text", FriendChatTextContent.parse(message.msgType, message.text).bodyText)
        } else {
            runCatching { JSONObject(message.text) }.getOrElse { JSONObject().put("text", message.text) }
        }
        payload.put("senderName", senderName(message)).put("serverTimeMs", message.serverTimeMs).put("conversationId", message.conversationId)
        val summary = messageSummary(message)
        // sortAt is the message time as an ISO-8601 instant.
        return JSONObject()
            .put("kind", kind)
            .put("source", "chat_message")
            .put("title", summary)
            .put("summary", summary)
            .put("searchText", "$summary ${senderName(message)}")
            .put("payload", payload)
            .put("tags", JSONArray())
            .put("sortAt", Instant.ofEpochMilli(message.serverTimeMs).toString())
            .put("messageId", message.msgId)
            .put("conversationId", message.conversationId)
            .put("peerUserId", friendId)
    }

    // ---- reminders ----

    private fun showReminderSheet(message: FriendChatMessage) {
        val conversationId = message.conversationId.ifBlank { activeConversationId.orEmpty() }
        // Without any conversation id, no sheet opens.
        if (conversationId.isBlank()) return
        // The sheet starts 30 minutes from now.
        FriendChatReminderSheet.show(this, System.currentTimeMillis() + 30 * 60_000L) { remindAtMs ->
            val preview = messageSummary(message)
            val sender = senderName(message)
            thread(name = "friend-chat-reminder") {
                // The reminder is created on the server first. Only on success is the local alarm
                // scheduled, using the server's id.
                val result = FriendChatReminderRemoteRepository.create(
                    this,
                    FriendChatReminderRemoteRepository.CreateParams(
                        conversationId = conversationId,
                        messageId = message.msgId,
                        messageServerSeq = message.serverSeq.takeIf { it > 0 },
                        messageServerTimeMs = message.serverTimeMs.takeIf { it > 0 },
                        messageSenderId = message.senderId.ifBlank { null },
                        peerUserId = friendId,
                        messageType = message.msgType,
                        messagePreview = preview,
                        remindAtMs = remindAtMs,
                    ),
                )
                runOnUiThread {
                    result.onSuccess { created ->
                        FriendChatReminderScheduler.schedule(
                            this,
                            FriendChatReminderScheduler.Payload(created.remoteId, remindAtMs, friendId, friendTitle, conversationId, sender, preview),
                        )
                        Toast.makeText(this, "提醒设置成功", Toast.LENGTH_SHORT).show()
                    }.onFailure { Toast.makeText(this, it.message ?: "提醒创建失败", Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    // ---- multi-select ----

    private fun setupMultiSelectBar() {
        binding.btnMultiSelectCancel.setOnClickListener { exitMultiSelectMode() }
        binding.actionMultiForward.setOnClickListener { forwardSelectedAsRecord() }
        binding.actionMultiFavorite.setOnClickListener {
            // The selection is saved as favorites before the mode is left.
            favoriteMessages(selectedMessages())
            exitMultiSelectMode()
        }
        binding.actionMultiDownload.setOnClickListener {
            // The rows are captured before exitMultiSelectMode clears the selection.
            val rows = adapter.currentList.filterIsInstance<FriendChatTimelineRow.SelectableMessage>()
                .filter { it.id in selectedMessageIds }
            exitMultiSelectMode()
            thread(name = "friend-chat-download", block = DownloadSelectedMediaCallback(rows, this))
        }
        binding.actionMultiDelete.setOnClickListener {
            // The ids are copied first, for the same reason.
            val ids = selectedMessageIds.toSet()
            exitMultiSelectMode()
            if (ids.isNotEmpty()) deleteMessages(ids)
        }
    }

    private fun enterMultiSelectMode(initialMessageId: String) {
        isMultiSelectMode = true
        // The mode starts with the long-pressed message already selected.
        selectedMessageIds.clear()
        selectedMessageIds += initialMessageId
        hideKeyboard()
        binding.plusPanelContainer.visibility = View.GONE
        // The composer, panel and quote preview are hidden while the selection bar shows.
        binding.composerCard.visibility = View.GONE
        binding.quotePreviewContainer.visibility = View.GONE
        binding.multiSelectBar.visibility = View.VISIBLE
        refreshSelection()
    }

    internal fun exitMultiSelectMode() {
        // Calling this outside the mode does nothing.
        if (!isMultiSelectMode) return
        isMultiSelectMode = false
        selectedMessageIds.clear()
        binding.multiSelectBar.visibility = View.GONE
        binding.composerCard.visibility = View.VISIBLE
        // The quote preview comes back only if a quote is still pending.
        if (pendingQuote != null) binding.quotePreviewContainer.visibility = View.VISIBLE
        refreshSelection()
    }

    private fun toggleSelection(messageId: String) {
        if (!isMultiSelectMode) return
        // remove returns false for an id that is not selected, and that id is then added.
        if (!selectedMessageIds.remove(messageId)) selectedMessageIds += messageId
        refreshSelection()
    }

    private fun refreshSelection() {
        // The adapter gets a copy of the selection. Redrawing the decorations updates the
        // selection marks.
        adapter.updateMultiSelectPresentation(isMultiSelectMode, selectedMessageIds.toSet())
        binding.rvTimeline.invalidateItemDecorations()
    }

    /** The selection in the order it was said: by time, then id. */
    private fun selectedMessages(): List<FriendChatMessage> =
        currentMessages.filter { it.msgId in selectedMessageIds }
            .sortedWith(MessageThenByIdComparator(MessageServerTimeComparator()))

    /** The selection, oldest first, as one chat record sent to the friends picked next. */
    private fun forwardSelectedAsRecord() {
        // Revoked messages are left out of the record; an empty selection stops with a toast.
        val selected = selectedMessages().filter { it.msgType != "revoked" }
        if (selected.isEmpty()) {
            Toast.makeText(this, "请选择消息", Toast.LENGTH_SHORT).show()
            return
        }
        val token = sessionToken
        val userId = currentUserId
        // The display name is read on the UI thread before the picker opens.
        val myName = AuthSessionStore.currentDisplayName(this)
        pickForwardTargets { peerIds ->
            runInBackground("friend-chat-forward-record") {
                // A null payload counts as an empty selection and ends as a toast.
                val payloadText = FriendChatMergedForwardContent.buildPayloadText(
                    currentDisplayName = myName,
                    peerDisplayName = friendTitle,
                    peerUserId = friendId,
                    selectedMessages = selected,
                    summaryResolver = ::messageSummary,
                    senderNameResolver = ::senderName,
                    rawTextResolver = { repository.mergedForwardRawText(this, userId, it) },
                ) ?: error("请选择消息")
                ForwardMergedTask(peerIds, this, token, userId, payloadText)()
            }
        }
    }

    // ---- shared helpers ----

    private fun senderName(message: FriendChatMessage): String =
        if (message.isOutgoing) AuthSessionStore.currentDisplayName(this).ifBlank { "我" } else friendTitle.ifBlank { "对方" }

    /**
     * The result is trimmed, so a file or location with no name gives just the bracketed tag.
     */
    private fun messageSummary(message: FriendChatMessage): String = when (message.msgType) {
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "file" -> "[文件] " + FriendChatMediaModels.parseFilePayload(message.text)?.fileName.orEmpty()
        "location" -> "[位置] " + FriendChatMediaModels.parseLocationPayload(message.text)?.name.orEmpty()
        "mergedForward" -> "[聊天记录]"
        "call" -> "[通话]"
        else -> FriendChatTextContent.parse(message.msgType, message.text).bodyText
    }.trim()

    internal fun openTextReplyLink(url: String) {
        // The law scheme opens the law detail screen in the app; every other link goes to the system.
        if (url.startsWith("came-law://")) {
            val uri = url.toUri()
            // A law link without a name parameter shows a toast and opens nothing; the article
            // parameter is optional and may be empty.
            val name = uri.getQueryParameter("name").orEmpty().trim()
            if (name.isBlank()) {
                Toast.makeText(this, "缺少法规名称", Toast.LENGTH_SHORT).show()
                return
            }
            startActivity(ModelLawDetailActivity.createIntent(this, name, uri.getQueryParameter("article").orEmpty().trim()))
            return
        }
        // A link that no app can open shows a toast instead of throwing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) }
            .onFailure { Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show() }
    }

    private fun notifyConversationListChanged(conversationId: String) {
        // Restricted to this package, so only the app's own receivers get it.
        sendBroadcast(
            Intent(ACTION_CONVERSATION_LIST_CHANGED).setPackage(packageName).putExtra("conversationId", conversationId)
        )
    }

    /** Marks a send as running for the progress overlay while it runs. */
    private fun trackInFlight(clientMsgId: String, action: () -> Unit) {
        inFlightMessageIds += clientMsgId
        try {
            action()
        } finally {
            inFlightMessageIds -= clientMsgId
        }
    }

    /** A worker whose failure (such as a conversation that can't be created) ends as a toast. */
    private fun runInBackground(name: String, block: () -> Unit) {
        thread(name = name) {
            // Errors are logged and shown as a toast; nothing is rethrown to the thread.
            runCatching(block).onFailure { error ->
                Log.e(TAG, "$name failed", error)
                runOnUiThread { Toast.makeText(this, error.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
