package com.rennetro.app.ui.info

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityModelChatBinding
import com.rennetro.app.databinding.ItemFriendChatPlusActionBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.profile.CurrentUserProfileSQLiteStore
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Also acts as the TextToSpeech init listener. The engine is built lazily with this activity as
 * its callback, and onInit sets the speech locale only when initialization reports success.
 */
class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    companion object {
        /**
         * Marker pair that delimits the exportable document body inside a model reply.
         * extractDocContent finds both markers without regard to case and returns only the trimmed
         * text between them. That text is what the DOCX export, the PDF export and law
         * verification send to the server.
         */
        private const val DOC_CONTENT_OPEN_TAG = "<doc_content>"
        private const val DOC_CONTENT_CLOSE_TAG = "</doc_content>"
        private const val KEY_PRIVATE_KB_ENABLED = "private_kb_enabled"
        private const val KEY_WEB_SEARCH_ENABLED = "web_search_enabled"

        /**
         * Builds a bare intent with no extras. onCreate always opens a fresh local session, so a
         * caller cannot pick the chat through this intent.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ModelChatActivity::class.java)
        }
    }

    /**
     * Assigned in onCreate before any setup method runs. Every view reference in the class goes
     * through it, so nothing may touch it earlier.
     */
    internal lateinit var binding: ActivityModelChatBinding
    private lateinit var friendAPIService: FriendAPIService
    internal lateinit var repository: FriendChatRepository
    internal lateinit var messageAdapter: ModelChatAdapter
    private lateinit var messageLayoutManager: LinearLayoutManager

    private lateinit var historyAdapter: ModelChatHistoryAdapter
    private var drawerOpen = false
    /**
     * Id of the session shown on screen and the chat that persistModelConversation writes to. It
     * changes on a new chat, on a history pick and when the current chat is removed. Background
     * work captures it first and compares on return, so results for a chat the user has left are
     * dropped.
     */
    internal var currentChatId: String = ""
    /**
     * Requested visibility of the plus panel. updatePlusPanelVisibility renders it, and the
     * fade-out end action checks it again, so a panel reopened during the fade is not hidden.
     */
    internal var showPlusPanel: Boolean = false
    /**
     * Self avatar handed to the adapter on every render. loadSelfAvatar first stores a drawn
     * initial, then may replace it from its worker thread with a cached image.
     */
    internal var selfAvatarBitmap: Bitmap? = null

    /**
     * Access token read once in onCreate. openApiConnection and downloadRemoteModelFile attach it
     * as both a bearer header and a session cookie. When it is blank, favorites, cloud refreshes
     * and the avatar lookup return early.
     */
    private var sessionToken: String = ""

    /**
     * True while a reply is streaming. setModelResponseStreaming is its only writer, and
     * updateActionButton reads it to turn the send button into a stop button and to route clicks
     * to stopCurrentModelStream.
     */
    @Volatile
    private var modelStreamRunning: Boolean = false
    /**
     * Set by stopCurrentModelStream and reset when each stream starts. The stream thread checks it
     * before every line it reads, and the completion block treats a set flag as a user cancel,
     * which suppresses both the final text and the error toast.
     */
    @Volatile
    private var modelStreamCancelled: Boolean = false
    /**
     * Thread of the live stream. Stop clears it and interrupts the thread. The completion block
     * compares it by identity, so a stream that finishes after a newer one has started does not
     * claim the newer one's state.
     */
    @Volatile
    private var currentModelStreamThread: Thread? = null
    /**
     * Live stream connection, published so stopCurrentModelStream can disconnect it from the UI
     * thread while the stream thread is reading. On exit the stream clears it only if it still
     * holds its own connection.
     */
    @Volatile
    private var currentModelConnection: HttpURLConnection? = null
    /**
     * Id of the assistant message the user stopped. While it is set, updateModelAssistantMessage
     * ignores non-final chunks for that id. The matching stream's completion reads it as a cancel
     * and then clears it.
     */
    @Volatile
    private var lastCancelledAssistantMsgId: String? = null
    /**
     * Chat that owns the in-flight assistant message, fixed when the placeholder is appended. Step
     * and text updates load and save this chat, so a reply keeps landing in the right conversation
     * after the user switches. A blank value falls back to currentChatId.
     */
    private var modelStreamChatId: String = ""

    /**
     * Guards scheduleScrollToBottom so that a burst of requests within one frame posts a single
     * scroll runnable. The runnable resets it.
     */
    private var scrollToBottomPosted: Boolean = false
    /**
     * Keeps the list pinned to the bottom while a reply streams. It is set when the placeholder is
     * appended, read by step and text updates and by the list's layout listener, and cleared once
     * the reply is finished.
     */
    private var streamingAutoScroll: Boolean = false
    /**
     * Bottom padding last applied to the message list. applyMessageListBottomInsetNow skips equal
     * values, and the initial -1 makes sure the first real value is applied.
     */
    private var lastMessageListBottomInset: Int = -1
    /**
     * Bottom padding computed by the latest insets pass and kept for
     * applyDeferredImeLayoutRunnable. The value -1 means nothing has been computed yet, and that
     * runnable skips it.
     */
    private var pendingMessageListBottomInset: Int = -1
    /**
     * True between posting and running a scroll to the bottom. A list height change in that window
     * schedules another scroll against the new height.
     */
    private var pendingStickyScrollToBottom: Boolean = false
    /**
     * Bottom system bar inset from the last insets pass. updateComposerFocusState reuses it, so
     * both places set the same composer bottom margin.
     */
    private var systemBottomInset: Int = 0
    /**
     * Keyboard height above the system bar, zero while the keyboard is hidden. The drawer padding,
     * the bottom-area layout listener and the welcome layout all read it.
     */
    private var currentKeyboardBottomInset: Int = 0
    /**
     * True for about 140 ms after the keyboard appears. During that window the list's layout
     * listener ignores height changes and the bottom-area listener skips scrolling, so the
     * animation frames don't each trigger a scroll.
     */
    private var imeAnimating = false
    /**
     * Posted 140 ms after the keyboard shows, to end the animating window when no deferred layout
     * is pending.
     */
    private val clearImeAnimatingRunnable = Runnable {
        imeAnimating = false
    }

    // Applies the message list inset that was deferred while the IME was animating.
    private val applyDeferredImeLayoutRunnable = Runnable {
        imeAnimating = false
        val inset = pendingMessageListBottomInset
        // Skips when no insets pass has stored a value yet (-1) or when the same padding is
        // already applied.
        if (inset >= 0 && inset != lastMessageListBottomInset) {
            applyMessageListBottomInsetNow(inset)
        }
        // Scrolls only if the user was already near the bottom, so reading older messages is not
        // interrupted when the keyboard settles.
        if (shouldAutoScrollModelToBottom()) {
            scheduleScrollToBottom()
        }
    }

    /**
     * At most one outgoing-text menu is open at a time. dismissOutgoingTextMenu clears it and
     * reports whether one existed, which lets a back press close the menu before leaving the
     * screen.
     */
    private var outgoingTextMenuOverlay: FriendChatMessageMenuOverlay? = null
    /**
     * Open more-menu popup. It is replaced on each show and set to null by the popup's dismiss
     * listener.
     */
    private var conversationMorePopup: PopupWindow? = null
    /**
     * Speech engine, created on the first speakModelReply call and stopped and shut down in
     * onDestroy.
     */
    private var tts: TextToSpeech? = null
    /**
     * Attachments staged in the composer. Each entry carries the server docId from its upload and
     * the path of a local cache copy. Sending snapshots the list and clears it;
     * clearPendingInputFiles and the card's remove button also delete the cache copy.
     */
    internal val pendingInputFiles = mutableListOf<PendingInputFile>()

    /**
     * Private preferences that keep the web-search and private-knowledge toggles across launches.
     * They are opened on first access.
     */
    private val modePrefs by lazy { getSharedPreferences("rennetro_model_chat_modes", Context.MODE_PRIVATE) }
    private val favoriteRepository by lazy { FavoriteRepository(this) }
    private var privateKbEnabled = false
    private var webSearchEnabled = false
    /**
     * Set just before SelectChatActivity is launched. The launcher callback reads it and clears it
     * together with the conversation payload.
     */
    private var pendingForwardReply: ModelChatMessage? = null
    /**
     * Merged-forward JSON for the whole conversation. When both pending values are present, the
     * callback forwards this one and ignores the single reply.
     */
    private var pendingForwardConversationPayload: String? = null
    /**
     * Export bytes waiting for the document picker. saveExportedFile sets it, and
     * exportDocumentLauncher takes it and clears it.
     */
    private var pendingExportFile: PendingExportFile? = null
    internal val modelFileDebugTag = "ModelChatFileFlow"
    private val selectChatLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val selectedIds = result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
        val reply = pendingForwardReply
        val conversationPayload = pendingForwardConversationPayload
        // Both pending values are cleared before the result is checked, so a cancelled or empty
        // selection leaves nothing behind for the next forward.
        pendingForwardReply = null
        pendingForwardConversationPayload = null
        // Nothing is forwarded unless the picker returned OK with at least one chat id.
        if (result.resultCode != RESULT_OK || selectedIds.isEmpty()) return@registerForActivityResult
        if (conversationPayload != null) {
            forwardModelConversation(conversationPayload, selectedIds)
            return@registerForActivityResult
        }
        if (reply == null) return@registerForActivityResult
        forwardModelReply(reply, selectedIds)
    }
    private val voiceRecordLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Converted speech is placed in the composer for review rather than being sent.
        val text = result.data?.getStringExtra("extra_converted_text")?.trim().orEmpty()
        if (text.isEmpty()) return@registerForActivityResult
        handleVoiceConvertedText(text)
    }

    private val mediaPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val parsed = ChatMediaPickerActivity.parseResult(result.data) ?: return@registerForActivityResult
        // Videos are refused with a dialog, but images in the same selection are still staged.
        val hasVideo = parsed.items.any { it.isVideo }
        val imageItems = parsed.items.filter { !it.isVideo }
        if (hasVideo) {
            AlertDialog.Builder(this)
                .setMessage("\u6a21\u578b\u5bf9\u8bdd\u6682\u4e0d\u652f\u6301\u4e0a\u4f20\u89c6\u9891")
                .setPositiveButton("\u77e5\u9053\u4e86", null)
                .show()
        }
        if (imageItems.isEmpty()) return@registerForActivityResult
        // Images are uploaded on a worker thread, tagged with the chat id current at pick time.
        thread { EnqueuePickedImagesTask(imageItems, this, currentChatId).invoke() }
    }
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        // The picker returns parallel lists indexed by selection position. A missing extra becomes
        // an empty list, and sizes arrive as a long array.
        val names = data.getStringArrayListExtra("extra_selected_names").orEmpty()
        val uris = data.getStringArrayListExtra("extra_selected_uris").orEmpty()
        val mimeTypes = data.getStringArrayListExtra("extra_selected_mime_types").orEmpty()
        val docIds = data.getStringArrayListExtra("extra_selected_doc_ids").orEmpty()
        val payloads = data.getStringArrayListExtra("extra_selected_payloads").orEmpty()
        val sizes = data.getLongArrayExtra("extra_selected_sizes")?.toList().orEmpty()
        Log.d(
            modelFileDebugTag,
            "filePickerResult names=$names urls=$uris mimes=$mimeTypes docIds=$docIds sizes=$sizes payloadCount=${payloads.size}"
        )
        // Logs at most the first 400 characters of each non-blank payload.
        payloads.forEachIndexed { index, payload ->
            if (payload.isNotBlank()) {
                Log.d(modelFileDebugTag, "filePickerPayload index=$index payload=${payload.take(400)}")
            }
        }
        // Files are staged only when both names and URIs came back. The worker receives the chat
        // id that is current at this moment.
        if (names.isNotEmpty() && uris.isNotEmpty()) {
            thread { EnqueuePickedFilesTask(names, this, uris, mimeTypes, docIds, payloads, sizes, currentChatId).invoke() }
        }
    }

    private val chatCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // The capture screen returns a file path. A blank path means nothing was captured.
        val path = result.data?.getStringExtra("extra_file_path")?.trim().orEmpty()
        if (path.isEmpty()) return@registerForActivityResult
        // A captured video is refused with a dialog, and nothing is staged.
        val isVideo = result.data?.getBooleanExtra("extra_is_video", false) ?: false
        if (isVideo) {
            AlertDialog.Builder(this)
                .setMessage("\u6a21\u578b\u5bf9\u8bdd\u6682\u4e0d\u652f\u6301\u89c6\u9891\u62cd\u6444")
                .setPositiveButton("\u77e5\u9053\u4e86", null)
                .show()
            return@registerForActivityResult
        }
        handleCapturedPhoto(path)
    }
    /**
     * System create-document picker. The suggested name comes from PendingExportFile.fileName, and
     * a null URI means the user backed out.
     */
    private val exportDocumentLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val pendingFile = pendingExportFile
        // Cleared before the checks, so a cancelled save doesn't keep the bytes alive for a later
        // launch.
        pendingExportFile = null
        if (uri == null || pendingFile == null) return@registerForActivityResult
        thread { WritePendingExportFileTask(this, uri, pendingFile).invoke() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge window: content draws under the status and navigation bars, and setupInsets
        // pads and offsets the views itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        binding = ActivityModelChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The token is read once here, and every request from this screen reuses it.
        sessionToken = AuthSessionStore.currentAccessToken(this)
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))

        // Each open bootstraps the store and then creates a new local session and shows it. Older
        // chats are reached through the drawer.
        ModelChatLocalStore.bootstrapIfNeeded(this)
        currentChatId = ModelChatLocalStore.createNewSession(this)
        // The toggles must be loaded before setupComposer, which copies them into the switches.
        loadModeToggles()

        // Setup order matters. The message adapter and the history adapter are lateinit and must
        // exist before the first render and the renderHistory call below.
        setupInsets()
        setupTopBar()
        setupMessageList()
        setupDrawer()
        setupComposer()
        loadSelfAvatar()
        renderCurrentConversation(true)
        renderHistory()
    }

    /**
     * Back closes the drawer first, then an open outgoing-text menu, and only then leaves the
     * screen.
     */
    override fun onBackPressed() {
        if (drawerOpen) {
            closeDrawer()
            return
        }
        if (dismissOutgoingTextMenu()) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Stops any running stream so its thread and connection end with the screen. The stop path
        // also finalizes a half-streamed reply in the store.
        stopCurrentModelStream()
        tts?.stop()
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.CHINA
        }
    }

    private fun setupInsets() {
        // Recomputes the layout on every insets dispatch, including each frame of the keyboard
        // animation.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // The keyboard inset is measured above the navigation bar because the bottom area's
            // margin already includes that bar. Example: an IME bottom of 900 px with a 48 px
            // navigation bar gives 852 px.
            val keyboardBottomInset = if (imeVisible) {
                (imeInsets.bottom - statusInsets.bottom).coerceAtLeast(0)
            } else {
                0
            }
            systemBottomInset = statusInsets.bottom
            // Compared with the previous value, so the animation setup below runs only when the
            // keyboard height changes and not on every dispatch.
            val keyboardVisibilityChanged = currentKeyboardBottomInset != keyboardBottomInset
            currentKeyboardBottomInset = keyboardBottomInset

            binding.topBar.setPadding(0, statusInsets.top, 0, 0)
            binding.drawerContainer.setPadding(0, statusInsets.top, 0, 0)
            updateDrawerHistoryBottomInset(keyboardBottomInset)
            (binding.bottomArea.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = statusInsets.bottom + dpInt(10)
                binding.bottomArea.layoutParams = this
            }
            // The composer is lifted with translation rather than layout, so it follows the
            // keyboard without remeasuring the list.
            binding.bottomArea.translationY = -keyboardBottomInset.toFloat()
            binding.rvMessages.translationY = 0f
            // The reserve is composer height plus keyboard height plus 20 dp. Example: a 150 px
            // composer, an 852 px keyboard and 20 dp at density 3 (60 px) give 1062 px of list
            // padding.
            val showWelcomeOverlay = binding.welcomeOverlay.isVisible
            val desiredBottomReserveWithInset = if (showWelcomeOverlay) {
                binding.bottomArea.height + keyboardBottomInset + dpInt(20)
            } else {
                binding.bottomArea.height + keyboardBottomInset + dpInt(20)
            }
            // Stored even when it is not applied yet, so the deferred runnable uses the latest
            // value.
            pendingMessageListBottomInset = desiredBottomReserveWithInset
            if (!imeVisible) {
                // 键盘已收起时立刻应用 bottomReserve，不沿用延后应用
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                imeAnimating = false
                applyMessageListBottomInsetNow(desiredBottomReserveWithInset)
            } else if (!showWelcomeOverlay) {
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                imeAnimating = false
                applyMessageListBottomInsetNow(desiredBottomReserveWithInset)
            }
            // The welcome view's bottom padding follows the keyboard, so its centred content stays
            // above it.
            binding.welcomeOverlay.setPadding(
                binding.welcomeOverlay.paddingLeft,
                binding.welcomeOverlay.paddingTop,
                binding.welcomeOverlay.paddingRight,
                keyboardBottomInset
            )
            if (showWelcomeOverlay) {
                updateWelcomeOverlayLayout()
            }

            // 键盘弹出时切到 imeAnimating；欢迎页显示时 bottomReserve 延后到动画结束再应用，
            // 键盘收起时取消延后任务。
            if (imeVisible && keyboardVisibilityChanged) {
                // The keyboard opening closes the plus panel, since both sit at the bottom of the
                // screen.
                imeAnimating = true
                showPlusPanel = false
                updatePlusPanelVisibility(false)
                binding.rvMessages.removeCallbacks(clearImeAnimatingRunnable)
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                // The 140 ms delay is the window in which layout-driven scrolls are suppressed.
                // Both runnables are removed first, so repeated dispatches restart the window
                // instead of stacking callbacks.
                binding.rvMessages.postDelayed(clearImeAnimatingRunnable, 140L)
                if (showWelcomeOverlay) {
                    binding.rvMessages.postDelayed(applyDeferredImeLayoutRunnable, 140L)
                } else {
                    scheduleScrollToBottom()
                }
            } else if (!imeVisible) {
                // When the keyboard is hidden, pending keyboard work is cancelled, so a late
                // runnable cannot apply a padding computed for a visible keyboard.
                binding.rvMessages.removeCallbacks(clearImeAnimatingRunnable)
                binding.rvMessages.removeCallbacks(applyDeferredImeLayoutRunnable)
                imeAnimating = false
            }

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun setupTopBar() {
        binding.tvTitle.text = "Mool"
        // Tapping the top bar or the title jumps the list to the first message.
        binding.topBar.setOnClickListener { scrollMessagesToTop() }
        binding.tvTitle.setOnClickListener { scrollMessagesToTop() }
        binding.btnDrawer.setOnClickListener {
            if (drawerOpen) {
                closeDrawer()
            } else {
                openDrawer()
            }
        }
        binding.btnMore.setOnClickListener { showConversationMoreMenu() }
    }

    private fun setupMessageList() {
        messageAdapter = ModelChatAdapter()
        messageAdapter.onCopyReply = ::copyModelReply
        messageAdapter.onSpeakReply = ::speakModelReply
        messageAdapter.onForwardReply = ::promptForwardModelReply
        messageAdapter.onFavoriteReply = ::promptFavoriteTagForModelReply
        messageAdapter.onExportWordReply = ::exportWordForReply
        messageAdapter.onExportPdfReply = ::exportPdfForReply
        messageAdapter.onVerifyLawReply = ::verifyLawForReply
        messageAdapter.onCopyTableReply = ::copyModelReplyTable
        messageAdapter.onReplyLinkTap = ::openReplyLink
        messageAdapter.onOutgoingTextLongPress = { anchor, message ->
            presentOutgoingTextMenu(anchor, message)
        }
        messageAdapter.onFileClick = { message, file ->
            openModelChatFilePreview(message, file)
        }

        messageLayoutManager = LinearLayoutManager(this)
        binding.rvMessages.layoutManager = messageLayoutManager
        binding.rvMessages.adapter = messageAdapter
        // No item animator, so the frequent in-place row updates during streaming don't flash or
        // shift.
        binding.rvMessages.itemAnimator = null
        // After a list height change it scrolls again only when a scroll is already pending or a
        // reply is streaming, and never inside the keyboard animation window.
        binding.rvMessages.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            val heightChanged = bottom != oldBottom

            if (imeAnimating) return@addOnLayoutChangeListener
            if (!heightChanged) return@addOnLayoutChangeListener
            if (pendingStickyScrollToBottom || streamingAutoScroll) {
                scheduleScrollToBottom()
            }
        }
        binding.bottomArea.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val bottomAreaHeightChanged = (bottom - top) != (oldBottom - oldTop)
            if (!bottomAreaHeightChanged) return@addOnLayoutChangeListener
            // 底部区域高度变化时同步更新消息列表内边距；不在键盘动画期间时再滚到底部
            applyMessageListBottomInset(currentKeyboardBottomInset)
            // The padding follows the composer's height right away, but the scroll waits until the
            // keyboard animation window closes.
            if (!imeAnimating) scheduleScrollToBottom()
        }
        // Returning false lets the list still scroll. Any touch also dismisses the text menu, the
        // keyboard and the plus panel.
        binding.rvMessages.setOnTouchListener { _, _ ->
            dismissOutgoingTextMenu()
            dismissComposerInteractions()
            false
        }
    }

    /**
     * Copies the adapter's copyable rendering of the reply, not the raw model text. Empty text
     * shows a toast, and a missing clipboard service returns silently.
     */
    internal fun copyModelReply(message: ModelChatMessage) {
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("model-reply", text))
    }

    /**
     * User messages are copied from the stored text as it is, only trimmed.
     */
    private fun copyOutgoingTextMessage(message: ModelChatMessage) {
        val text = message.text.trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("model-outgoing-message", text))
    }

    /**
     * Puts the sent text back in the composer and opens the keyboard with the cursor at the end.
     * The stored message is not changed, so sending creates a new message.
     */
    private fun editOutgoingTextMessage(message: ModelChatMessage) {
        val text = message.text.trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        binding.etComposer.setText(text)
        binding.etComposer.setSelection(text.length)
        showPlusPanel = false
        updatePlusPanelVisibility(animated = false)
        updateComposerFocusState(focused = true)
        binding.etComposer.isVisible = true
        binding.etComposer.requestFocus()
        showKeyboard(binding.etComposer)
        updateActionButton()
        refreshCollapsedComposerText()
    }

    /**
     * Opens the file preview screen with a payload built from the stored message fields. Blank
     * optional locator fields are passed as null.
     */
    internal fun openModelChatFilePreview(
        message: ModelChatMessage,
        sourceView: View,
    ) {
        val fileUrl =
            message.fileUrl.takeIf {
                it.isNotBlank()
            }
        // The name falls back to the message text and then to a generic label.
        val fileName =
            message.fileName
                .ifBlank { message.text.ifBlank { "文件" } }
        // A missing MIME type becomes the generic binary type, and a missing extension is taken
        // from the name in lowercase. Example: a name ending in .PDF gives pdf, and a name without
        // a dot gives an empty extension.
        val payload =
            FriendChatMediaModels.FilePayload(
                fileName = fileName,
                fileSize = FileIconHelper.formatSize(message.fileSizeBytes),
                fileBytes = message.fileSizeBytes,
                fileUrl = fileUrl,
                docId = message.docId.takeIf { it.isNotBlank() },
                ossKey = message.ossKey.takeIf { it.isNotBlank() },
                localPath = message.localPath.takeIf { it.isNotBlank() },
                fileLocalPath = message.fileLocalPath.takeIf { it.isNotBlank() },
                mimeType = message.mimeType.ifBlank { "application/octet-stream" },
                fileExtension = message.fileExtension.ifBlank { fileName.substringAfterLast('.', "").lowercase() },
            )
        Log.d(
            "ModelChatFileClick",
            "click msgId=${message.id} name=${payload.fileName} ext=${payload.fileExtension} docId=${payload.docId} local=${payload.localPath} fileLocal=${payload.fileLocalPath} fileUrl=${payload.fileUrl?.take(120)}",
        )
        // The boolean extra flags the preview request as coming from the model chat.
        startActivity(
            ChatFilePreviewActivity.createIntent(sourceView.context, message.id, payload).apply {
                putExtra("extra_model_chat_file", true)
            },
        )
    }

    internal fun speakModelReply(message: ModelChatMessage) {
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        // The engine is created on first use and reused afterwards; this activity receives its
        // init callback.
        val engine =
            tts ?: TextToSpeech(this, this).also {
                tts = it
            }
        // Stops any speech in progress, and QUEUE_FLUSH drops queued utterances, so only this
        // reply plays. The utterance id includes the message id.
        engine.stop()
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "model-reply-${message.id}")
    }

    internal fun promptForwardModelReply(message: ModelChatMessage) {
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空，无法转发", Toast.LENGTH_SHORT).show()
            return
        }
        // Stores a copy that carries the plain text. forwardModelReply derives the plain text
        // again from this copy when the picker returns.
        pendingForwardReply = message.copy(text = text)
        selectChatLauncher.launch(SelectChatActivity.createIntent(this))
    }

    private fun forwardModelReply(
        message: ModelChatMessage,
        peerIds: List<String>,
    ) {
        // The token and user id come from the session store at forward time, not from the cached
        // sessionToken.
        val token = AuthSessionStore.currentAccessToken(this)
        val userId = AuthSessionStore.currentUserId(this)
        val text = replyPlainText(message).trim()
        // Login is checked before the text, so a logged-out user sees the session toast even for
        // an empty reply.
        if (token.isBlank() || userId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空，无法转发", Toast.LENGTH_SHORT).show()
            return
        }
        // Each peer gets the text through its own friend conversation; the task counts successes
        // and failures and shows one toast.
        thread { ModelChatForwardReplyTask(peerIds, this, token, userId, text).invoke() }
    }

    private fun showConversationMoreMenu() {
        // Any earlier popup is dismissed, so only one more-menu is open.
        conversationMorePopup?.dismiss()
        val popupView =
            LayoutInflater.from(this).inflate(R.layout.view_model_chat_more_menu, null, false)
        val menuContainer = popupView.findViewById<LinearLayout>(R.id.menuContainer)
        // Five actions in fixed order. Only delete is marked destructive, which
        // bindConversationMoreAction draws in red.
        val actions =
            listOf(
                ConversationMoreAction("转发", R.drawable.ic_model_chat_menu_forward, false) {
                    promptForwardCurrentConversation()
                },
                ConversationMoreAction("共享", R.drawable.ic_model_chat_menu_share, false) {
                    shareCurrentConversation()
                },
                ConversationMoreAction("归档", R.drawable.ic_model_chat_menu_archive, false) {
                    confirmArchiveCurrentConversation()
                },
                ConversationMoreAction("报告", R.drawable.ic_model_chat_menu_report, false) {
                    presentConversationReportDialog()
                },
                ConversationMoreAction("删除", R.drawable.ic_model_chat_menu_delete, true) {
                    confirmDeleteCurrentConversation()
                },
            )
        actions.forEach { action ->
            val item = LayoutInflater.from(this).inflate(R.layout.item_model_chat_more_action, menuContainer, false)
            bindConversationMoreAction(item, action)
            menuContainer.addView(item)
        }
        // The popup is focusable, so an outside touch or a back press dismisses it, and its
        // dismiss listener clears the stored reference.
        val popupWindow =
            PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true,
            ).apply {
                isOutsideTouchable = true
                elevation = dp(12)
                setOnDismissListener {
                    conversationMorePopup = null
                }
            }
        // Measured with a 220 dp width cap before showing, so its width is known for the offset
        // below.
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(dpInt(220), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // Align the popup's right edge with the more button.
        val xOff = binding.btnMore.width - popupView.measuredWidth - dpInt(2)
        // Example: a 144 px button, a 500 px popup and 2 dp at density 3 give xOff = 144 − 500 − 6
        // = −362, passed with a 6 dp vertical gap and END gravity.
        popupWindow.showAsDropDown(binding.btnMore, xOff, dpInt(6), Gravity.END)
        conversationMorePopup = popupWindow
    }

    private fun bindConversationMoreAction(
        itemView: View,
        action: ConversationMoreAction,
    ) {
        val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        val title = itemView.findViewById<TextView>(R.id.tvTitle)
        // Destructive actions tint both icon and title red; the others use dark gray.
        val tintColor = if (action.destructive) Color.parseColor("#FF3B30") else Color.parseColor("#2C2C2E")
        val iconLayoutParams = icon.layoutParams as LinearLayout.LayoutParams
        // The share icon is sized by width, the others by height.
        if (action.iconRes == R.drawable.ic_model_chat_menu_share) {
            iconLayoutParams.width = dpInt(16)
            iconLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            iconLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            iconLayoutParams.height = dpInt(16)
        }
        icon.layoutParams = iconLayoutParams
        icon.setImageResource(action.iconRes)
        icon.imageTintList = ColorStateList.valueOf(tintColor)
        title.text = action.title
        title.setTextColor(tintColor)
        // The popup is dismissed before the action runs, so any dialog or toast the action opens
        // is not covered.
        itemView.setOnClickListener {
            conversationMorePopup?.dismiss()
            action.onClick.invoke()
        }
    }

    internal fun promptFavoriteTagForModelReply(message: ModelChatMessage) {
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空，无法收藏", Toast.LENGTH_SHORT).show()
            return
        }
        // The tag is asked for in a dialog. The reply text computed above is what gets saved.
        val input = EditText(this).apply {
            hint = "请输入收藏标签"
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle("请输入收藏标签")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tag = input.text?.toString()?.trim().orEmpty()
                // A blank tag only shows a toast. The dialog still closes, so the user has to open
                // it again.
                if (tag.isEmpty()) {
                    Toast.makeText(this, "请输入标签", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                saveModelReplyFavorite(message, text, tag)
            }
            .show()
    }

    private fun saveModelReplyFavorite(
        message: ModelChatMessage,
        bodyText: String,
        tag: String,
    ) {
        // Requires the cached token; without it nothing is sent.
        if (sessionToken.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val result =
                runCatching {
                    val connection = openApiConnection("/api/favorites", "POST")
                    connection.doOutput = true
                    val body =
                        JSONObject().apply {
                            put("kind", "text")
                            put("source", "chat_message")
                            // Title, summary and search text all carry the full reply, and the
                            // search text appends the tag after the body.
                            put("title", bodyText)
                            put("summary", bodyText)
                            put("searchText", "$bodyText Mool $tag")
                            put(
                                "payload",
                                JSONObject().apply {
                                    put("kind", "text")
                                    put("text", bodyText)
                                },
                            )
                            put("tags", JSONArray().put(tag))
                            // sortAt is the message's creation time formatted as an ISO-8601
                            // instant in UTC.
                            put(
                                "sortAt",
                                DateTimeFormatter.ISO_INSTANT.format(
                                    Instant.ofEpochMilli(message.createdAt),
                                ),
                            )
                            put("messageId", message.id)
                            put("conversationId", currentChatId)
                            put("peerUserId", "loop")
                        }
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    val response = readJsonResponse(connection)
                    // Both the request body and the server response are passed to the favorites
                    // cache. An exception here fails the whole favorite, just like a failed
                    // request.
                    favoriteRepository.cacheCreatedFavorite(body.toString(), response)
                    response
                }
            runOnUiThread {
                result.onSuccess {
                    Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show()
                }
                result.onFailure {
                    Toast.makeText(this, it.message ?: "收藏失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── 导出 Word ──

    fun exportWordForReply(message: ModelChatMessage) {
        // Only the text between the doc_content markers is exported. A reply without them shows a
        // toast and sends nothing.
        val docText = extractDocContent(message.text)
        if (docText.isNullOrBlank()) {
            Toast.makeText(this, "未找到文档内容", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "正在生成 Word...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                val conn = openApiConnection("/api/contract/export-free", "POST")
                conn.doOutput = true
                conn.outputStream.use { os ->
                    os.write(
                        JSONObject()
                            .put("docText", docText)
                            .put("fileName", "合同草稿.docx")
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                val code = conn.responseCode
                // Reads the success or the error stream depending on the status. A null stream
                // yields no bytes.
                val bytes = (if (code in 200..299) conn.inputStream else conn.errorStream).use { it?.readBytes() ?: ByteArray(0) }
                // A non-2xx status or an empty body fails with a fixed message, and the error body
                // itself is not shown.
                if (code !in 200..299 || bytes.isEmpty()) throw IllegalStateException("Word 生成失败")
                // The DOCX bytes are held in memory and then offered for saving or for opening in
                // another app.
                PendingExportFile(bytes, "合同草稿.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            }
            runOnUiThread {
                result.onSuccess { presentExportOptions(it) }
                result.onFailure { Toast.makeText(this, it.message ?: "Word 生成失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // ── 导出 PDF ──

    fun exportPdfForReply(message: ModelChatMessage) {
        val docText = extractDocContent(message.text)
        if (docText.isNullOrBlank()) {
            Toast.makeText(this, "未找到文档内容", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "正在生成 PDF...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                // PDF export takes three requests in order. The server renders the DOCX to storage
                // and returns its URL, a conversion endpoint turns that URL into a PDF URL, and
                // the PDF is then downloaded.
                val exportConn = openApiConnection("/api/contract/export-free-to-oss", "POST")
                exportConn.doOutput = true
                exportConn.outputStream.use { os ->
                    os.write(
                        JSONObject()
                            .put("docText", docText)
                            .put("fileName", "合同草稿.docx")
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                // The DOCX URL is read from data.url. Missing data or a blank URL ends the flow
                // with an error.
                val exportData = JSONObject(readJsonResponse(exportConn)).optJSONObject("data")
                val docUrl = exportData?.optString("url").orEmpty()
                if (docUrl.isBlank()) throw IllegalStateException("PDF 生成失败")
                val convertConn = openApiConnection("/api/oo/convert", "POST")
                convertConn.doOutput = true
                convertConn.outputStream.use { os ->
                    os.write(
                        JSONObject()
                            .put("url", docUrl)
                            .put("filetype", "docx")
                            .put("outputtype", "pdf")
                            .put("title", "合同草稿")
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                val pdfUrl = JSONObject(readJsonResponse(convertConn)).optString("fileUrl").trim()
                if (pdfUrl.isBlank()) throw IllegalStateException("PDF 转换失败")
                // The PDF is fetched from the returned URL with a plain connection that carries no
                // session headers.
                val downloadConn = URL(pdfUrl).openConnection() as HttpURLConnection
                downloadConn.connectTimeout = 30000
                downloadConn.readTimeout = 30000
                // A 4xx or 5xx status makes inputStream throw, which lands in the failure branch.
                val bytes = downloadConn.inputStream.use { it.readBytes() }
                if (bytes.isEmpty()) throw IllegalStateException("文件下载失败")
                PendingExportFile(bytes, "合同草稿.pdf", "application/pdf")
            }
            runOnUiThread {
                result.onSuccess { presentExportOptions(it) }
                result.onFailure { Toast.makeText(this, it.message ?: "PDF 生成失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // ── 转发当前对话 ──

    private fun promptForwardCurrentConversation() {
        // The payload is built first, so an empty conversation never opens the chat picker.
        val payload = buildConversationForwardPayload()
        if (payload.isNullOrBlank()) {
            Toast.makeText(this, "还没有聊天内容，无法转发", Toast.LENGTH_SHORT).show()
            return
        }
        pendingForwardConversationPayload = payload
        selectChatLauncher.launch(SelectChatActivity.createIntent(this))
    }

    private fun buildConversationForwardPayload(): String? {
        // Rows come from the local store, filtered and sorted oldest first.
        val rows = currentConversationForwardMessages()
        if (rows.isEmpty()) return null
        val records = JSONArray()
        rows.forEach { item ->
            val summary = conversationForwardSummary(item)
            if (summary.isBlank()) return@forEach
            // Each record carries display fields. The summary is cut to 50 characters, and the
            // sender name and id tell the user and the model apart.
            val row = JSONObject()
                .put("msgId", item.id)
                .put("senderName", if (item.role == "user") "我" else "Mool")
                .put("senderId", if (item.role == "user") "me" else "loop")
                .put("msgType", item.msgType.ifBlank { "text" })
                .put("summary", summary.take(50))
                .put("timestamp", item.createdAt)
                .put("conversationId", currentChatId)
                .put("fileName", item.fileName)
                .put("fileSizeBytes", item.fileSizeBytes)
                .put("fileSize", FileIconHelper.formatSize(item.fileSizeBytes))
            // File rows carry a JSON payload plus every locator field. Model text rows also carry
            // HTML rendered by the adapter, marked with a render source. Every other row carries
            // its raw text.
            when (item.msgType) {
                "file" -> {
                    row.put("rawText", buildForwardFilePayloadText(item))
                    row.put("fileUrl", item.fileUrl)
                    row.put("docId", item.docId)
                    row.put("ossKey", item.ossKey)
                    row.put("localPath", item.localPath)
                    row.put("fileLocalPath", item.fileLocalPath)
                    row.put("mimeType", item.mimeType)
                    row.put("fileExtension", item.fileExtension)
                }
                "text" -> {
                    row.put("rawText", item.text)
                    if (item.role != "user") {
                        row.put("renderSource", "model_chat")
                        row.put("renderedHtml", ModelChatAdapter.buildReplyHtml(item.text))
                    }
                }
                else -> row.put("rawText", item.text)
            }
            records.put(row)
        }
        // If every row was skipped there is nothing to forward, which is treated the same as an
        // empty chat.
        if (records.length() == 0) return null
        // Version-1 merged-forward envelope with a fixed title and the record array.
        return JSONObject()
            .put("v", 1)
            .put("kind", "mergedForward")
            .put("title", "我和Mool的聊天记录")
            .put("records", records)
            .toString()
    }

    /**
     * A text message counts if its copyable text is not blank, a file message if it has a name or
     * text, and any other message if its text is not blank.
     */
    private fun currentConversationForwardMessages(): List<ModelChatMessage> {
        return ModelChatLocalStore.loadMessages(this, currentChatId)
            .filter { item ->
                when (item.msgType) {
                    "text" -> replyPlainText(item).trim().isNotEmpty()
                    "file" -> item.fileName.trim().isNotEmpty() || item.text.trim().isNotEmpty()
                    else -> item.text.trim().isNotEmpty()
                }
            }
            .sortedBy { it.createdAt }
    }

    private fun conversationForwardSummary(item: ModelChatMessage): String {
        return if (item.msgType == "file") {
            "[文件] ${item.fileName.ifBlank { item.text }.trim()}".trim()
        } else {
            // Line breaks and runs of whitespace collapse to single spaces. Example: "a", then a
            // CRLF, an empty line and two spaces, then "b" becomes "a b".
            replyPlainText(item).replace("\r", " ").replace("\n", " ").replace(Regex("\\s+"), " ").trim()
        }
    }

    private fun forwardModelConversation(payloadText: String, peerIds: List<String>) {
        // Same login check as forwardModelReply; the send itself runs on a worker thread.
        val token = AuthSessionStore.currentAccessToken(this)
        val userId = AuthSessionStore.currentUserId(this)
        if (token.isBlank() || userId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        thread { ForwardModelConversationTask(peerIds, this, token, userId, payloadText).invoke() }
    }
    private fun shareCurrentConversation() {
        // Shares a link rather than the text: the server stores the messages and returns an id
        // that goes into the link.
        val shareMessages = currentConversationShareMessages()
        if (shareMessages.isEmpty()) {
            Toast.makeText(this, "还没有聊天内容，无法分享", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "正在生成分享链接...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                // 调用后端创建分享记录并返回 shareId
                val connection = openApiConnection("/api/chat/share", "POST")
                connection.doOutput = true
                val messagesArray = JSONArray()
                shareMessages.forEach { message ->
                    messagesArray.put(
                        JSONObject()
                            .put("role", message["role"])
                            .put("content", message["content"])
                    )
                }
                val body = JSONObject().put("messages", messagesArray)
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                val responseText = readJsonResponse(connection)
                val payload = JSONObject(responseText)
                // The id is taken from the top level, or from data.id when the top-level one is
                // blank. Having no id fails the share.
                val shareId = payload.optString("id")
                    .trim()
                    .ifBlank {
                        payload.optJSONObject("data")
                            ?.optString("id")
                            .orEmpty()
                            .trim()
                    }
                if (shareId.isBlank()) {
                    throw IllegalStateException("分享链接生成失败")
                }
                "https://web.chatapp.example/share/$shareId"
            }
            runOnUiThread {
                result.onSuccess { shareUrl ->
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareUrl)
                    }
                    // The link is offered through a system chooser as plain text.
                    startActivity(Intent.createChooser(shareIntent, "共享"))
                }.onFailure { error ->
                    Toast.makeText(this, error.message ?: "分享失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Only text messages with copyable content are sent, and every role other than user is sent as
     * assistant.
     */
    private fun currentConversationShareMessages()
            : List<Map<String, String>> {
        // 将本地消息转换为后端需要的 role/content 结构
        return ModelChatLocalStore.loadMessages(this, currentChatId)
            .filter { it.msgType == "text" }
            .mapNotNull { message ->
                val content = replyPlainText(message).trim()
                if (content.isEmpty()) {
                    null
                } else {
                    val role = if (message.role == "user") "user" else "assistant"
                    mapOf("role" to role, "content" to content)
                }
            }
    }

    private fun confirmArchiveCurrentConversation() {
        // Archiving needs at least one forwardable message and a session already in the stored
        // list, so an empty chat fails the first check.
        if (!canManageCurrentConversation()) {
            Toast.makeText(this, "还没有聊天内容，无法归档", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("归档此对话")
            .setMessage("归档后，此对话将移至归档列表，不再显示在最近聊天中。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认归档") { _, _ ->
                archiveCurrentConversation()
            }
            .show()
    }

    private fun archiveCurrentConversation() {
        // The id is captured before the request, so a chat switch during the call still archives
        // and removes the intended chat.
        val chatId = currentChatId.trim()
        if (chatId.isEmpty()) {
            Toast.makeText(this, "当前对话不可归档", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "归档中...", Toast.LENGTH_SHORT).show()
        // PATCH sets isArchived on the server. On success the chat is dropped from the local list,
        // the same way as after a delete.
        thread {
            val result = runCatching {
                // 调用后端归档接口
                val connection = openApiConnection("/api/chat/$chatId", "PATCH")
                connection.doOutput = true
                val body = JSONObject().put("isArchived", true)
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                readJsonResponse(connection)
            }
            runOnUiThread {
                result.onSuccess {
                    handleConversationRemoved(chatId, "已归档")
                }.onFailure { error ->
                    Toast.makeText(
                        this,
                        error.message ?: "归档失败，请重试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun confirmDeleteCurrentConversation() {
        if (!canManageCurrentConversation()) {
            Toast.makeText(this, "还没有聊天内容，无法删除", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("删除此对话")
            .setMessage("删除后将无法恢复，此对话会从聊天记录中永久移除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认删除") { _, _ ->
                deleteCurrentConversation()
            }
            .show()
    }

    private fun deleteCurrentConversation() {
        val chatId = currentChatId.trim()
        if (chatId.isEmpty()) {
            Toast.makeText(this, "当前对话不可删除", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "删除中...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                // 调用后端删除接口
                val connection = openApiConnection("/api/chat/$chatId", "DELETE")
                readJsonResponse(connection)
            }
            runOnUiThread {
                result.onSuccess {
                    handleConversationRemoved(chatId, "已删除")
                }.onFailure { error ->
                    Toast.makeText(
                        this,
                        error.message ?: "删除失败，请重试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun handleConversationRemoved(chatId: String, successMessage: String) {
        // 从本地列表移除对话，并刷新 UI
        val sessions = ModelChatLocalStore.loadSessionPreviews(this)
            .filterNot { it.chatId == chatId }
        ModelChatLocalStore.replaceSessions(this, sessions)
        // If the removed chat was on screen, a fresh session replaces it, so the screen never
        // shows a removed chat.
        if (currentChatId == chatId) {
            currentChatId = ModelChatLocalStore.createNewSession(this)
        }
        renderCurrentConversation()
        renderHistory()
        Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Used by archive, delete and report. It requires at least one forwardable message and that
     * the session already appears in the stored previews.
     */
    private fun canManageCurrentConversation(): Boolean {
        if (currentConversationForwardMessages().isEmpty()) {
            return false
        }
        return ModelChatLocalStore.loadSessionPreviews(this)
            .any { it.chatId == currentChatId }
    }

    private fun presentConversationReportDialog() {
        if (!canManageCurrentConversation()) {
            Toast.makeText(this, "还没有聊天内容，无法报告", Toast.LENGTH_SHORT).show()
            return
        }
        // The first reason is preselected, so a submit normally always carries a reason.
        val reasonOptions = listOf(
            "内容不准确",
            "内容违法违规",
            "包含隐私信息",
            "其他问题"
        )
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpInt(20), dpInt(12), dpInt(20), 0)
        }
        val radioGroup = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
        }
        reasonOptions.forEachIndexed { index, reason ->
            val radio = RadioButton(this).apply {
                // Each radio button gets a generated id so the group can track which one is
                // checked.
                id = View.generateViewId()
                text = reason
                isChecked = index == 0
            }
            radioGroup.addView(radio)
        }
        val inputView = EditText(this).apply {
            hint = "补充说明（选填）"
            minLines = 3
            maxLines = 5
            gravity = Gravity.TOP or Gravity.START
        }
        container.addView(radioGroup)
        container.addView(
            inputView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpInt(12)
            }
        )
        AlertDialog.Builder(this)
            .setTitle("报告此对话")
            .setView(container)
            .setNegativeButton("取消", null)
            .setPositiveButton("提交") { _, _ ->
                val selectedId = radioGroup.checkedRadioButtonId
                // The checked button is looked up by id. With nothing checked the reason is empty,
                // and a toast asks for one.
                val selectedButton = radioGroup.findViewById<RadioButton>(selectedId)
                val reason = selectedButton?.text?.toString().orEmpty().trim()
                if (reason.isEmpty()) {
                    Toast.makeText(this, "请选择报告原因", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val details = inputView.text?.toString().orEmpty().trim()
                submitConversationReport(reason, details)
            }
            .show()
    }
    /**
     * Sends the chat id, the reason and the optional details; the result only drives a toast.
     */
    private fun submitConversationReport(reason: String, details: String) {
        val chatId = currentChatId.trim()
        if (chatId.isEmpty() || reason.isBlank()) {
            Toast.makeText(this, "缺少报告信息", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "提交中...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                val connection = openApiConnection("/api/chat/report", "POST")
                connection.doOutput = true
                val payload = JSONObject()
                    .put("chatId", chatId)
                    .put("reason", reason)
                    .put("details", details)
                connection.outputStream.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                readJsonResponse(connection)
            }
            runOnUiThread {
                if (result.isSuccess) {
                    Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show()
                }
                result.onFailure {
                    Toast.makeText(this, it.message ?: "提交失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    internal fun verifyLawForReply(message: ModelChatMessage) {
        val docContent = extractDocContent(message.text)
        if (!docContent.isNullOrBlank()) {
            val verifyText = "请作为法律审计专家，严格核查以下文书中引用法条的准确性：\n\n$docContent"
            // History is the current text messages with an empty user turn appended, which the
            // next check removes. What remains is the stored history followed by the verification
            // prompt.
            val history = modelHistoryMessages("").toMutableList()
            if (history.lastOrNull()?.get("role") == "user" && history.lastOrNull()?.get("content").isNullOrEmpty()) {
                history.removeAt(history.lastIndex)
            }
            // The verification prompt goes only to the model; no user message is stored for it.
            history.add(mapOf("role" to "user", "content" to verifyText))

            // The prefixed random id keeps verification replies apart from ordinary reply ids.
            val responseMsgId = "verify-${UUID.randomUUID()}"
            // The placeholder starts with empty text and one step line.
            appendModelAssistantPlaceholderMessage(responseMsgId, "", listOf("正在对比国家现行法律法规执行核查..."))
            // isVerifyOnly is merged into the request body, and no files are sent.
            startModelStream(responseMsgId, verifyText, history, JSONArray(), mapOf("isVerifyOnly" to true))
        } else {
            Toast.makeText(this, "未找到文档内容", Toast.LENGTH_SHORT).show()
        }
    }

    private fun appendModelAssistantPlaceholderMessage(msgId: String, placeholder: String, steps: List<String>) {
        // Fixes the stream's owning chat before anything is saved, so all later updates go to this
        // chat.
        modelStreamChatId = currentChatId
        val modelMessages = ModelChatLocalStore.loadMessages(this, currentChatId).toMutableList()
        // receiptType streaming marks the message as in progress; stopCurrentModelStream finds the
        // reply to finalize by that mark.
        modelMessages += ModelChatMessage(
            id = msgId,
            role = "assistant",
            msgType = "text",
            text = placeholder,
            createdAt = System.currentTimeMillis(),
            receiptType = "streaming",
            steps = steps
        )
        persistModelConversation(modelMessages)
        // Auto-scroll is switched on and the send button becomes stop before the request starts.
        streamingAutoScroll = true
        setModelResponseStreaming(true)
        renderCurrentConversation(forceScrollToBottom = true)
    }

    private fun startModelStream(assistantMsgId: String, userRawInput: String, history: List<Map<String, String>>, userFiles: JSONArray = JSONArray(), extraPayload: Map<String, Any?>? = null) {
        setModelResponseStreaming(true)
        // The cancel flag is reset for the new stream.
        modelStreamCancelled = false
        currentModelStreamThread = thread(name = "model-chat-stream") {
            var connection: HttpURLConnection? = null
            val result = runCatching {
                connection = openApiConnection("/api/chat/medlaw-graph", "POST").apply {
                    doOutput = true
                    // A read timeout of 0 means no timeout, so long gaps between events don't end
                    // the stream. The Accept header asks for server-sent events.
                    readTimeout = 0
                    setRequestProperty("Accept", "text/event-stream")
                }
                // Published so that stop can disconnect it. A stop that arrives before this line
                // only sets the flag, which the read loop checks.
                currentModelConnection = connection
                // The chat id falls back to currentChatId only if no placeholder has set the
                // stream chat.
                val payload = JSONObject()
                    .put("chatId", modelStreamChatId.ifBlank { currentChatId })
                    .put("model", "Thinking")
                    .put("stream", true)
                    .put("webSearch", webSearchEnabled)
                    .put("privateKb", privateKbEnabled)
                    .put("userRawInput", userRawInput)
                    .put("userFiles", userFiles)
                
                // Extra fields are added after the base fields, so a key with the same name
                // replaces the base value.
                extraPayload?.forEach { (k, v) -> payload.put(k, v) }

                payload.put("messages", JSONArray().apply {
                    history.forEach { msg ->
                        put(JSONObject().put("role", msg["role"]).put("content", msg["content"]))
                    }
                })
                connection?.outputStream?.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                val code = connection?.responseCode ?: -1
                if (code !in 200..299) {
                    // A non-2xx status fails with the server's error body, or with a generic
                    // message when that body is empty.
                    val detail = connection?.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    throw IllegalStateException(detail.ifBlank { "模型接口调用失败" })
                }

                val accumulated = StringBuilder()
                var lastFlushAt = System.nanoTime()
                // Reads server-sent events line by line. Blank lines, colon comment lines and
                // non-data lines are skipped, a [DONE] data line ends the read, and data that
                // isn't a JSON object is ignored.
                connection?.inputStream?.bufferedReader(Charsets.UTF_8)?.useLines { lines ->
                    for (rawLine in lines) {
                        // Cancel and interrupt are checked before each line. A read that is
                        // already blocked is not reached by these checks; the disconnect in
                        // stopCurrentModelStream closes its connection.
                        if (modelStreamCancelled || Thread.currentThread().isInterrupted) break
                        val line = rawLine.trim()
                        if (line.isEmpty() || line.startsWith(":")) continue
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data == "[DONE]") break
                        val event = runCatching { JSONObject(data) }.getOrNull() ?: continue
                        
                        // A step or reasoning field becomes a progress line on the message,
                        // separate from the reply text.
                        val stepContent = event.optString("step").ifBlank { event.optString("reasoning") }.trim()
                        if (stepContent.isNotEmpty()) {
                            runOnUiThread { appendAssistantStep(assistantMsgId, stepContent) }
                        }

                        // Text comes from result, otherwise from choices[0].delta.content,
                        // otherwise from choices[0].message.content. An event with none of them
                        // adds nothing.
                        val delta = event.optString("result").ifEmpty {
                            event.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.optString("content")?.ifEmpty { null }
                            ?: event.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content")?.ifEmpty { null }
                            ?: ""
                        }
                        if (delta.isNotEmpty()) {
                            accumulated.append(delta)
                            val now = System.nanoTime()
                            // Flushes are throttled by the accumulated length. With 500 characters
                            // the gap must be at least 0.08 s: a chunk 0.05 s after the last flush
                            // is only appended, and the next flush sends the whole text, so a
                            // skipped flush loses nothing.
                            val intervalSeconds = (now - lastFlushAt) / 1_000_000_000.0
                            val requiredInterval = modelStreamFlushInterval(accumulated.length)
                            
                            if (intervalSeconds >= requiredInterval) {
                                val textSnapshot = accumulated.toString()
                                runOnUiThread { updateModelAssistantMessage(assistantMsgId, textSnapshot, false) }
                                lastFlushAt = now
                            }
                        }
                    }
                }
                // The full text becomes the result even if the loop stopped early. The completion
                // block writes any chunks that were never flushed.
                accumulated.toString()
            }
            // Disconnect runs on every outcome: success, failure or cancel.
            connection?.disconnect()
            if (currentModelConnection === connection) currentModelConnection = null
            val streamThread = Thread.currentThread()
            runOnUiThread {
                // A newer stream may have started since this one was stopped; its state is left alone.
                val ownsStreamState = currentModelStreamThread == null || currentModelStreamThread === streamThread
                // The reference is cleared only if it still points at this thread.
                if (currentModelStreamThread === streamThread) currentModelStreamThread = null
                // A stop is recognized either by the flag or by the recorded id. The id is then
                // cleared so it cannot affect later messages.
                val cancelledByUser = modelStreamCancelled || lastCancelledAssistantMsgId == assistantMsgId
                if (lastCancelledAssistantMsgId == assistantMsgId) lastCancelledAssistantMsgId = null
                // The button is reset here only when no newer stream owns the state.
                if (ownsStreamState) setModelResponseStreaming(false)
                result.onSuccess { finalText ->
                    if (!cancelledByUser) {
                        // A stream that ends with no text is stored as a failure message rather
                        // than left empty.
                        val content = finalText.ifBlank { "请求失败，请稍后重试" }
                        updateModelAssistantMessage(assistantMsgId, content, true)
                    }
                }.onFailure { error ->
                    if (!cancelledByUser) {
                        updateModelAssistantMessage(assistantMsgId, "请求失败，请稍后重试", true)
                        Toast.makeText(this, error.message ?: "模型回复失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Adds a progress line to the stored message. A line equal to the previous one is dropped, so
     * repeated step events appear once.
     */
    private fun appendAssistantStep(msgId: String, step: String) {
        val chatId = modelStreamChatId.ifBlank { currentChatId }
        val messages = ModelChatLocalStore.loadMessages(this, chatId).toMutableList()
        val index = messages.indexOfFirst { it.id == msgId }
        // A message that is no longer in the chat is ignored.
        if (index < 0) return
        val current = messages[index]
        if (current.steps.lastOrNull() == step) return
        val updated = current.copy(steps = current.steps + step)
        messages[index] = updated
        // For a chat that is not on screen the change is only saved, and the adapter is not
        // touched.
        if (chatId != currentChatId) {
            saveModelMessagesToChat(chatId, messages, refreshHistory = false)
            return
        }
        persistModelConversation(messages, refreshHistory = false)
        messageAdapter.updateMessageInPlace(binding.rvMessages, updated)
        if (streamingAutoScroll) scheduleScrollToBottom()
    }

    private fun updateModelAssistantMessage(msgId: String, text: String, isFinished: Boolean) {
        // A chunk the stream thread posted before the user stopped it must not reopen the reply.
        if (!isFinished && lastCancelledAssistantMsgId == msgId) return
        // Loads the stream's chat, so updates that arrive after a chat switch still reach the
        // right conversation.
        val chatId = modelStreamChatId.ifBlank { currentChatId }
        val messages = ModelChatLocalStore.loadMessages(this, chatId).toMutableList()
        val index = messages.indexOfFirst { it.id == msgId }
        if (index < 0) return
        // receiptType is cleared when the reply is finished and stays streaming otherwise; the
        // stop path relies on that mark to find the open reply.
        val updated = messages[index].copy(
            text = text,
            receiptType = if (isFinished) "" else "streaming"
        )
        messages[index] = updated
        if (chatId != currentChatId) {
            // History is rerendered only on the final update, not for every chunk.
            saveModelMessagesToChat(chatId, messages, refreshHistory = isFinished)
        } else {
            persistModelConversation(messages, refreshHistory = isFinished)
            messageAdapter.updateMessageInPlace(binding.rvMessages, updated)
        }
        if (streamingAutoScroll) scheduleScrollToBottom()
        // The final update ends auto-scroll and turns the stop button back into send.
        if (isFinished) {
            streamingAutoScroll = false
            setModelResponseStreaming(false)
        }
    }

    /**
     * Writes another chat's messages under its stored title, empty if it has none yet, stamped
     * with the current time.
     */
    private fun saveModelMessagesToChat(chatId: String, messages: List<ModelChatMessage>, refreshHistory: Boolean) {
        val title = ModelChatLocalStore.loadSessionPreviews(this).firstOrNull { it.chatId == chatId }?.title.orEmpty()
        ModelChatLocalStore.saveConversation(this, chatId, title, System.currentTimeMillis(), messages)
        if (refreshHistory) renderHistory()
    }

    /**
     * Builds the model history from stored text messages using their raw text. File messages and
     * blank texts are left out, and every role other than user becomes assistant.
     */
    private fun currentModelHistoryMessages(): List<Map<String, String>> {
        return ModelChatLocalStore.loadMessages(this, currentChatId)
            .filter { it.msgType == "text" }
            .mapNotNull { item ->
                val text = item.text.trim()
                if (text.isEmpty()) null else mapOf(
                    "role" to if (item.role == "user") "user" else "assistant",
                    "content" to text
                )
            }
    }

    /**
     * Appends the given text as the newest user turn.
     */
    private fun modelHistoryMessages(appendingUserText: String): List<Map<String, String>> {
        return currentModelHistoryMessages() + mapOf("role" to "user", "content" to appendingUserText)
    }

    /**
     * Example: with no stored title, a first question of 40 characters becomes a title of its
     * first 24 characters. Once stored, that title is kept on every later save.
     */
    private fun persistModelConversation(
        messages: List<ModelChatMessage>,
        refreshHistory: Boolean = true
    ) {
        // Keep the stored title; otherwise fall back to the first user text, then the first user file name.
        val preview = ModelChatLocalStore.loadSessionPreviews(this)
            .firstOrNull { it.chatId == currentChatId }
            ?.title
            .orEmpty()
            .ifBlank {
                messages.firstOrNull { it.role == "user" && it.msgType == "text" }
                    ?.text
                    ?.trim()
                    ?.take(24)
                    .orEmpty()
            }
            .ifBlank {
                messages.firstOrNull { it.role == "user" && it.msgType == "file" }
                    ?.fileName
                    ?.trim()
                    ?.take(24)
                    .orEmpty()
            }

        // Always writes to currentChatId, so it may only be called with the current chat's
        // messages. Other chats are saved through saveModelMessagesToChat.
        ModelChatLocalStore.saveConversation(
            context = this,
            chatId = currentChatId,
            title = preview,
            updatedAt = System.currentTimeMillis(),
            messages = messages
        )
        if (refreshHistory) {
            renderHistory()
        }
    }

    private fun clearPendingInputFiles() {
        if (pendingInputFiles.isEmpty()) return
        // Deletes each staged file's cache copy before dropping the entries.
        pendingInputFiles.forEach(::deletePendingLocalFile)
        pendingInputFiles.clear()
        renderPendingInputFiles()
    }

    private fun appendOutgoingUserMessages(text: String, pendingFiles: List<PendingInputFile>) {
        // One base time serves the whole batch. Files get base+0, base+1 and so on, and the text
        // gets base plus the file count, so sorting by time keeps files before the text. Example:
        // two files at t and t+1, text at t+2.
        val baseTimestamp = System.currentTimeMillis()
        val messages = ModelChatLocalStore.loadMessages(this, currentChatId).toMutableList()

        // Each file becomes its own user message, with a random id plus a file-index suffix.
        pendingFiles.forEachIndexed { index, file ->
            messages.add(
                ModelChatMessage(
                    id = UUID.randomUUID().toString() + "-file-$index",
                    role = "user",
                    msgType = "file",
                    text = file.fileName,
                    createdAt = baseTimestamp + index,
                    fileName = file.fileName,
                    fileSizeBytes = file.fileSizeBytes,
                    docId = file.docId,
                    localPath = file.localPath,
                    mimeType = file.mimeType,
                    fileExtension = file.fileExtension
                )
            )
        }

        // Blank text adds no text message, so a files-only send stores only file messages.
        if (text.isNotBlank()) {
            messages.add(
                ModelChatMessage(
                    id = UUID.randomUUID().toString(),
                    role = "user",
                    msgType = "text",
                    text = text,
                    createdAt = baseTimestamp + pendingFiles.size
                )
            )
        }

        persistModelConversation(messages)
        renderCurrentConversation(true)
    }

    fun copyModelReplyTable(message: ModelChatMessage, tableIndex: Int) {
        // Copies the table at the given index from the adapter's table extraction. An out-of-range
        // index yields nothing and shows a toast.
        val content = ModelChatAdapter.extractTableCopies(message.text).getOrNull(tableIndex).orEmpty().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "未找到表格内容", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("model-reply-table", content))
        Toast.makeText(this, "已复制表格", Toast.LENGTH_SHORT).show()
    }

    private fun shareExportedFile(bytes: ByteArray, fileName: String, mimeType: String) {
        val file = runCatching {
            File(cacheDir, fileName).apply { writeBytes(bytes) }
        }.getOrElse {
            Toast.makeText(this, "文件保存失败", Toast.LENGTH_SHORT).show()
            return
        }

        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    /**
     * Item 0 saves through the document picker, and item 1 opens the file with another app.
     */
    private fun presentExportOptions(file: PendingExportFile) {
        AlertDialog.Builder(this)
            .setTitle("导出文件")
            .setItems(arrayOf("保存到文件", "用其他应用打开")) { _, which ->
                when (which) {
                    0 -> saveExportedFile(file)
                    1 -> openExportedFileWithOtherApp(file)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveExportedFile(file: PendingExportFile) {
        // The file waits in pendingExportFile until the picker returns.
        pendingExportFile = file
        exportDocumentLauncher.launch(file.fileName)
    }

    private fun openExportedFileWithOtherApp(file: PendingExportFile) {
        // Written to the cache directory under its export name, replacing any earlier export with
        // that name, and shared through the package's file provider with a read grant.
        val exportFile = runCatching { File(cacheDir, file.fileName).apply { writeBytes(file.bytes) } }.getOrElse {
            Toast.makeText(this, "文件保存失败", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", exportFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, file.mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A device with no app for this type gets a toast instead of a crash.
        runCatching { startActivity(Intent.createChooser(intent, "打开方式")) }
            .onFailure { Toast.makeText(this, "没有可打开该文件的应用", Toast.LENGTH_SHORT).show() }
    }

    fun openReplyLink(url: String) {
        // Law links carry the law name and article as query parameters and open the in-app detail
        // screen. A missing name shows a toast.
        if (url.startsWith("came-law://")) {
            val uri = url.toUri()
            val name = uri.getQueryParameter("name").orEmpty().trim()
            val article = uri.getQueryParameter("article").orEmpty().trim()
            if (name.isBlank()) {
                Toast.makeText(this, "缺少法规名称", Toast.LENGTH_SHORT).show()
                return
            }
            startActivity(ModelLawDetailActivity.createIntent(this, name, article))
            return
        }

        // Any other URL is opened through ACTION_VIEW, and a failure shows a toast.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        }.onFailure {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    private fun replyPlainText(message: ModelChatMessage): String {
        return ModelChatAdapter.makeCopyableModelText(message.text)
    }

    /**
     * Example: "intro <DOC_CONTENT> body </doc_content>" returns "body". It returns null when
     * either marker is missing, when the close marker comes first, or when only whitespace lies
     * between them.
     */
    private fun extractDocContent(text: String): String? {
        val openTag = text.indexOf(DOC_CONTENT_OPEN_TAG, ignoreCase = true)
        val closeTag = text.indexOf(DOC_CONTENT_CLOSE_TAG, ignoreCase = true)
        if (openTag < 0 || closeTag <= openTag) return null
        return text.substring(openTag + DOC_CONTENT_OPEN_TAG.length, closeTag).trim().takeIf { it.isNotEmpty() }
    }
    private fun setupDrawer() {
        // Picking a history row discards staged files, shows the local copy of that chat at once,
        // then refreshes it from the server and closes the drawer.
        historyAdapter = ModelChatHistoryAdapter { preview ->
            clearPendingInputFiles()
            currentChatId = preview.chatId
            ModelChatLocalStore.switchToSession(this, preview.chatId)
            renderCurrentConversation()
            renderHistory()
            refreshConversationFromCloud(preview.chatId)
            closeDrawer()
        }

        binding.rvDrawerHistory.layoutManager = LinearLayoutManager(this)
        binding.rvDrawerHistory.adapter = historyAdapter

        binding.scrim.setOnClickListener { closeDrawer() }
        binding.btnDrawerBack.setOnClickListener { finish() }
        binding.drawerSearchContainer.setOnClickListener { focusDrawerSearch() }
        binding.etDrawerSearch.setOnClickListener { focusDrawerSearch() }

        // Focus changes in the search field recompute the history list's bottom padding for the
        // keyboard.
        binding.etDrawerSearch.setOnFocusChangeListener { _, _ ->
            updateDrawerHistoryBottomInset(currentKeyboardBottomInset)
        }
        binding.etDrawerSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // Each change filters the rows again and returns to the top of the results.
            override fun afterTextChanged(s: Editable?) {
                renderHistory()
                binding.rvDrawerHistory.scrollToPosition(0)
            }
        })
        // The keyboard's search action only hides the keyboard, since filtering already happens as
        // the text changes.
        binding.etDrawerSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(binding.etDrawerSearch)
                binding.etDrawerSearch.clearFocus()
                true
            } else {
                false
            }
        }

        // New chat discards staged files, creates a session, clears the search and renders the
        // empty chat.
        binding.cardNewChat.setOnClickListener {
            clearPendingInputFiles()
            currentChatId = ModelChatLocalStore.createNewSession(this)
            binding.etDrawerSearch.setText("")
            binding.etDrawerSearch.clearFocus()
            renderCurrentConversation()
            renderHistory()
            closeDrawer()
        }
    }

    /**
     * Does nothing while the drawer is closed.
     */
    private fun focusDrawerSearch() {
        if (!drawerOpen) return
        binding.etDrawerSearch.visibility = View.VISIBLE
        binding.etDrawerSearch.requestFocus()
        binding.etDrawerSearch.setSelection(binding.etDrawerSearch.text?.length ?: 0)
        showKeyboard(binding.etDrawerSearch)
        updateDrawerHistoryBottomInset(currentKeyboardBottomInset)
    }

    private fun setupComposer() {
        binding.btnPlus.setOnClickListener { togglePlusPanel() }
        binding.btnPlusExpanded.setOnClickListener { togglePlusPanel() }

        binding.btnSend.setOnClickListener { handleSendButtonClick() }
        binding.btnSendExpanded.setOnClickListener { handleSendButtonClick() }

        // Shared by the collapsed text and the input container. It closes the plus panel, switches
        // to the focused layout and opens the keyboard with the cursor at the end.
        val expandComposer = {
            showPlusPanel = false
            updatePlusPanelVisibility(false)
            binding.etComposer.visibility = View.VISIBLE
            updateComposerFocusState(focused = true)
            binding.etComposer.requestFocus()
            binding.etComposer.setSelection(binding.etComposer.text?.length ?: 0)
            showKeyboard(binding.etComposer)
        }

        binding.tvCollapsedComposer.setOnClickListener {
            expandComposer()
        }

        binding.composerInputContainer.setOnClickListener {
            expandComposer()
        }

        // Every edit refreshes the send button state and the collapsed preview.
        binding.etComposer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                updateActionButton()
                refreshCollapsedComposerText()
            }
        })
        // Gaining focus closes the plus panel without animation.
        binding.etComposer.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showPlusPanel = false
                updatePlusPanelVisibility(animated = false)
            }
            updateComposerFocusState(hasFocus)
        }
        // The keyboard's send action follows the same path as the send button, including stopping
        // while a reply streams.
        binding.etComposer.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                handleSendButtonClick()
                true
            } else false
        }

        // The title string also selects what each plus action does, in configurePlusAction.
        configurePlusAction(
            itemBinding = binding.actionVoice,
            rawRes = R.raw.sent_voice_btn_chat,
            title = "语音"
        )
        configurePlusAction(
            itemBinding = binding.actionImage,
            rawRes = R.raw.sentimagebtn_chat,
            title = "图片"
        )
        configurePlusAction(
            itemBinding = binding.actionCamera,
            rawRes = R.raw.takephotobtn_chat,
            title = "拍摄"
        )
        configurePlusAction(
            itemBinding = binding.actionFile,
            rawRes = R.raw.sentfilebtn_chat,
            title = "文件"
        )

        binding.switchWebSearch.isChecked = webSearchEnabled
        binding.switchPrivateKb.isChecked = privateKbEnabled
        // The equality check avoids writing preferences when the value didn't change.
        binding.switchWebSearch.setOnCheckedChangeListener { _, checked ->
            if (webSearchEnabled == checked) return@setOnCheckedChangeListener
            webSearchEnabled = checked
            persistModeToggles()
        }
        binding.switchPrivateKb.setOnCheckedChangeListener { _, checked ->
            if (privateKbEnabled == checked) return@setOnCheckedChangeListener
            privateKbEnabled = checked
            persistModeToggles()
        }
        // Tapping the row flips the switch, which then runs the listener above.
        binding.rowWebSearchSwitch.setOnClickListener {
            binding.switchWebSearch.isChecked = !binding.switchWebSearch.isChecked
        }
        binding.rowPrivateKbSwitch.setOnClickListener {
            binding.switchPrivateKb.isChecked = !binding.switchPrivateKb.isChecked
        }

        renderPendingInputFiles()
        updateActionButton()
        refreshCollapsedComposerText()
        updateComposerFocusState(focused = false)
    }

    /**
     * Both toggles default to off.
     */
    private fun loadModeToggles() {
        webSearchEnabled = modePrefs.getBoolean("web_search_enabled", false)
        privateKbEnabled = modePrefs.getBoolean("private_kb_enabled", false)
    }

    private fun persistModeToggles() {
        modePrefs
            .edit()
            .putBoolean("web_search_enabled", webSearchEnabled)
            .putBoolean("private_kb_enabled", privateKbEnabled)
            .apply()
    }

    private fun sendCurrentInput() {
        val input = binding.etComposer.text?.toString().orEmpty().trim()
        val hasFiles = pendingInputFiles.isNotEmpty()
        if (input.isEmpty() && !hasFiles) return
        // The list is copied before it is cleared. The staged cache files are kept because the
        // stored file messages and the upload step use their paths.
        val filesToSend = pendingInputFiles.toList()
        binding.etComposer.setText("")
        pendingInputFiles.clear()
        renderPendingInputFiles()
        sendPromptText(input, filesToSend)
    }

    private fun sendPromptText(text: String, pendingFiles: List<PendingInputFile> = emptyList()) {
        val input = text.trim()
        if (input.isEmpty() && pendingFiles.isEmpty()) return
        Log.d(
            modelFileDebugTag,
            "sendPromptText textLength=${input.length} pendingFiles=${pendingFiles.map { "${it.fileName}|docId=${it.docId}|local=${it.localPath}|size=${it.fileSizeBytes}" }}"
        )
        // History is taken before the new user messages are stored, so the user turn is added only
        // once, in the form chosen below.
        val historyBeforeUser = currentModelHistoryMessages()
        hideKeyboardAndClearComposerFocus()
        appendOutgoingUserMessages(input, pendingFiles)

        val assistantMsgId = UUID.randomUUID().toString()
        // One parsing step per attached file is stored on the placeholder.
        val steps = if (pendingFiles.isEmpty()) emptyList() else pendingFiles.map { "正在解析文档：${it.fileName}..." }
        appendModelAssistantPlaceholderMessage(assistantMsgId, "", steps)

        // A text-only send starts streaming at once, with the typed text as the last user turn.
        if (pendingFiles.isEmpty()) {
            val userContentForModel = input
            val contextMessages = historyBeforeUser.toMutableList().apply {
                add(mapOf("role" to "user", "content" to userContentForModel))
            }
            startModelStream(
                assistantMsgId = assistantMsgId,
                userRawInput = input,
                history = contextMessages,
                userFiles = JSONArray(),
                extraPayload = null
            )
            return
        }

        // File preparation and text extraction run off the UI thread.
        thread {
            // Files are resolved to docIds, their text is extracted in one batch, and the user
            // turn becomes the typed text plus the extracted text.
            val result = runCatching {
                val prepared = prepareModelChatFilesForRequest(pendingFiles)
                val extractedText = extractCombinedTextFromModelFiles(prepared, assistantMsgId)
                val finalContent = finalModelRequestContent(input, extractedText)
                Log.d(
                    modelFileDebugTag,
                    "sendPromptPrepared assistantMsgId=$assistantMsgId preparedFiles=${prepared.map { "${it.name}|docId=${it.docId}|size=${it.size}" }} extractedLength=${extractedText.length}"
                )
                val contextMessages = historyBeforeUser.toMutableList().apply {
                    val userContentForModel = finalContent
                    add(mapOf("role" to "user", "content" to userContentForModel))
                }
                // userFiles lists each prepared file with its name, extension, size and docId.
                val filesPayload = buildUserFilesPayload(prepared)
                contextMessages to filesPayload
            }
            runOnUiThread {
                result.onSuccess { (contextMessages, userFilesPayload) ->
                    startModelStream(assistantMsgId, input, contextMessages, userFilesPayload, null)
                }.onFailure {
                    // Any failure ends the placeholder with the failure text and shows the error
                    // message.
                    updateModelAssistantMessage(assistantMsgId, "请求失败，请稍后重试", isFinished = true)
                    Toast.makeText(
                        this@ModelChatActivity,
                        it.message ?: "文件处理失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun handleSendButtonClick() {
        // One button plays both roles: while a reply streams it stops it, otherwise it sends.
        if (modelStreamRunning) {
            stopCurrentModelStream()
        } else {
            sendCurrentInput()
        }
    }

    private fun togglePlusPanel() {
        showPlusPanel = !showPlusPanel
        // Opening the panel hides the keyboard first, since both occupy the bottom of the screen.
        if (showPlusPanel) {
            hideKeyboardAndClearComposerFocus()
        }
        updatePlusPanelVisibility(animated = true)
    }

    internal fun updatePlusPanelVisibility(animated: Boolean) {
        if (!animated) {
            binding.plusPanelContainer.visibility = if (showPlusPanel) View.VISIBLE else View.GONE
            binding.plusPanelContainer.alpha = if (showPlusPanel) 1f else 0f
            return
        }
        // Opening fades in from alpha 0 over 180 ms.
        if (showPlusPanel) {
            binding.plusPanelContainer.visibility = View.VISIBLE
            binding.plusPanelContainer.alpha = 0f
            binding.plusPanelContainer.animate().alpha(1f).setDuration(180).start()
        } else {
            binding.plusPanelContainer.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction {
                    // The panel is hidden at the end only if it was not reopened during the fade.
                    if (!showPlusPanel) {
                        binding.plusPanelContainer.visibility = View.GONE
                    }
                }
                .start()
        }
    }

    internal fun updateComposerFocusState(focused: Boolean) {
        binding.expandedButtonsRow.visibility = if (focused) View.VISIBLE else View.GONE
        binding.btnPlus.visibility = if (focused) View.GONE else View.VISIBLE
        binding.btnSend.visibility = if (focused) View.GONE else View.VISIBLE
        binding.tvCollapsedComposer.visibility = if (focused) View.GONE else View.VISIBLE
        // In the collapsed state the editor is INVISIBLE, so it keeps its place while the
        // collapsed text view shows the draft.
        binding.etComposer.visibility = if (focused) View.VISIBLE else View.INVISIBLE
        binding.etComposer.hint = if (focused) "请输入内容" else null
        binding.etComposer.maxLines = if (focused) 6 else 1
        binding.etComposer.minHeight = dpInt(if (focused) 36 else 30)
        binding.etComposer.isCursorVisible = focused

        // Margins and padding tighten when focused. The bottom margin repeats the insets
        // listener's formula, so both agree.
        val params = (binding.bottomArea.layoutParams as ConstraintLayout.LayoutParams).apply {
            marginStart = dpInt(if (focused) 6 else 14)
            marginEnd = dpInt(if (focused) 6 else 14)
            bottomMargin = systemBottomInset + dpInt(10)
        }
        binding.bottomArea.layoutParams = params
        binding.composerCard.setPadding(
            binding.composerCard.paddingLeft,
            dpInt(if (focused) 10 else 8),
            binding.composerCard.paddingRight,
            dpInt(if (focused) 10 else 8)
        )

        // The focused state scrolls to the bottom; the collapsed state refreshes the preview text.
        if (!focused) {
            refreshCollapsedComposerText()
        } else {
            scheduleScrollToBottom()
        }
    }

    private fun refreshCollapsedComposerText() {
        val inputText = binding.etComposer.text?.toString().orEmpty().trim()
        // An empty draft shows the placeholder in a faded color; otherwise the draft is shown in
        // dark text.
        binding.tvCollapsedComposer.text = if (inputText.isEmpty()) "请输入内容" else inputText
        binding.tvCollapsedComposer.setTextColor(
            Color.parseColor(if (inputText.isEmpty()) "#4D000000" else "#111217")
        )
    }

    private fun updateActionButton() {
        val text = binding.etComposer.text?.toString().orEmpty().trim()
        val hasText = text.isNotEmpty()
        val hasFiles = pendingInputFiles.isNotEmpty()

        val iconRes = if (modelStreamRunning) R.drawable.ic_model_chat_stop else R.drawable.ic_chat_send_up
        binding.btnSend.setImageResource(iconRes)
        binding.btnSendExpanded.setImageResource(iconRes)

        // The button is enabled while a reply streams or when there is text or a staged file.
        // Streaming also swaps in the stop icon with larger padding.
        val active = modelStreamRunning || hasText || hasFiles
        val bgColor = if (active) "#1C2129" else "#AEB5C2"
        val enabled = active
        val pad = dpInt(if (modelStreamRunning) 8 else 6)

        listOf(binding.btnSend, binding.btnSendExpanded).forEach { button ->
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else 0.9f
            button.imageTintList = ColorStateList.valueOf(Color.WHITE)
            button.backgroundTintList = ColorStateList.valueOf(Color.parseColor(bgColor))
            button.setPadding(pad, pad, pad, pad)
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
    }

    private fun setModelResponseStreaming(streaming: Boolean) {
        // Every streaming change goes through here, so the button always matches the flag.
        modelStreamRunning = streaming
        updateActionButton()
    }

    private fun stopCurrentModelStream() {
        // The flag is set before the connection is closed, so the completion block treats the
        // resulting read error as a cancel.
        modelStreamCancelled = true
        currentModelConnection?.disconnect()
        currentModelConnection = null
        // Interrupts the thread and clears the reference; the stream's completion then sees no
        // current thread and treats the state as its own.
        currentModelStreamThread?.interrupt()
        currentModelStreamThread = null

        // Finds the newest assistant message still marked streaming in the stream's chat.
        val list = ModelChatLocalStore.loadMessages(this, modelStreamChatId.ifBlank { currentChatId })
        val streaming = list.lastOrNull { it.role == "assistant" && it.receiptType.equals("streaming", true) }
        if (streaming != null) {
            // The id is recorded before the final update, so late chunks for it are dropped and
            // the completion treats the stream as cancelled.
            lastCancelledAssistantMsgId = streaming.id
            // Keeps the text shown so far. If nothing arrived, a stopped label is stored instead.
            val playable = replyPlainText(streaming).trim().ifEmpty { "已停止" }
            updateModelAssistantMessage(streaming.id, playable, true)
        } else {
            // With no open reply, only the button state is reset.
            setModelResponseStreaming(false)
        }
    }

    private fun configurePlusAction(itemBinding: ItemFriendChatPlusActionBinding, rawRes: Int, title: String) {
        itemBinding.tvTitle.text = title
        bindRawSvg(itemBinding.ivIcon, rawRes)
        itemBinding.root.setOnClickListener {
            showPlusPanel = false
            updatePlusPanelVisibility(false)
            // Actions are dispatched by title, and any other title shows a not-yet-available
            // toast.
            when (title) {
                "图片" -> launchImagePicker()
                "拍摄" -> launchCameraCapture()
                "文件" -> launchFilePicker()
                "语音" -> launchVoiceRecorder()
                else -> showCapabilityToast(title)
            }
        }
    }

    private fun launchImagePicker() {
        mediaPickerLauncher.launch(ChatMediaPickerActivity.createIntent(this))
        // Pickers open without a transition animation.
        overridePendingTransition(0, 0)
    }

    /**
     * The voice screen receives the session token and a model-chat usage mode; its result fills
     * the composer.
     */
    private fun launchVoiceRecorder() {
        val intent = Intent(this, VoiceRecordActivity::class.java)
            .putExtra("extra_session_token", sessionToken)
            .putExtra("extra_usage_mode", "model_chat")
        voiceRecordLauncher.launch(intent)
        overridePendingTransition(0, 0)
    }

    private fun launchCameraCapture() {
        val intent = ChatCaptureActivity.createIntent(this)
            .putExtra("extra_usage_mode", "model_chat")
        chatCaptureLauncher.launch(intent)
        overridePendingTransition(0, 0)
    }

    private fun launchFilePicker() {
        filePickerLauncher.launch(ChatFilePickerActivity.createIntent(this, "", ""))
        overridePendingTransition(0, 0)
    }

    private fun handleVoiceConvertedText(text: String) {
        val value = text.trim()
        if (value.isEmpty()) return
        // Replaces any draft with the converted text and opens the keyboard at its end.
        binding.etComposer.setText(value)
        binding.etComposer.setSelection(value.length)
        showPlusPanel = false
        updatePlusPanelVisibility(false)
        updateComposerFocusState(true)
        binding.etComposer.visibility = View.VISIBLE
        binding.etComposer.requestFocus()
        showKeyboard(binding.etComposer)
        updateActionButton()
        refreshCollapsedComposerText()
    }

    private fun handleCapturedPhoto(filePath: String) {
        // The chat id is captured before the upload, and the result is dropped if the user
        // switched chats meanwhile.
        val chatId = currentChatId
        val file = File(filePath)
        // A missing capture file fails before any thread starts.
        if (!file.exists()) {
            Toast.makeText(this, "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val result = runCatching {
                val uri = android.net.Uri.fromFile(file)
                // The MIME type comes from the resolver, and otherwise JPEG is assumed.
                val mimeType = contentResolver.getType(android.net.Uri.fromFile(file)).orEmpty().ifBlank { "image/jpeg" }
                uploadImageAsPendingFile(chatId, uri, mimeType)
            }
            runOnUiThread {
                // Drop the result if the user switched to another chat meanwhile
                if (chatId != currentChatId) return@runOnUiThread
                result.onSuccess {
                    pendingInputFiles.add(it)
                    renderPendingInputFiles()
                    showPlusPanel = false
                    updatePlusPanelVisibility(false)
                    updateComposerFocusState(true)
                    binding.etComposer.visibility = View.VISIBLE
                    binding.etComposer.requestFocus()
                    showKeyboard(binding.etComposer)
                }
                result.onFailure {
                    Toast.makeText(this, it.message ?: "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun enqueuePickedFiles(
        names: List<String>,
        urls: List<String>,
        mimes: List<String>,
        docIds: List<String>,
        localPaths: List<String>,
        sizes: List<Long>
    ) {
        val chatId = currentChatId
        thread {
            names.forEachIndexed { index, name ->
                if (chatId != currentChatId) return@thread
                val localPath = localPaths.getOrNull(index).orEmpty()
                val preparedUri = when {
                    localPath.isNotBlank() && File(localPath).exists() -> android.net.Uri.fromFile(File(localPath))
                    !urls.getOrNull(index).isNullOrBlank() -> android.net.Uri.fromFile(File(urls[index]))
                    else -> null
                } ?: return@forEachIndexed
                val result = runCatching {
                    uploadUriAsPendingFile(
                        chatId = chatId,
                        uri = preparedUri,
                        fileNameHint = name,
                        mimeTypeHint = mimes.getOrNull(index).orEmpty().ifBlank { "application/octet-stream" }
                    )
                }
                runOnUiThread {
                    if (chatId != currentChatId) return@runOnUiThread
                    result.onSuccess {
                        pendingInputFiles.add(it)
                        renderPendingInputFiles()
                    }
                    result.onFailure {
                        Toast.makeText(this, it.message ?: "文件处理失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            runOnUiThread {
                if (chatId != currentChatId) return@runOnUiThread
                showPlusPanel = false
                updatePlusPanelVisibility(true)
                updateComposerFocusState(true)
                binding.etComposer.visibility = View.VISIBLE
                binding.etComposer.requestFocus()
                showKeyboard(binding.etComposer)
            }
        }
    }

    private fun enqueuePickedImages(items: List<ChatMediaSelectionResult>) {
        val chatId = currentChatId
        thread {
            items.forEach { item ->
                if (chatId != currentChatId) return@thread
                val result = runCatching {
                    uploadImageAsPendingFile(
                        chatId = chatId,
                        uri = item.uri,
                        mimeTypeHint = item.mimeType
                    )
                }
                runOnUiThread {
                    if (chatId != currentChatId) return@runOnUiThread
                    result.onSuccess {
                        pendingInputFiles.add(it)
                        renderPendingInputFiles()
                    }
                    result.onFailure {
                        Toast.makeText(this, it.message ?: "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            runOnUiThread {
                if (chatId != currentChatId) return@runOnUiThread
                showPlusPanel = false
                updatePlusPanelVisibility(true)
                updateComposerFocusState(true)
                binding.etComposer.visibility = View.VISIBLE
                binding.etComposer.requestFocus()
                showKeyboard(binding.etComposer)
            }
        }
    }

    internal fun renderPendingInputFiles() {
        // Cards are rebuilt from scratch on every change, so each remove button's captured index
        // matches the list as it was rendered.
        binding.pendingFileContainer.removeAllViews()
        if (pendingInputFiles.isEmpty()) {
            binding.pendingFileScroll.visibility = View.GONE
            updateActionButton()
            return
        }
        val inflater = LayoutInflater.from(this)
        pendingInputFiles.forEachIndexed { index, file ->
            val cardView = inflater.inflate(R.layout.item_model_chat_pending_file, binding.pendingFileContainer, false)
            val ivFileIcon = cardView.findViewById<ImageView>(R.id.ivFileIcon)
            val tvFileName = cardView.findViewById<TextView>(R.id.tvFileName)
            val tvFileMeta = cardView.findViewById<TextView>(R.id.tvFileMeta)
            val btnRemove = cardView.findViewById<ImageView>(R.id.btnRemove)
            FileIconHelper.loadIcon(ivFileIcon, file.fileName)
            tvFileName.text = file.fileName
            tvFileMeta.text = buildString {
                append(FileIconHelper.formatSize(file.fileSizeBytes).ifBlank { "文件" })
                // A non-blank docId adds an uploaded tag after the size.
                if (file.docId.isNotBlank()) append("  已上传")
            }
            // Removing deletes the cache copy, drops the entry and renders again.
            btnRemove.setOnClickListener {
                deletePendingLocalFile(file)
                pendingInputFiles.removeAt(index)
                renderPendingInputFiles()
            }
            binding.pendingFileContainer.addView(cardView)
        }
        binding.pendingFileScroll.visibility = View.VISIBLE
        // Scrolls after layout, so the newest card at the right end is visible.
        binding.pendingFileScroll.post { binding.pendingFileScroll.fullScroll(View.FOCUS_RIGHT) }
        updateActionButton()
    }

    /**
     * Deletes the staged cache copy when a path exists; any failure is ignored.
     */
    private fun deletePendingLocalFile(file: PendingInputFile) {
        val path = file.localPath.takeIf { it.isNotBlank() } ?: return
        runCatching {
            val target = File(path)
            if (target.exists()) {
                target.delete()
            }
        }
    }

    /**
     * Serializes the prepared files as the userFiles array of the stream request.
     */
    private fun buildUserFilesPayload(files: List<PreparedModelChatFile>): JSONArray {
        return JSONArray().apply {
            files.forEach {
                put(JSONObject().apply {
                    put("name", it.name)
                    put("ext", it.ext)
                    put("size", it.size)
                    put("docId", it.docId)
                })
            }
        }
    }

    internal fun uploadImageAsPendingFile(
        chatId: String,
        uri: android.net.Uri,
        mimeTypeHint: String
    ): PendingInputFile {
        // The fallback name uses the MIME type's extension, or jpg when unknown. Example:
        // image/png with no display name gives a time-stamped name ending in .png.
        val fileName = resolveDisplayName(uri).ifBlank {
            val ext = extensionFromMime(mimeTypeHint).ifBlank { "jpg" }
            "图片_${System.currentTimeMillis()}.$ext"
        }
        return uploadUriAsPendingFile(
            chatId = chatId,
            uri = uri,
            fileNameHint = fileName,
            mimeTypeHint = mimeTypeHint.ifBlank { "image/jpeg" }
        )
    }

    internal fun uploadUriAsPendingFile(
        chatId: String,
        uri: android.net.Uri,
        fileNameHint: String,
        mimeTypeHint: String
    ): PendingInputFile {
        // The name comes from the hint, otherwise the display name, otherwise upload.bin.
        val fileName = fileNameHint.ifBlank { resolveDisplayName(uri).ifBlank { "upload.bin" } }
        // The resolver's MIME type wins over the hint; when both are blank the generic binary type
        // is used.
        val mimeType = contentResolver.getType(uri).orEmpty().ifBlank { mimeTypeHint.ifBlank { "application/octet-stream" } }
        // The whole file is read into memory for the multipart upload.
        val fileData = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("读取文件失败")
        // The upload happens before the cache copy, so a failed upload leaves no cache file
        // behind.
        val uploaded = uploadModelFile(chatId, fileName, mimeType, fileData)
        val resolvedName = uploaded.fileName.ifBlank { fileName }
        // Server values win when present. A server size of 0 falls back to the number of bytes
        // read.
        val resolvedSize = if (uploaded.size > 0L) uploaded.size else fileData.size.toLong()
        val resolvedMime = uploaded.mime.ifBlank { mimeType }
        val resolvedExt = uploaded.fileExtension.ifBlank { fileName.substringAfterLast('.', "").trim().lowercase() }
        // The URI is opened a second time to make the cache copy that the pending entry points to.
        return PendingInputFile(
            resolvedName,
            resolvedSize,
            resolvedMime,
            resolvedExt,
            uploaded.docId,
            copyUriToCache(uri, fileName).absolutePath
        )
    }

    private fun resolveDisplayName(uri: android.net.Uri): String {
        // Prefers the provider's display name; otherwise the last segment of the URI path is used.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index).orEmpty().trim()
            }
        }
        return uri.lastPathSegment.orEmpty().substringAfterLast('/').trim()
    }

    private fun extensionFromMime(mimeType: String): String {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty()
    }

    @Throws(IOException::class)
    private fun copyUriToCache(uri: Uri, fileName: String): File {
        val safeFileName = fileName.ifBlank { "upload_${System.currentTimeMillis()}" }
        // Cache names carry the current time as a prefix, so repeated picks of the same name don't
        // overwrite each other.
        val cacheFile = File(cacheDir, "model_input_${System.currentTimeMillis()}_$safeFileName")
        contentResolver.openInputStream(uri)?.use { input ->
            cacheFile.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: error("缓存文件失败")
        return cacheFile
    }

    /**
     * Resolves a file to a local URI in this order: local paths from the payload, an absolute
     * path, an existing content or file URI, then a download from an http(s) URL or a refreshed
     * one, with one retry through a refreshed URL. Returns null when every step fails.
     */
    @Throws(IOException::class)
    internal fun resolveModelFileUri(urlStr: String, fileName: String, payloadJson: String = ""): Uri? {
        Log.d(
            modelFileDebugTag,
            "resolveModelFileUri start fileName=$fileName url=$urlStr payload=${payloadJson.take(300)}"
        )
        resolveFavoriteLocalFileUri(payloadJson)?.let {
            Log.d(modelFileDebugTag, "resolveModelFileUri hitFavoriteLocal fileName=$fileName uri=$it")
            return it
        }
        // An absolute path resolves only if the file exists.
        if (urlStr.startsWith("/")) {
            val file = File(urlStr)
            Log.d(modelFileDebugTag, "resolveModelFileUri directPath fileName=$fileName exists=${file.exists()} uri=${if (file.exists()) Uri.fromFile(file) else null}")
            return if (file.exists()) Uri.fromFile(file) else null
        }
        // content and file URIs are returned without checking that they exist.
        if (urlStr.startsWith("content://") || urlStr.startsWith("file://")) {
            val direct = Uri.parse(urlStr)
            Log.d(modelFileDebugTag, "resolveModelFileUri directContent fileName=$fileName uri=$direct")
            return direct
        }
        val directUrl = when {
            urlStr.startsWith("http://") || urlStr.startsWith("https://") -> urlStr
            else -> refreshFavoriteFileUrl(payloadJson) ?: ""
        }
        Log.d(modelFileDebugTag, "resolveModelFileUri remoteCandidate fileName=$fileName directUrl=$directUrl")
        if (directUrl.startsWith("http://") || directUrl.startsWith("https://")) {
            val direct = downloadRemoteModelFile(directUrl, fileName)
            if (direct != null) return direct
            // If the direct download fails and a payload exists, a server-refreshed URL is tried
            // once, with the stored URL excluded.
            if (payloadJson.isNotBlank()) {
                val refreshedUrl = refreshFavoriteFileUrl(payloadJson, allowDirect = false).orEmpty()
                Log.d(modelFileDebugTag, "resolveModelFileUri retryWithRefreshedUrl fileName=$fileName refreshedUrl=$refreshedUrl")
                if (refreshedUrl.startsWith("http://") || refreshedUrl.startsWith("https://")) {
                    val refreshed = downloadRemoteModelFile(refreshedUrl, fileName)
                    if (refreshed != null) return refreshed
                }
            }
        }
        Log.w(modelFileDebugTag, "resolveModelFileUri unresolved fileName=$fileName url=$urlStr")
        return null
    }

    @Throws(IOException::class)
    private fun downloadRemoteModelFile(url: String, fileName: String): Uri? {
        // Downloads go to a randomly named file in a cache subfolder, keeping the extension from
        // the name, or bin.
        val outputDir = File(cacheDir, "model_file_picker_cache").apply { mkdirs() }
        val extension = fileName.substringAfterLast('.', "").ifBlank { "bin" }
        val targetFile = File(outputDir, "${UUID.randomUUID()}.$extension")
        // Session headers are sent only to URLs on the backend's host and scheme.
        val sendSession = sessionToken.isNotBlank() && isBackendUrl(url)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 60_000
            // With the session attached, a redirect is followed by hand so the token stays on the backend.
            instanceFollowRedirects = !sendSession
            if (sendSession) {
                setRequestProperty("Authorization", "Bearer $sessionToken")
                setRequestProperty("Cookie", "lc_session=$sessionToken")
            }
        }
        return try {
            val code = connection.responseCode
            Log.d(modelFileDebugTag, "downloadRemoteModelFile response fileName=$fileName code=$code target=${targetFile.absolutePath} url=$url")
            // A redirect is followed by recursion, with the Location resolved against the current
            // URL. The nested call checks again whether that URL gets the session headers.
            if (sendSession && code in 300..399) {
                val location = connection.getHeaderField("Location").orEmpty()
                if (location.isBlank()) return null
                return downloadRemoteModelFile(URL(URL(url), location).toString(), fileName)
            }
            // Any other non-2xx status gives null instead of an error.
            if (code !in 200..299) return null
            connection.inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            Log.d(modelFileDebugTag, "downloadRemoteModelFile success fileName=$fileName path=${targetFile.absolutePath} size=${targetFile.length()}")
            Uri.fromFile(targetFile)
        } finally {
            // The connection is closed on every path, including after a redirect's nested call
            // returns.
            connection.disconnect()
        }
    }

    /**
     * Compares the host ignoring case and the scheme exactly. A URL that fails to parse counts as
     * not belonging to the backend.
     */
    private fun isBackendUrl(url: String): Boolean {
        return runCatching {
            val backend = URL(AuthBackendConfig.baseUrl(this))
            val target = URL(url)
            target.host.equals(backend.host, ignoreCase = true) && target.protocol == backend.protocol
        }.getOrDefault(false)
    }

    private fun resolveFavoriteLocalFileUri(payloadJson: String): Uri? {
        if (payloadJson.isBlank()) return null
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        // Returns the first of localPath or fileLocalPath that names an existing file.
        listOf(
            payload.optString("localPath").trim(),
            payload.optString("fileLocalPath").trim()
        ).firstOrNull { it.isNotBlank() && File(it).exists() }?.let {
            Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri directPath hit=$it")
            return Uri.fromFile(File(it))
        }

        // A relative path is tried under three base folders in turn, each through fileInsideBase
        // so it cannot leave that base.
        val relativePath = payload.optString("localRelativePath").trim()
        if (relativePath.isNotBlank()) {
            val filesHit = fileInsideBase(filesDir.parentFile?.parentFile ?: filesDir, relativePath.trimStart(*charArrayOf()))
            if (filesHit != null && filesHit.exists()) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri relative files hit=${filesHit.absolutePath}")
                return Uri.fromFile(filesHit)
            }
            val externalHit = fileInsideBase(getExternalFilesDir(null) ?: filesDir, relativePath.trimStart(*charArrayOf()))
            if (externalHit != null && externalHit.exists()) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri relative external hit=${externalHit.absolutePath}")
                return Uri.fromFile(externalHit)
            }
            val storageHit = fileInsideBase(Environment.getExternalStorageDirectory(), relativePath.trimStart(*charArrayOf()))
            if (storageHit != null && storageHit.exists()) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri relative storage hit=${storageHit.absolutePath}")
                return Uri.fromFile(storageHit)
            }
        }

        // Last fallback: a cached media file for the message in the current user's folder, whose
        // name starts with the message id followed by _file.
        val messageId = payload.optString("messageId").trim()
        if (messageId.isNotBlank()) {
            // Slashes become underscores, so each id stays a single path segment.
            val safeUserId = AuthSessionStore.currentUserId(this).replace("/", "_")
            val safeMessageId = messageId.replace("/", "_")
            val cacheHit = File(cacheDir, "im_media_cache/$safeUserId")
                .listFiles()
                ?.firstOrNull { it.name.startsWith("${safeMessageId}_file.") }
            if (cacheHit != null) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri messageCache hit=${cacheHit.absolutePath}")
                return Uri.fromFile(cacheHit)
            }
        }
        Log.d(
            modelFileDebugTag,
            "resolveFavoriteLocalFileUri miss directLocal=${payload.optString("localPath")} fileLocal=${payload.optString("fileLocalPath")} relative=${payload.optString("localRelativePath")} messageId=$messageId"
        )
        return null
    }

    @Throws(IOException::class)
    private fun refreshFavoriteFileUrl(payloadJson: String, allowDirect: Boolean = true): String? {
        if (payloadJson.isBlank()) return null
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        val direct = payload.optString("fileUrl").trim()
        // With allowDirect, an http(s) fileUrl in the payload is returned as it is, without a
        // request. resolveModelFileUri passes false on its retry to force a server lookup.
        if (allowDirect && (direct.startsWith("http://") || direct.startsWith("https://"))) return direct
        val ossKey = payload.optString("").trim().ifBlank {
            runCatching {
                Uri.parse(direct).path.orEmpty().removePrefix("/").trim()
            }.getOrDefault("")
        }
        val conversationId = payload.optString("conversationId").trim().ifBlank {
            deriveConversationIdFromOssKey(ossKey)
        }
        val mimeType = payload.optString("mimeType")
        val thumbnailOssKey = payload.optString("thumbnailOssKey")
        Log.d(
            modelFileDebugTag,
            "refreshFavoriteFileUrl payload conversationId=$conversationId$ossKey direct=$direct mimeType=$mimeType thumbnailOssKey=$thumbnailOssKey"
        )
        if (conversationId.isBlank() || ossKey.isBlank()) {
            Log.w(modelFileDebugTag, "refreshFavoriteFileUrl missingParams conversationId=$conversationId$ossKey")
            return null
        }
        val connection = openApiConnection("/api/im/media/url", "POST")
        connection.doOutput = true
        return try {
            val requestBody = JSONObject().apply {
                put("conversationId", conversationId)
                put("", ossKey)
                put("thumbnailOssKey", payload.optString("thumbnailOssKey"))
                put("mimeType", payload.optString("mimeType"))
            }
            Log.d(modelFileDebugTag, "refreshFavoriteFileUrl request=$requestBody")
            connection.outputStream.use { it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) }
            val response = readJsonResponse(connection)
            Log.d(modelFileDebugTag, "refreshFavoriteFileUrl response=$response")
            val json = JSONObject(response)
            if (!json.optBoolean("", false)) null else json.optString("fileUrl").trim().ifBlank { null }
        } catch (e: Exception) {
            Log.e(modelFileDebugTag, "refreshFavoriteFileUrl failed", e)
            // Errors during the lookup are logged and turned into null, so the caller moves on to
            // its next option.
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun fileInsideBase(base: File, relativePath: String): File? {
        return runCatching {
            // Canonical paths resolve .. and links before the prefix check. Example: base
            // /data/app with ../other gives /data/other, which is outside and returns null, while
            // files/a.pdf gives /data/app/files/a.pdf.
            val baseDir = base.canonicalFile
            val candidate = File(baseDir, relativePath).canonicalFile
            // The separator after the base path stops a sibling such as /data/app2 from passing as
            // inside /data/app.
            if (candidate.path == baseDir.path || candidate.path.startsWith(baseDir.path + File.separator)) candidate else null
        }.getOrNull()
    }

    private fun deriveConversationIdFromOssKey(ossKey: String): String {
        if (ossKey.isBlank()) return ""
        val parts = ossKey.split(*charArrayOf()).filter { it.isNotBlank() }
        return if (parts.size >= 2 && parts.first() == "") parts[1].trim() else ""
    }

    private fun uploadModelFile(
        chatId: String,
        fileName: String,
        mimeType: String,
        fileData: ByteArray
    ): UploadedModelFile {
        // A random boundary per upload. The body is the chatId field, the file part and the
        // closing boundary, in that order.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val connection = openApiConnection("/api/chat/upload", "POST")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            connection.outputStream.use { output ->
                appendMultipartField(output, boundary, "chatId", chatId)
                appendMultipartFile(output, boundary, "file", fileName, mimeType, fileData)
                output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            // Reads the error stream on failure, so the server's message becomes the exception
            // text, with the status code as the fallback.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (code !in 200..299) {
                throw IllegalStateException(body.ifBlank { "文件上传失败($code)" })
            }
            return parseUploadedModelFile(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun parseUploadedModelFile(body: String): UploadedModelFile {
        // A blank body parses as an empty object and fails the ok check.
        val obj = if (body.isBlank()) JSONObject() else JSONObject(body)
        if (!obj.optBoolean("ok", false)) {
            throw IllegalStateException(obj.optString("message").ifBlank { "文件上传失败" })
        }
        // docId falls back to id, and having neither fails the upload.
        val docId = obj.optString("docId").trim().ifBlank { obj.optString("id").trim() }
        if (docId.isBlank()) {
            throw IllegalStateException("文件上传缺少 docId")
        }
        // sizeBytes may arrive as a number or a numeric string. Anything else becomes 0, which
        // callers replace with the local size.
        return UploadedModelFile(
            obj.optString("name").trim().ifBlank { "upload.bin" },
            obj.optString("ext").trim().lowercase(),
            docId,
            obj.optString("mime").trim(),
            when (val raw = obj.opt("sizeBytes")) {
                is Number -> raw.toLong()
                is String -> raw.toLongOrNull() ?: 0L
                else -> 0L
            }
        )
    }

    /**
     * Entries already uploaded reuse their docId. The others are uploaded from their cache copy,
     * and a missing copy fails the whole send.
     */
    private fun prepareModelChatFilesForRequest(files: List<PendingInputFile>): List<PreparedModelChatFile> {
        return files.map { item ->
            if (item.docId.isNotBlank()) {
                Log.d(modelFileDebugTag, "prepareModelChatFile reuseDocId name=${item.fileName} docId=${item.docId}")
                PreparedModelChatFile(
                    item.fileName,
                    item.fileExtension,
                    item.fileSizeBytes,
                    item.docId
                )
            } else {
                val file = item.localPath.takeIf { it.isNotBlank() }?.let { File(it) }
                if (file == null || !file.exists()) {
                    Log.e(modelFileDebugTag, "prepareModelChatFile missingLocal name=${item.fileName} local=${item.localPath}")
                    throw IllegalStateException("文件不存在，无法上传")
                }
                Log.d(modelFileDebugTag, "prepareModelChatFile uploadLocal name=${item.fileName} path=${file.absolutePath} size=${file.length()}")
                // Uploads under the value currentChatId has when this worker thread reads it.
                val uploaded = uploadModelFile(
                    chatId = currentChatId,
                    fileName = item.fileName,
                    mimeType = item.mimeType.ifBlank { "application/octet-stream" },
                    fileData = file.readBytes()
                )
                Log.d(modelFileDebugTag, "prepareModelChatFile uploaded name=${uploaded.fileName} docId=${uploaded.docId} size=${uploaded.size}")
                PreparedModelChatFile(
                    uploaded.fileName.ifBlank { item.fileName },
                    uploaded.fileExtension.ifBlank { item.fileExtension },
                    if (uploaded.size > 0L) uploaded.size else item.fileSizeBytes,
                    uploaded.docId
                )
            }
        }
    }

    private fun extractCombinedTextFromModelFiles(
        files: List<PreparedModelChatFile>,
        assistantMsgId: String
    ): String {
        // No files means no request and empty text.
        if (files.isEmpty()) return ""
        val connection = openApiConnection("/api/chat/extract-batch", "POST")
        connection.doOutput = true
        try {
            // A single batch request lists every docId with its name.
            val payload = JSONObject().apply {
                val filesArr = JSONArray()
                files.forEach { file ->
                    filesArr.put(JSONObject().apply {
                        put("docId", file.docId)
                        put("name", file.name)
                    })
                }
                put("files", filesArr)
            }
            Log.d(modelFileDebugTag, "extractCombinedText request=$payload")
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val body = readJsonResponse(connection)
            Log.d(modelFileDebugTag, "extractCombinedText response=$body")
            val obj = JSONObject(body)
            // The ok flag decides success, and the server's message, if any, becomes the error.
            if (!obj.optBoolean("ok", false)) {
                throw IllegalStateException(obj.optString("message").ifBlank { "文档解析失败" })
            }
            // Posts a progress step to the placeholder before the text is returned.
            runOnUiThread {
                appendAssistantStep(assistantMsgId, "文档解析完成，正在整合信息思考回答...")
            }
            return obj.optString("combinedText").trim().also {
                Log.d(modelFileDebugTag, "extractCombinedText done length=${it.length}")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Example: typed text plus extracted content gives the text, a blank line, a fixed instruction
     * line, a blank line and the content. With no typed text, the extracted content alone is sent.
     */
    private fun finalModelRequestContent(userInput: String, extractedText: String): String {
        return when {
            userInput.isBlank() -> extractedText
            extractedText.isBlank() -> userInput
            else -> "$userInput\n\n下面是用户本次上传的文件内容，请一并参考：\n\n$extractedText"
        }
    }

    private fun appendMultipartField(
        output: OutputStream,
        boundary: String,
        name: String,
        value: String
    ) {
        // Each part is a boundary line, a disposition header, a blank line, the value and a
        // closing CRLF.
        output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
        output.write(value.toByteArray(Charsets.UTF_8))
        output.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun appendMultipartFile(
        output: OutputStream,
        boundary: String,
        name: String,
        fileName: String,
        mimeType: String,
        data: ByteArray
    ) {
        output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        // Quote, CR and LF in the file name are percent-encoded, so the header line stays intact.
        // Example: a"b.txt is sent as a%22b.txt.
        val headerFileName = fileName.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
        output.write(
            "Content-Disposition: form-data; name=\"$name\"; filename=\"$headerFileName\"\r\n"
                .toByteArray(Charsets.UTF_8)
        )
        output.write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
        output.write(data)
        output.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun renderCurrentConversation(
        forceScrollToBottom: Boolean = false,
        fromStreamUpdate: Boolean = false
    ) {
        val messages = ModelChatLocalStore.loadMessages(this, currentChatId)
        messageAdapter.updateSelfAvatar(selfAvatarBitmap)
        messageAdapter.submitMessages(messages)
        updateWelcomeOverlay(messages)
        // Scrolls when forced, during a streaming update with auto-scroll on, or when the user is
        // already near the bottom.
        if (forceScrollToBottom || (fromStreamUpdate && streamingAutoScroll) || shouldAutoScrollModelToBottom()) {
            scheduleScrollToBottom()
        }
    }

    private fun applyMessageListBottomInset(keyboardBottomInset: Int) {
        val inputToolboxHeight = binding.bottomArea.height
        // Same reserve formula as the insets listener: keyboard plus composer height plus 20 dp.
        val bottomReserved = keyboardBottomInset + inputToolboxHeight + dpInt(20)
        applyMessageListBottomInsetNow(bottomReserved)
    }

    private fun applyMessageListBottomInsetNow(bottomReserved: Int) {
        if (lastMessageListBottomInset == bottomReserved) return
        lastMessageListBottomInset = bottomReserved
        binding.rvMessages.setPadding(
            binding.rvMessages.paddingLeft,
            binding.rvMessages.paddingTop,
            binding.rvMessages.paddingRight,
            bottomReserved
        )
    }

    private fun scrollMessagesToBottom(force: Boolean = false) {
        val recyclerView = binding.rvMessages
        val itemCount = messageAdapter.itemCount
        // An empty list does nothing.
        if (itemCount <= 0) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val lastPosition = itemCount - 1
        // Runs after layout, so the last item's view and height are current.
        recyclerView.post {
            // Align the last item's bottom with the list's padded bottom edge
            val lastView = layoutManager.findViewByPosition(lastPosition)
            // Example: a 2000 px list with 1062 px of bottom padding and a 300 px last item gives
            // offset 638, which puts the item's bottom at 938 px, the top edge of the reserved
            // area. If the view is not laid out yet, offset 0 brings its top to the top of the
            // list.
            val offset = if (lastView != null) {
                recyclerView.height - recyclerView.paddingBottom - lastView.height
            } else {
                0
            }
            layoutManager.scrollToPositionWithOffset(lastPosition, offset)
        }
    }

    private fun requestStickyScrollToBottom() {
        scheduleScrollToBottom()
    }

    private fun scheduleScrollToBottom() {
        // Coalesces requests: only one runnable is queued until it runs.
        if (scrollToBottomPosted) return
        scrollToBottomPosted = true
        pendingStickyScrollToBottom = true
        binding.rvMessages.post {
            scrollToBottomPosted = false
            pendingStickyScrollToBottom = false
            scrollMessagesToBottom(force = true)
        }
    }

    private fun shouldAutoScrollModelToBottom(): Boolean {
        return isMessageListNearBottom()
    }

    private fun scrollMessagesToTop() {
        if (messageAdapter.itemCount <= 0) {
            return
        }
        // Stops any fling first, so the fling does not carry the list away from the top.
        binding.rvMessages.stopScroll()
        messageLayoutManager.scrollToPositionWithOffset(0, 0)
    }

    private fun isMessageListNearBottom(): Boolean {
        // Near the bottom when less than 80dp of scroll range remains below the visible area.
        val recyclerView = binding.rvMessages
        val range = recyclerView.computeVerticalScrollRange()
        if (range <= 0) {
            return true
        }
        val offset = recyclerView.computeVerticalScrollOffset()
        val visibleHeight = recyclerView.height - recyclerView.paddingBottom
        // Example: range 5000, offset 3000 and visible height 1900 leave 100 px below. At density
        // 3, 80 dp is 240 px, so the list counts as near the bottom. An unmeasured list (range 0)
        // also counts as near.
        return range - (offset + visibleHeight) < dpInt(80)
    }

    private fun renderHistory() {
        // Renders local history rows filtered by the current search query.
        val query = binding.etDrawerSearch.text?.toString().orEmpty().trim()
        // The title match ignores case. A blank query shows all rows, and the empty-state text
        // switches between no history and no results.
        val rows = ModelChatLocalStore.loadSessionPreviews(this)
            .filter { query.isEmpty() || it.title.contains(query, ignoreCase = true) }
        binding.tvDrawerHistoryTitle.text = if (query.isEmpty()) "历史对话" else "搜索结果"
        binding.tvDrawerEmpty.text = if (query.isEmpty()) "暂无历史对话" else "没有找到相关历史对话"
        binding.tvDrawerEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        binding.rvDrawerHistory.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        historyAdapter.submitRows(rows, currentChatId)
    }

    private fun openDrawer() {
        dismissComposerInteractions()
        // Each open pulls the session list from the server in the background.
        refreshSessionsFromCloud()
        drawerOpen = true
        updateDrawerHistoryBottomInset(currentKeyboardBottomInset)
        binding.scrim.visibility = View.VISIBLE
        binding.scrim.alpha = 0f
        // Slides by the drawer's fixed width, or by 286 dp when its width is not a fixed size.
        val width = binding.drawerContainer.layoutParams.width.takeIf { it > 0 }?.toFloat() ?: dp(286)
        binding.drawerContainer.animate().translationX(0f).setDuration(260).start()
        binding.contentHost.animate().translationX(width).setDuration(260).start()
        binding.scrim.animate().alpha(1f).setDuration(260).start()
    }

    private fun closeDrawer() {
        drawerOpen = false
        binding.etDrawerSearch.clearFocus()
        hideKeyboard(binding.etDrawerSearch)
        updateDrawerHistoryBottomInset(0)
        val width = binding.drawerContainer.layoutParams.width.takeIf { it > 0 }?.toFloat() ?: dp(286)
        binding.drawerContainer.animate().translationX(-width).setDuration(220).start()
        binding.contentHost.animate().translationX(0f).setDuration(220).start()
        // The scrim is hidden at the end only if the drawer was not reopened meanwhile.
        binding.scrim.animate().alpha(0f).setDuration(220).withEndAction {
            if (!drawerOpen) {
                binding.scrim.visibility = View.GONE
            }
        }.start()
    }

    private fun updateDrawerHistoryBottomInset(keyboardBottomInset: Int) {
        // Pads the history list above the keyboard only while the drawer search field has focus.
        val bottomInset = if (!drawerOpen) {
            dpInt(16)
        } else if (binding.etDrawerSearch.hasFocus()) {
            maxOf(dpInt(16), keyboardBottomInset + dpInt(12))
        } else {
            dpInt(16)
        }
        // Example: an 852 px keyboard plus 12 dp at density 3 (36 px) gives 888 px. Without search
        // focus the padding stays at 16 dp.
        if (binding.rvDrawerHistory.paddingBottom != bottomInset) {
            binding.rvDrawerHistory.updatePadding(bottom = bottomInset)
        }
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // Explicitly shows the soft keyboard for the given view.
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Posted so the request runs after the view's pending focus change has been handled.
        view.post {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboardAndClearComposerFocus() {
        // Hides the IME and moves focus from the composer to the root view.
        binding.etComposer.clearFocus()
        hideKeyboard(binding.etComposer)
        binding.root.requestFocus()
    }

    private fun dismissComposerInteractions() {
        // Closes the outgoing text menu, the keyboard and the plus panel.
        dismissOutgoingTextMenu()
        hideKeyboardAndClearComposerFocus()
        showPlusPanel = false
        updateComposerFocusState(false)
        updatePlusPanelVisibility(false)
    }

    fun presentOutgoingTextMenu(message: ModelChatMessage, sourceView: View) {
        // Adds a copy/edit overlay above the pressed outgoing text bubble.
        dismissOutgoingTextMenu()
        // Converts screen coordinates into the root view's frame, where the overlay is added.
        // Example: a bubble at screen y 800 under a root at y 72 gets an anchor top of 728.
        val sourceLocation = IntArray(2)
        sourceView.getLocationOnScreen(sourceLocation)
        val rootLocation = IntArray(2)
        binding.root.getLocationOnScreen(rootLocation)
        val sourceFrame = Rect(
            sourceLocation[0],
            sourceLocation[1],
            sourceLocation[0] + sourceView.width,
            sourceLocation[1] + sourceView.height
        )
        val rootFrame = Rect(
            rootLocation[0],
            rootLocation[1],
            rootLocation[0] + binding.root.width,
            rootLocation[1] + binding.root.height
        )
        val anchorRect = Rect(
            sourceFrame.left - rootFrame.left,
            sourceFrame.top - rootFrame.top,
            sourceFrame.right - rootFrame.left,
            sourceFrame.bottom - rootFrame.top
        )
        val sourceListFrame = Rect()
        // The list's visible rect, used as the area the overlay may present in.
        binding.rvMessages.getGlobalVisibleRect(sourceListFrame)
        // 把消息列表也换算成叠层坐标。
        val listRoot = Rect(
            sourceListFrame.left - rootFrame.left,
            sourceListFrame.top - rootFrame.top,
            sourceListFrame.right - rootFrame.left,
            sourceListFrame.bottom - rootFrame.top
        )
        val overlay = FriendChatMessageMenuOverlay(
            context = this@ModelChatActivity,
            anchorRect = anchorRect,
            presentationRect = listRoot,
            actions = listOf(FriendChatMenuAction.COPY, FriendChatMenuAction.EDIT_TEXT)
        )
        overlay.onAction = { action ->
            // Routes menu actions to the copy and edit flows.
            when (action) {
                FriendChatMenuAction.COPY -> copyOutgoingTextMessage(message)
                FriendChatMenuAction.EDIT_TEXT -> editOutgoingTextMessage(message)
                else -> Unit
            }
        }
        overlay.onDismiss = {
            // Clears the owned overlay reference when the menu finishes dismissing.
            if (outgoingTextMenuOverlay === overlay) {
                outgoingTextMenuOverlay = null
            }
        }
        // Stored before the overlay is added. onDismiss clears it only if it still refers to this
        // overlay.
        outgoingTextMenuOverlay = overlay
        binding.root.addView(overlay)
    }

    private fun dismissOutgoingTextMenu(): Boolean {
        val overlay = outgoingTextMenuOverlay ?: return false
        // Cleared before dismissing, so the overlay's onDismiss finds a different reference and
        // leaves it alone.
        outgoingTextMenuOverlay = null
        overlay.dismissOverlay()
        return true
    }

    private fun showCapabilityToast(name: String) {
        Toast.makeText(this, "$name 功能稍后接入", Toast.LENGTH_SHORT).show()
    }

    private fun updateWelcomeOverlay(messages: List<ModelChatMessage>) {
        val showWelcome = messages.isEmpty()
        binding.welcomeOverlay.visibility = if (showWelcome) View.VISIBLE else View.GONE
        if (!showWelcome) return
        val name = AuthSessionStore.currentDisplayName(this).trim()
        // Greets by display name unless the name is blank or equals the default self label.
        binding.tvWelcomeGreeting.text = if (name.isNotEmpty() && name != "我") {
            "有什么可以帮您的？$name"
        } else {
            "有什么可以帮您的？"
        }
        updateWelcomeOverlayLayout()
    }

    private fun updateWelcomeOverlayLayout() {
        if (binding.welcomeOverlay.visibility != View.VISIBLE) {
            return
        }
        // Posted so view heights are measured before centering.
        binding.welcomeOverlay.post {
            if (binding.welcomeOverlay.visibility != View.VISIBLE) return@post
            val minTopPadding = dpInt(24)
            val bottomInset = currentKeyboardBottomInset.coerceAtLeast(0)
            val viewportHeight = (binding.welcomeOverlay.height - bottomInset).coerceAtLeast(0)
            val logoHeight = binding.ivWelcomeLogo.height
            val greetingHeight = binding.tvWelcomeGreeting.height
            val greetingMargin = (binding.tvWelcomeGreeting.layoutParams as? LinearLayout.LayoutParams)?.topMargin.orZero()
            val contentHeight = logoHeight + greetingHeight + greetingMargin
            // Centers the logo and greeting in the space above the keyboard, at least 24 dp from
            // the top. Example: a 2000 px overlay, an 852 px keyboard and 400 px of content give
            // (1148 − 400) / 2 = 374 px.
            val topPadding = ((viewportHeight - contentHeight) / 2).coerceAtLeast(minTopPadding)
            binding.welcomeOverlay.setPadding(
                binding.welcomeOverlay.paddingLeft,
                topPadding,
                binding.welcomeOverlay.paddingRight,
                bottomInset
            )
            binding.welcomeOverlay.translationY = 0f
        }
    }

    private fun Int?.orZero(): Int = this ?: 0

    private fun bindRawSvg(view: ImageView, rawRes: Int) {
        runCatching {
            resources.openRawResource(rawRes).use { input ->
                val svg = SVG.getFromInputStream(input)
                val picture = svg.renderToPicture()
                // Draws through a software layer, and a resource that fails to parse leaves the
                // icon empty.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                view.setImageDrawable(PictureDrawable(picture))
            }
        }.onFailure {
            view.setImageDrawable(null)
        }
    }

    private fun refreshSessionsFromCloud() {
        if (sessionToken.isBlank()) return
        thread {
            val sessionResult = runCatching {
                val conn = openApiConnection("/api/chat/list", "GET")
                val json = JSONObject(readJsonResponse(conn))
                // A missing or false success flag fails with the server message.
                if (!json.optBoolean("success")) {
                    error(json.optString("message", "加载失败"))
                }
                // The array may sit at data, at items, or at data.items.
                val arr = json.optJSONArray("data")
                    ?: json.optJSONArray("items")
                    ?: json.optJSONObject("data")?.optJSONArray("items")
                    ?: JSONArray()
                val list = mutableListOf<ModelChatSessionPreview>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val chatId = item.optString("id").trim().ifBlank { item.optString("chatId").trim() }
                    val title = item.optString("title").trim().ifBlank { item.optString("name").trim() }
                    // Rows without an id or a title are skipped; the id falls back to chatId and
                    // the title to name.
                    if (chatId.isBlank() || title.isBlank()) continue
                    // The time falls back from updatedAt to createdAt to updated_at, and finally
                    // to now.
                    val updatedAt = parseIsoMillis(item.optString("updatedAt"))
                        ?: parseIsoMillis(item.optString("createdAt"))
                        ?: parseIsoMillis(item.optString("updated_at"))
                        ?: System.currentTimeMillis()
                    list.add(ModelChatSessionPreview(chatId, title, updatedAt))
                }
                // Newest first.
                list.sortedByDescending { it.updatedAt }
            }
            runOnUiThread {
                sessionResult.onSuccess { remote ->
                    val effective = resolveSessionPreviews(remote)
                    ModelChatLocalStore.replaceSessions(this, effective)
                    renderHistory()
                }.onFailure {
                    Log.e("ModelChatActivity", "refreshSessionsFromCloud failed", it)
                }
            }
        }
    }

    private fun refreshConversationFromCloud(chatId: String) {
        if (sessionToken.isBlank() || chatId.isBlank()) return
        thread {
            val conversationResult = runCatching {
                val conn = openApiConnection("/api/chat/$chatId", "GET")
                val json = JSONObject(readJsonResponse(conn))
                if (!json.optBoolean("success")) {
                    error(json.optString("message", "加载失败"))
                }
                // The chat may sit under data or item, and its messages under messages or
                // chat.messages.
                val data = json.optJSONObject("data") ?: json.optJSONObject("item") ?: JSONObject()
                val title = data.optString("title").trim()
                val updatedAt = parseIsoMillis(data.optString("updatedAt"))
                    ?: parseIsoMillis(data.optString("createdAt"))
                    ?: System.currentTimeMillis()
                val rows = data.optJSONArray("messages")
                    ?: data.optJSONObject("chat")?.optJSONArray("messages")
                    ?: JSONArray()
                // The cloud messages replace the local copy of this chat entirely.
                Triple(title, updatedAt, convertCloudMessages(chatId, rows))
            }
            runOnUiThread {
                conversationResult.onSuccess { (title, updatedAt, list) ->
                    ModelChatLocalStore.saveConversation(this, chatId, title, updatedAt, list)
                    // Renders the chat again only if it is still on screen.
                    if (currentChatId == chatId) {
                        renderCurrentConversation()
                    }
                    renderHistory()
                }.onFailure {
                    Log.e("ModelChatActivity", "refreshConversationFromCloud failed chatId=$chatId", it)
                }
            }
        }
    }

    private fun resolveSessionPreviews(remote: List<ModelChatSessionPreview>): List<ModelChatSessionPreview> {
        val local = ModelChatLocalStore.loadSessionPreviews(this)
        // Example: remote has chats B and C, and the current chat A exists only locally, so the
        // result is A, B and C sorted by time. If A is not stored locally either, the remote list
        // is used as it is.
        if (remote.any { it.chatId == currentChatId }) {
            return remote
        }
        // Keep the locally open session in the list even when the server does not return it
        val localCurrent = local.firstOrNull { it.chatId == currentChatId }
            ?: return remote
        return (listOf(localCurrent) + remote.filter { it.chatId != currentChatId })
            .sortedByDescending { it.updatedAt }
    }

    private fun buildForwardFilePayloadText(message: ModelChatMessage): String {
        // Serializes the file message as a JSON payload for forwarding
        return JSONObject()
            .put("v", 1)
            .put("kind", "file")
            .put("fileName", message.fileName.ifBlank { message.text }.ifBlank { "未命名文件" })
            .put("fileSize", FileIconHelper.formatSize(message.fileSizeBytes))
            .put("fileBytes", message.fileSizeBytes)
            .put("mimeType", message.mimeType.ifBlank { guessFileMimeType(message) })
            .put(
                "fileExtension",
                message.fileExtension.ifBlank {
                    message.fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT)
                }
            )
            .apply {
                // Locator fields are included only when they are not blank.
                message.fileUrl.takeIf { it.isNotBlank() }?.let { put("fileUrl", it) }
                message.docId.takeIf { it.isNotBlank() }?.let { put("docId", it) }
                message.ossKey.takeIf { it.isNotBlank() }?.let { put("ossKey", it) }
                message.localPath.takeIf { it.isNotBlank() }?.let { put("localPath", it) }
                message.fileLocalPath.takeIf { it.isNotBlank() }?.let { put("fileLocalPath", it) }
            }
            .toString()
    }

    /**
     * One more-menu row: the label, the icon resource, the red styling flag and the action run
     * after dismissal.
     */
    private data class ConversationMoreAction(
        val title: String,
        val iconRes: Int,
        val destructive: Boolean,
        val onClick: () -> Unit,
    )

    /**
     * Guesses the MIME type from the file name, falling back to the generic binary type.
     */
    private fun guessFileMimeType(fileMessage: ModelChatMessage): String {
        val fileName = fileMessage.fileName.ifBlank { fileMessage.text }
        val guess = URLConnection.guessContentTypeFromName(fileName)?.trim().orEmpty()
        return if (guess.isBlank()) "application/octet-stream" else guess
    }

    private fun convertCloudMessages(chatId: String, rows: JSONArray): List<ModelChatMessage> {
        val out = ArrayList<ModelChatMessage>()

        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // A missing role becomes assistant, and a missing id becomes the chat id plus the row
            // index.
            val role = row.optString("role").ifBlank { "assistant" }
            val rowId = row.optString("id").ifBlank { "$chatId-$i" }
            val createdAt = parseIsoMillis(row.optString("createdAt")) ?: System.currentTimeMillis()

            // Each row yields a text message when its content is not blank, then one file message
            // per file, all sharing the row's time. Example: row r1 with content and two files
            // gives r1, r1-file-0 and r1-file-1.
            val contentText = row.optString("content").trim()
            if (contentText.isNotEmpty()) {
                out.add(
                    ModelChatMessage(
                        id = rowId,
                        role = role,
                        msgType = "text",
                        text = contentText,
                        createdAt = createdAt,
                    )
                )
            }

            val files = row.optJSONArray("files") ?: continue
            for (j in 0 until files.length()) {
                val file = files.optJSONObject(j) ?: continue
                val fileName = file.optString("name").ifBlank { "未命名文件" }
                // The size is the first positive value among size, bytes and fileBytes, or 0.
                val fileBytes = file.optLong("size").takeIf { it > 0 }
                    ?: file.optLong("bytes").takeIf { it > 0 }
                    ?: file.optLong("fileBytes").takeIf { it > 0 }
                    ?: 0L
                val fileUrl = firstNonBlank(
                    file.optString("fileUrl"),
                    file.optString("ossFileUrl"),
                    file.optString("url"),
                    file.optString("downloadUrl"),
                    file.optString("downloadURL"),
                    file.optString("signedUrl"),
                )
                val docId = firstNonBlank(
                    file.optString("docId"),
                    file.optString("doc_id"),
                    file.optString("id"),
                )
                // The storage key falls back to the path of the file URL.
                val ossKey = firstNonBlank(
                    file.optString("ossKey"),
                    file.optString("oss_key"),
                    file.optString("key"),
                    file.optString("ooKey"),
                    extractOssKeyFromFileUrl(fileUrl),
                )
                val localPath = firstNonBlank(
                    file.optString("localPath"),
                    file.optString("path"),
                )
                val fileLocalPath = firstNonBlank(
                    file.optString("fileLocalPath"),
                    file.optString("localFilePath"),
                )
                val mimeType = firstNonBlank(
                    file.optString("mimeType"),
                    file.optString("mime"),
                    URLConnection.guessContentTypeFromName(fileName),
                )
                val fileExtension = firstNonBlank(
                    file.optString("fileExtension"),
                    file.optString("extension"),
                    fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT),
                )
                out.add(
                    ModelChatMessage(
                        id = "$rowId-file-$j",
                        role = role,
                        msgType = "file",
                        text = fileName,
                        fileName = fileName,
                        fileSizeBytes = fileBytes,
                        fileUrl = fileUrl,
                        docId = docId,
                        ossKey = ossKey,
                        localPath = localPath,
                        fileLocalPath = fileLocalPath,
                        mimeType = mimeType,
                        fileExtension = fileExtension,
                        createdAt = createdAt,
                    )
                )
            }
        }

        return out
    }

    /**
     * Returns the first value that is not blank, trimmed, or an empty string.
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            if (!value.isNullOrBlank()) return value.trim()
        }
        return ""
    }

    private fun extractOssKeyFromFileUrl(fileUrl: String): String {
        // Returns the URL's path without its leading slash; the query is not part of the path.
        if (fileUrl.isBlank()) return ""
        return runCatching {
            val uri = Uri.parse(fileUrl)
            (uri.path ?: "").trim().removePrefix("/")
        }.getOrDefault("")
    }

    private fun openApiConnection(path: String, method: String): HttpURLConnection {
        // Base URL plus path. The connection is not opened until it is first used.
        val url = URL(AuthBackendConfig.baseUrl(this) + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            useCaches = false
            // JSON headers are set for every method, including GET and DELETE.
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            // The token is sent both as a bearer header and as a session cookie.
            if (!sessionToken.isBlank()) {
                setRequestProperty("Authorization", "Bearer $sessionToken")
                setRequestProperty("Cookie", "lc_session=$sessionToken")
            }
        }
        return conn
    }

    private fun readJsonResponse(conn: HttpURLConnection): String {
        // On a non-2xx status the error stream is read, and its text becomes the exception
        // message, or HTTP plus the code when it is empty.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException(if (body.isNotBlank()) body else "HTTP ${conn.responseCode}")
        }
        return body
    }

    private fun parseIsoMillis(text: String?): Long? {
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Tries an instant ending in Z, then an ISO offset date-time, then a pattern with
        // milliseconds and a numeric zone without a colon. If all of them fail, the result is
        // null.
        return runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli() }
            .recoverCatching {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                fmt.parse(value)?.time ?: throw IllegalArgumentException("invalid")
            }
            .getOrNull()
    }

    private fun dp(value: Int): Float = value * resources.displayMetrics.density

    /**
     * Rounded to the nearest pixel. Example: 10 dp at density 2.75 is 27.5; adding 0.5 and
     * truncating gives 28.
     */
    internal fun dpInt(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun loadSelfAvatar() {
        val fallbackName = AuthSessionStore.currentDisplayName(this).ifBlank { "我" }
        // A drawn initial is set first, so there is always an avatar.
        val fallback = makeInitialAvatar(fallbackName, dpInt(45), dpInt(45))
        selfAvatarBitmap = fallback
        // Checked because messageAdapter is lateinit.
        if (::messageAdapter.isInitialized) messageAdapter.updateSelfAvatar(fallback)
        if (sessionToken.isBlank()) return

        val userId = AuthSessionStore.currentUserId(this)
        val profile = CurrentUserProfileSQLiteStore.getInstance(this).fetch(userId)
        val avatarUrl = profile?.avatarUrl?.trim().orEmpty()
        if (avatarUrl.isBlank()) return

        thread(name = "model-chat-self-avatar") {
            // Cache first: a cached image that decodes ends the work. Otherwise the avatar is
            // downloaded with a callback.
            val cachedBytes = friendAPIService.cachedAvatarData(this, avatarUrl)
            if (cachedBytes != null) {
                val cachedAvatar = decodeAvatar(cachedBytes, dpInt(45))
                if (cachedAvatar != null) {
                    selfAvatarBitmap = cachedAvatar
                    runOnUiThread { messageAdapter.updateSelfAvatar(cachedAvatar) }
                    return@thread
                }
            }
            friendAPIService.fetchAvatarData(this, sessionToken, avatarUrl, ModelChatLoadAvatarCallback(this))
        }
    }

    /**
     * Tries a raster decode first. Failing that, it treats the bytes as SVG text and renders them
     * into a square bitmap of the given size; if both fail it returns null.
     */
    internal fun decodeAvatar(bytes: ByteArray, sizePx: Int): Bitmap? {
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (raw != null) return raw
        return runCatching {
            val text = String(bytes, Charsets.UTF_8)
            val svg = SVG.getFromString(text)
            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            svg.renderToCanvas(canvas)
            bmp
        }.getOrNull()
    }

    private fun makeInitialAvatar(name: String, widthPx: Int, heightPx: Int): Bitmap {
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#5A72B6")
            style = Paint.Style.FILL
        }
        val radius = minOf(widthPx, heightPx) / 2f
        canvas.drawCircle(widthPx / 2f, heightPx / 2f, radius, circle)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = heightPx * 0.36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Uses the first character of the trimmed name, or the default self label when the name is
        // blank.
        val label = name.trim().ifBlank { "我" }.take(1)
        // A baseline that centers the glyph vertically: ascent is negative, so subtracting half of
        // descent plus ascent moves the baseline below the middle.
        val baseY = heightPx / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(label, widthPx / 2f, baseY, text)
        return bmp
    }

    /**
     * Longer replies flush less often: under 160 characters every 0.05 s, under 800 every 0.08 s,
     * under 1800 every 0.12 s, and otherwise every 0.18 s. Each flush loads and saves the whole
     * message list.
     */
    private fun modelStreamFlushInterval(accumulatedTextCount: Int): Double =
        when {
            accumulatedTextCount < 160 -> 0.05
            accumulatedTextCount < 800 -> 0.08
            accumulatedTextCount < 1800 -> 0.12
            else -> 0.18
        }

    /**
     * Upload result parsed from the server response; callers replace blank or zero fields with
     * local values.
     */
    private data class UploadedModelFile(
        val fileName: String,
        val fileExtension: String,
        val docId: String,
        val mime: String,
        val size: Long
    )

    /**
     * A file ready for the model request, always carrying a docId.
     */
    private data class PreparedModelChatFile(
        val name: String,
        val ext: String,
        val size: Long,
        val docId: String
    )

    /**
     * A staged attachment: the server docId plus the path of its local cache copy.
     */
    internal data class PendingInputFile(
        val fileName: String,
        val fileSizeBytes: Long,
        val mimeType: String,
        val fileExtension: String,
        val docId: String,
        val localPath: String
    )

    /**
     * Export bytes with their suggested name and MIME type. Because this is a data class with an
     * array field, equality compares the array by reference.
     */
    internal data class PendingExportFile(
        val bytes: ByteArray,
        val fileName: String,
        val mimeType: String
    )

}
