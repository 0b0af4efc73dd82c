package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.PopupWindow
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityModelChatBinding
import com.rennetro.app.model.FriendAPIService
import java.net.HttpURLConnection
import java.util.Locale
import kotlin.concurrent.thread

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    companion object {
        private const val KEY_PRIVATE_KB_ENABLED = "private_kb_enabled"
        private const val KEY_WEB_SEARCH_ENABLED = "web_search_enabled"

        fun createIntent(context: Context): Intent {
            return Intent(context, ModelChatActivity::class.java)
        }
    }

    private lateinit var binding: ActivityModelChatBinding
    private lateinit var friendAPIService: FriendAPIService
    private lateinit var repository: FriendChatRepository
    private lateinit var messageAdapter: ModelChatAdapter
    private lateinit var messageLayoutManager: LinearLayoutManager

    private var historyAdapter: ModelChatHistoryAdapter? = null
    private var drawerOpen = false
    private var currentChatId: String = ""
    private var showPlusPanel: Boolean = false
    private var selfAvatarBitmap: Bitmap? = null

    private var sessionToken: String = ""

    @Volatile
    private var modelStreamRunning: Boolean = false
    @Volatile
    private var modelStreamCancelled: Boolean = false
    @Volatile
    private var currentModelStreamThread: Thread? = null
    @Volatile
    private var currentModelConnection: HttpURLConnection? = null
    @Volatile
    private var lastCancelledAssistantMsgId: String? = null

    private var scrollToBottomPosted: Boolean = false
    private var streamingAutoScroll: Boolean = false
    /**
     * -1 means no inset applied yet, so the first real inset (even 0) always differs and gets
     * applied.
     */
    private var lastMessageListBottomInset: Int = -1
    /**
     * -1 means nothing is deferred.
     */
    private var pendingMessageListBottomInset: Int = -1
    private var pendingStickyScrollToBottom: Boolean = false
    private var systemBottomInset: Int = 0
    private var currentKeyboardBottomInset: Int = 0
    private var imeAnimating = false
    private val clearImeAnimatingRunnable = Runnable {
        imeAnimating = false
    }

    // Applies the message list inset that was deferred while the IME was animating.
    private val applyDeferredImeLayoutRunnable = Runnable {
        imeAnimating = false
        val inset = pendingMessageListBottomInset
        // Skips a layout pass when the deferred inset matches what is already applied.
        if (inset >= 0 && inset != lastMessageListBottomInset) {
            applyMessageListBottomInsetNow(inset)
        }
        if (shouldAutoScrollModelToBottom()) {
            scheduleScrollToBottom()
        }
    }

    private var outgoingTextMenuOverlay: FriendChatMessageMenuOverlay? = null
    private var conversationMorePopup: PopupWindow? = null
    private var tts: TextToSpeech? = null
    private val pendingInputFiles = mutableListOf<PendingInputFile>()

    private val modePrefs by lazy { getSharedPreferences("rennetro_model_chat_modes", Context.MODE_PRIVATE) }
    private val favoriteRepository by lazy { FavoriteRepository(this) }
    private var privateKbEnabled = false
    private var webSearchEnabled = false
    private var pendingForwardReply: ModelChatMessage? = null
    private var pendingForwardConversationPayload: String? = null
    private var pendingExportFile: PendingExportFile? = null
    private val modelFileDebugTag = "ModelChatFileFlow"
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. Both pending forward fields are cleared before the result is
     * checked, so a cancelled or empty selection never leaves stale state for the next forward.
     */
    private val selectChatLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val selectedIds = result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
        val reply = pendingForwardReply
        val conversationPayload = pendingForwardConversationPayload
        pendingForwardReply = null
        pendingForwardConversationPayload = null
        if (result.resultCode != RESULT_OK || selectedIds.isEmpty()) return@registerForActivityResult
        // A pending conversation payload wins over a single reply when both are set.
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
        // Whitespace-only text is treated as no result.
        val text = result.data?.getStringExtra("extra_converted_text")?.trim().orEmpty()
        if (text.isEmpty()) return@registerForActivityResult
        handleVoiceConvertedText(text)
    }

    private val mediaPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val parsed = ChatMediaPickerActivity.parseResult(result.data) ?: return@registerForActivityResult
        val hasVideo = parsed.items.any { it.isVideo }
        val imageItems = parsed.items.filter { !it.isVideo }
        // A mixed selection still keeps its images: the dialog is shown and the non-video items
        // are enqueued.
        if (hasVideo) {
            AlertDialog.Builder(this)
                .setMessage("\u6a21\u578b\u5bf9\u8bdd\u6682\u4e0d\u652f\u6301\u4e0a\u4f20\u89c6\u9891")
                .setPositiveButton("\u77e5\u9053\u4e86", null)
                .show()
        }
        if (imageItems.isEmpty()) return@registerForActivityResult
        enqueuePickedImages(imageItems)
    }
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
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
        payloads.forEachIndexed { index, payload ->
            if (payload.isNotBlank()) {
                // Payloads are truncated to 400 characters to keep log lines bounded.
                Log.d(modelFileDebugTag, "filePickerPayload index=$index payload=${payload.take(400)}")
            }
        }
        // Names and URIs are both required; the other lists may be empty.
        if (names.isNotEmpty() && uris.isNotEmpty()) {
            enqueuePickedFiles(names, uris, mimeTypes, docIds, payloads, sizes)
        }
    }

    private val chatCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val path = result.data?.getStringExtra("extra_file_path")?.trim().orEmpty()
        if (path.isEmpty()) return@registerForActivityResult
        val isVideo = result.data?.getBooleanExtra("extra_is_video", false) ?: false
        // Unlike the media picker, a captured video is rejected outright with nothing enqueued.
        if (isVideo) {
            AlertDialog.Builder(this)
                .setMessage("\u6a21\u578b\u5bf9\u8bdd\u6682\u4e0d\u652f\u6301\u89c6\u9891\u62cd\u6444")
                .setPositiveButton("\u77e5\u9053\u4e86", null)
                .show()
            return@registerForActivityResult
        }
        handleCapturedPhoto(path)
    }
    private val exportDocumentLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val pendingFile = pendingExportFile
        pendingExportFile = null
        if (uri == null || pendingFile == null) return@registerForActivityResult
        // Writing goes through a content resolver stream, so it runs off the main thread and only
        // the toast returns to the UI thread.
        thread {
            try {
                val success = runCatching {
                    contentResolver.openOutputStream(uri)?.use { output ->
                        when {
                            // Binary content takes precedence; text is only written when no binary
                            // is present.
                            pendingFile.binary != null -> output.write(pendingFile.binary)
                            pendingFile.text.isNotBlank() -> output.write(pendingFile.text.toByteArray())
                            else -> false
                        }
                    } ?: false
                    true
                }.getOrDefault(false)
                runOnUiThread {
                    if (success) show(getString(R.string.friend_chat_saved_to_downloads))
                    else show(getString(R.string.friend_chat_download_failed))
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing edge to edge means this activity handles system bar and IME insets itself in
        // setupInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            // Light appearance gives dark bar icons over the transparent bars.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        binding = ActivityModelChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Token and services are set up before any rendering that may need the backend.
        sessionToken = AuthSessionStore.currentAccessToken(this)
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))

        // The store is bootstrapped before a session is created in it; every launch starts a fresh
        // conversation.
        ModelChatLocalStore.bootstrapIfNeeded(this)
        currentChatId = ModelChatLocalStore.createNewSession(this)
        // Toggles are loaded before the UI setup below.
        loadModeToggles()

        setupInsets()
        setupTopBar()
        setupMessageList()
        setupDrawer()
        setupComposer()
        loadSelfAvatar()
        renderCurrentConversation(true)
        renderHistory()
    }

    override fun onBackPressed() {
        // Back closes the drawer first, then the message menu, and only then leaves the activity.
        if (drawerOpen) {
            closeDrawer()
            return
        }
        if (dismissOutgoingTextMenu()) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Stops any running stream before teardown so its thread and connection do not outlive the
        // activity.
        stopCurrentModelStream()
        tts?.stop()
        // stop() interrupts current speech; shutdown() releases the engine, after which the
        // instance is unusable, hence the null.
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }

    override fun onInit(status: Int) {
        // The language is only set once the engine reports successful initialisation.
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.CHINA
        }
    }

}
