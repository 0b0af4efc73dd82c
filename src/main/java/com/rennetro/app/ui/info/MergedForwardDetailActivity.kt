/*
 * Shows a forwarded bundle of chat records as a list, and in favorite mode lets the user forward,
 * retag or delete that favorite. createIntent puts the JSON payload in
 * MergedForwardDetailMemoryStore and passes only its key. onCreate reads the extras, fetches the
 * payload, and in favorite mode first refreshes each record from the locally cached messages. It
 * then parses the JSON, turns every record into a name/time row plus a typed message row, and
 * submits them to the adapter. Menu actions run repository calls on worker threads and report back
 * with runOnUiThread; tapping a nested merged forward opens another instance of this activity.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Picture
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityMergedForwardDetailBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.assistant.SvgIconLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MergedForwardDetailActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MergedForwardDetail"
        private const val EXTRA_PAYLOAD_KEY = "extra_payload_key"
        private const val EXTRA_PAYLOAD_TEXT = "extra_payload_text"
        private const val EXTRA_CURRENT_USER_ID = "extra_current_user_id"
        private const val EXTRA_FRIEND_ID = "extra_friend_id"
        private const val EXTRA_FRIEND_TITLE = "extra_friend_title"
        private const val EXTRA_SELF_AVATAR_URL = "extra_self_avatar_url"
        private const val EXTRA_PEER_AVATAR_URL = "extra_peer_avatar_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_FAVORITE_ITEM_ID = "extra_favorite_item_id"
        private const val EXTRA_FAVORITE_TAG = "extra_favorite_tag"

        /**
         * Builds the launch intent for this screen. The payload text never travels in the intent:
         * only the key returned by the memory store is sent, and onCreate uses that key to fetch
         * the text again. A non-blank favoriteItemId switches the new screen into favorite mode.
         */
        fun createIntent(
            context: Context,
            payloadText: String,
            currentUserId: String,
            friendId: String,
            friendTitle: String,
            selfAvatarUrl: String,
            peerAvatarUrl: String,
            title: String? = null,
            favoriteItemId: String? = null,
            favoriteTag: String? = null
        ): Intent {
            val payloadKey = MergedForwardDetailMemoryStore.put(payloadText)
            return Intent(context, MergedForwardDetailActivity::class.java).apply {
                putExtra(EXTRA_PAYLOAD_KEY, payloadKey)
                putExtra(EXTRA_CURRENT_USER_ID, currentUserId)
                putExtra(EXTRA_FRIEND_ID, friendId)
                putExtra(EXTRA_FRIEND_TITLE, friendTitle)
                putExtra(EXTRA_SELF_AVATAR_URL, selfAvatarUrl)
                putExtra(EXTRA_PEER_AVATAR_URL, peerAvatarUrl)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_FAVORITE_ITEM_ID, favoriteItemId)
                putExtra(EXTRA_FAVORITE_TAG, favoriteTag)
            }
        }

        /**
         * Converts dp to pixels with the application's display density, truncating toward zero.
         * For example, at density 2.75, 48dp gives 132px and 16dp gives 44px.
         */
        private fun getDp(dp: Int): Int {
            val density = RenneTroApp.instance.resources.displayMetrics.density
            return (dp * density).toInt()
        }
    }

    private lateinit var binding: ActivityMergedForwardDetailBinding
    private lateinit var friendAPIService: FriendAPIService
    /**
     * Lazy, so the base URL is resolved only on first use: the favorite hydration in onCreate or
     * forwarding.
     */
    private val repository by lazy { FriendChatRepository(AuthBackendConfig.baseUrl(this)) }
    private val favoriteRepository by lazy { FavoriteRepository(this) }
    /**
     * Created with the activity so the RecyclerView and the nested-tap callback can be wired in
     * onCreate; loadAvatars pushes the avatars into it later.
     */
    private val adapter = DetailAdapter()

    /**
     * Every string field below defaults to empty and is filled from the intent in onCreate; blank
     * values select the fallbacks in the name and title helpers.
     */
    private var currentUserId: String = ""
    private var friendId: String = ""
    private var friendTitle: String = ""
    private var currentUserDisplayName: String = ""
    private var selfAvatarUrl: String = ""
    private var peerAvatarUrl: String = ""
    private var fallbackTitle: String = ""
    private var selfAvatar: Bitmap? = null
    private var peerAvatar: Bitmap? = null
    private var favoriteItemId: String = ""
    private var favoriteTag: String = ""
    private var payloadText: String = ""
    private var morePopup: PopupWindow? = null
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started. A cancelled pick or an empty selection does nothing; otherwise the
     * selected IDs go to forwardMergedForwardPayload.
     */
    private val selectChatLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val selectedFriendIds = result.data?.getStringArrayListExtra(
            "extra_selected_friend_ids"
        ).orEmpty()
        if (selectedFriendIds.isEmpty()) return@registerForActivityResult
        forwardMergedForwardPayload(selectedFriendIds)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val t0 = System.currentTimeMillis()
        // Draws the screen edge to edge; the insets listener below adds the system bar space back
        // to the top bar and the list.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#EBF5E5")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        binding = ActivityMergedForwardDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        currentUserId = intent.getStringExtra(EXTRA_CURRENT_USER_ID).orEmpty()
        friendId = intent.getStringExtra(EXTRA_FRIEND_ID).orEmpty()
        friendTitle = intent.getStringExtra(EXTRA_FRIEND_TITLE).orEmpty()
        selfAvatarUrl = intent.getStringExtra(EXTRA_SELF_AVATAR_URL).orEmpty()
        peerAvatarUrl = intent.getStringExtra(EXTRA_PEER_AVATAR_URL).orEmpty()
        fallbackTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        favoriteItemId = intent.getStringExtra(EXTRA_FAVORITE_ITEM_ID).orEmpty()
        favoriteTag = intent.getStringExtra(EXTRA_FAVORITE_TAG).orEmpty()
        Log.d(TAG, "onCreate favoriteItemId=$favoriteItemId currentUserId=$currentUserId friendId=$friendId selfAvatarUrlBlank=${selfAvatarUrl.isBlank()} peerAvatarUrlBlank=${peerAvatarUrl.isBlank()}")
        friendAPIService = FriendAPIService(AuthBackendConfig.baseUrl(this))
        // Uses the cached profile snapshot: the trimmed name if non-blank, else the trimmed
        // username, else empty. preferredSenderName and the hydration self label use this value.
        currentUserDisplayName = friendAPIService.currentUserProfileSnapshot(this, currentUserId)
            ?.let { it.name?.trim()?.takeIf { value -> value.isNotBlank() } ?: it.username?.trim()?.takeIf { value -> value.isNotBlank() } }
            .orEmpty()
        // Takes the text from the memory store by key. When the lookup gives null, it uses the
        // plain text extra, which is empty if that extra is absent.
        payloadText = MergedForwardDetailMemoryStore.get(intent.getStringExtra(EXTRA_PAYLOAD_KEY)) ?: intent.getStringExtra(EXTRA_PAYLOAD_TEXT).orEmpty()
        Log.d(TAG, "payload initial length=${payloadText.length} favorite=${isFavoritePreview()}")
        // Hydration runs only for favorite previews, meaning a non-blank favoriteItemId, and must
        // finish before the JSON is parsed below.
        if (isFavoritePreview()) {
            val payloadHydrateAt = System.currentTimeMillis()
            payloadText = hydrateFavoritePayloadText(payloadText)
            Log.d(TAG, "payload localHydrate length=${payloadText.length} cost=${System.currentTimeMillis() - payloadHydrateAt}ms")
        }
        // Invalid or empty JSON yields null. buildRows then shows only a header with a count of
        // zero.
        val payload = runCatching { JSONObject(payloadText) }.getOrNull()
        val payloadTitle = payload?.optString("title")?.trim().orEmpty()
        // Title order: the trimmed title from the payload, then the intent title, then the fixed
        // default text.
        binding.tvTitle.text = payloadTitle.ifBlank { fallbackTitle.ifBlank { "聊天记录" } }

        binding.btnBack.setOnClickListener { finish() }
        // The menu button is made visible only in favorite mode; otherwise it keeps the visibility
        // given by the layout.
        if (isFavoritePreview()) {
            binding.btnMenu.visibility = android.view.View.VISIBLE
            binding.btnMenu.setOnClickListener { anchor -> showFavoriteMenu(anchor) }
        }
        // Grows the top bar to 48dp plus the status bar inset and pads it by that inset. For
        // example, at density 3 with a 72px status bar, the height becomes 144 + 72 = 216px. The
        // list gets bottom padding of the navigation inset plus 16dp.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.layoutParams = binding.topBar.layoutParams.apply {
                height = getDp(48) + systemBars.top
            }
            binding.topBar.setPadding(
                binding.topBar.paddingLeft,
                systemBars.top,
                binding.topBar.paddingRight,
                binding.topBar.paddingBottom
            )
            binding.rvRecords.setPadding(
                binding.rvRecords.paddingLeft,
                binding.rvRecords.paddingTop,
                binding.rvRecords.paddingRight,
                systemBars.bottom + getDp(16)
            )
            // Insets are returned unconsumed so other views still receive them.
            insets
        }

        binding.rvRecords.layoutManager = LinearLayoutManager(this)
        // A nested merged forward opens a new instance with the same user, friend and avatar data.
        // No favorite ID or tag is passed, so the nested screen is a plain preview without menu or
        // hydration.
        adapter.onMergedForwardTap = { nestedPayloadText, nestedTitle ->
            startActivity(
                createIntent(
                    this,
                    nestedPayloadText,
                    currentUserId,
                    friendId,
                    friendTitle,
                    selfAvatarUrl,
                    peerAvatarUrl,
                    nestedTitle
                )
            )
        }
        binding.rvRecords.adapter = adapter

        // Avatars are read synchronously from cache before the rows are submitted, so the first
        // bind can already show them.
        loadAvatars()
        val buildAt = System.currentTimeMillis()
        val rows = buildRows(payload)
        Log.d(TAG, "buildRows count=${rows.size} cost=${System.currentTimeMillis() - buildAt}ms")
        adapter.submitList(rows)
        Log.d(TAG, "onCreate finished cost=${System.currentTimeMillis() - t0}ms")
    }

    override fun onDestroy() {
        morePopup?.dismiss()
        morePopup = null
        super.onDestroy()
    }

    /**
     * Both avatars come only from the local avatar cache. A missing entry, a null decode result or
     * a thrown decode error leaves that bitmap null; the adapter receives both values either way.
     */
    private fun loadAvatars() {
        val t0 = System.currentTimeMillis()
        selfAvatar = friendAPIService.cachedAvatarData(this, selfAvatarUrl)
            ?.let { bytes -> runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() }
        peerAvatar = friendAPIService.cachedAvatarData(this, peerAvatarUrl)
            ?.let { bytes -> runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() }
        Log.d(TAG, "loadAvatars selfUrlBlank=${selfAvatarUrl.isBlank()} peerUrlBlank=${peerAvatarUrl.isBlank()} selfLoaded=${selfAvatar != null} peerLoaded=${peerAvatar != null} cost=${System.currentTimeMillis() - t0}ms")
        adapter.updateAvatars(selfAvatar, peerAvatar)
    }

    /**
     * Produces one header and then, for each object record, a NameTime row followed by a message
     * row. For example, three valid records give 1 + 3 × 2 = 7 rows.
     */
    private fun buildRows(payload: JSONObject?): List<DetailRow> {
        if (payload == null) return listOf(DetailRow.Header("以下是转发的0条聊天记录"))
        val records = payload.optJSONArray("records")
        val formatter = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
        val rows = mutableListOf<DetailRow>()
        // The header count is the raw array length, including entries skipped below because they
        // are not objects.
        val count = records?.length() ?: 0
        rows += DetailRow.Header("以下是转发的${count}条聊天记录")
        for (index in 0 until count) {
            // optJSONObject returns null for non-object entries, and those entries produce no
            // rows.
            val item = records?.optJSONObject(index) ?: continue
            val record = DetailRecord(
                msgId = item.optString("msgId").trim(),
                senderName = item.optString("senderName").trim(),
                senderId = item.optString("senderId").trim(),
                msgType = item.optString("msgType").trim().ifBlank { "text" },
                summary = item.optString("summary"),
                timestamp = item.optLong("timestamp"),
                rawText = item.optString("rawText"),
                conversationId = item.optString("conversationId").trim(),
                renderSource = item.optString("renderSource").trim(),
                renderedHtml = item.optString("renderedHtml").ifBlank { item.optString("renderedHTML") },
                fileName = item.optString("fileName").trim(),
                fileSizeBytes = item.optLong("fileSizeBytes"),
                fileSize = item.optString("fileSize").trim(),
                fileUrl = item.optString("fileUrl").trim(),
                docId = item.optString("docId").trim(),
                ossKey = item.optString("ossKey").trim(),
                localPath = item.optString("localPath").trim(),
                fileLocalPath = item.optString("fileLocalPath").trim(),
                mimeType = item.optString("mimeType").trim(),
                fileExtension = item.optString("fileExtension").trim()
            )
            val isOutgoing = isOutgoingRecord(record)
            val senderName = preferredSenderName(record)
            // The time uses the device locale and time zone; a missing or non-positive timestamp
            // leaves the time text empty.
            val timeText = if (record.timestamp > 0L) formatter.format(Date(record.timestamp)) else ""
            rows += DetailRow.NameTime(senderName, timeText, isOutgoing)
            rows += buildMessageRow(record, isOutgoing)
        }
        return rows
    }

    // Refreshes favorite records from the locally cached messages of the signed-in account.
    private fun hydrateFavoritePayloadText(rawPayloadText: String): String {
        val t0 = System.currentTimeMillis()
        // Every early return below hands back the trimmed input unchanged, so the preview still
        // shows the stored snapshot.
        val trimmed = rawPayloadText.trim()
        if (trimmed.isEmpty()) return trimmed
        val payload = runCatching { JSONObject(trimmed) }.getOrNull() ?: return trimmed
        // The account comes from the intent, then from the session store; without an account, no
        // cached message can be looked up.
        val accountUserId = currentUserId.trim().ifBlank { AuthSessionStore.currentUserId(this).trim() }
        // Self label order: profile display name, then the session display name, then a fixed
        // fallback label.
        val selfLabel = currentUserDisplayName.ifBlank { AuthSessionStore.currentDisplayName(this).trim() }.ifBlank { "我" }
        if (accountUserId.isBlank()) return trimmed

        // Accepts either array key, checking records first. The same key is written back at the
        // end, so the payload shape is kept.
        val recordsKey = when {
            payload.has("records") -> "records"
            payload.has("messages") -> "messages"
            else -> return trimmed
        }
        val records = payload.optJSONArray(recordsKey) ?: return trimmed
        val hydratedRecords = JSONArray()
        for (index in 0 until records.length()) {
            val item = records.optJSONObject(index) ?: continue
            // Deep copy through a string round trip, so the original item stays available for the
            // fallback reads below.
            val merged = JSONObject(item.toString())
            val conversationId = item.optString("conversationId").trim()
            val msgId = item.optString("msgId").trim()
            // When a cached message is found, its IDs, type and sender replace the stored values.
            // Timestamp and sender name are filled only when missing.
            val message = repository.loadMessageByIdCached(this, accountUserId, conversationId, msgId)
            if (message != null) {
                merged.put("conversationId", message.conversationId)
                merged.put("msgId", message.msgId)
                merged.put("msgType", message.msgType)
                merged.put("senderId", message.senderId)
                if (merged.optLong("timestamp") <= 0L) {
                    merged.put("timestamp", message.serverTimeMs)
                }
                if (merged.optString("senderName").trim().isBlank()) {
                    // Outgoing messages take the self label. Incoming ones take the friend title,
                    // then the stored name, then a fixed peer label.
                    val senderName = if (message.isOutgoing) {
                        selfLabel
                    } else {
                        friendTitle.ifBlank { item.optString("senderName").trim() }.ifBlank { "对方" }
                    }
                    merged.put("senderName", senderName)
                }
                // The raw text is rebuilt from the cached message and replaces the stored text
                // only when the result is non-empty.
                val recalculatedRawText = repository.mergedForwardRawText(this, accountUserId, message).trim()
                if (recalculatedRawText.isNotEmpty()) {
                    merged.put("rawText", recalculatedRawText)
                }
            }
            if (merged.optString("rawText").isBlank()) {
                item.optString("rawText").takeIf { it.isNotBlank() }?.let { merged.put("rawText", it) }
            }
            // A text record with no raw text falls back to its summary. For example, {msgType:"",
            // summary:"hi"} gets rawText "hi", while an image record with only a summary stays
            // empty.
            if (merged.optString("rawText").isBlank() && item.optString("summary").isNotBlank() && merged.optString("msgType").trim().ifBlank { "text" } == "text") {
                merged.put("rawText", item.optString("summary"))
            }
            hydratedRecords.put(merged)
        }
        // The rebuilt array replaces the original, and the result is serialized again so onCreate
        // can parse it once.
        payload.put(recordsKey, hydratedRecords)
        Log.d(TAG, "hydrateFavoritePayloadText records=${records.length()} cost=${System.currentTimeMillis() - t0}ms")
        return payload.toString()
    }

    /**
     * Checked in order: merged forward first, for any msgType, then the typed media branches, then
     * a text row. A media type whose payload fails to parse falls through to the text row.
     */
    private fun buildMessageRow(record: DetailRecord, isMine: Boolean): DetailRow {
        val rawText = record.rawText.ifBlank { record.summary }
        if (FriendChatMergedForwardContent.isMergedForwardMessage(record.msgType, rawText)) {
            val content = FriendChatMergedForwardContent.parse(rawText)
            return DetailRow.MergedForward(
                isMine,
                content?.title ?: "聊天记录",
                content?.previewLines.orEmpty(),
                content?.payloadText ?: rawText,
                record.msgId
            )
        }

        // A call is shown as video when its summary contains the video keyword, otherwise as
        // audio.
        when (record.msgType) {
            "call" -> {
                return DetailRow.Call(
                    isMine,
                    record.summary.ifBlank { "通话" },
                    if (record.summary.contains("视频")) "video" else "audio"
                )
            }
            "image" -> {
                FriendChatMediaModels.parseImagePayload(rawText)?.let {
                    return DetailRow.Image(isMine, it, record.msgId, record.conversationId)
                }
            }
            "video" -> {
                FriendChatMediaModels.parseVideoPayload(rawText)?.let {
                    return DetailRow.Video(isMine, it, record.msgId, record.conversationId)
                }
            }
            "voice" -> {
                FriendChatMediaModels.parseVoicePayload(rawText)?.let {
                    return DetailRow.Voice(isMine, it)
                }
            }
            "file" -> {
                // Records from "me", "loop" or model_chat sources are read-only. Their local paths
                // are always dropped, and missing remote references are filled from the record
                // fields.
                val forceReadOnlyFileMessage = shouldUseModelBubble(record)
                val parsedPayload = FriendChatMediaModels.parseFilePayload(rawText)
                val payload = parsedPayload?.let { parsed ->
                    if (forceReadOnlyFileMessage) {
                        parsed.copy(
                            fileUrl = parsed.fileUrl ?: record.fileUrl.ifBlank { null },
                            docId = parsed.docId ?: record.docId.ifBlank { null },
                            ossKey = parsed.ossKey ?: record.ossKey.ifBlank { null },
                            localPath = null,
                            fileLocalPath = null
                        )
                    } else {
                        parsed
                    }
                } ?: FriendChatMediaModels.FilePayload(
                    fileName = record.fileName.ifBlank {
                        rawText.ifBlank { record.summary }.removePrefix("[文件]").trim()
                    }.ifBlank { "未命名文件" },
                    fileSize = record.fileSize.ifBlank { FileIconHelper.formatSize(record.fileSizeBytes) },
                    fileBytes = record.fileSizeBytes,
                    fileUrl = record.fileUrl.ifBlank { null },
                    docId = record.docId.ifBlank { null },
                    ossKey = record.ossKey.ifBlank { null },
                    localPath = if (forceReadOnlyFileMessage) null else record.localPath.ifBlank { null },
                    fileLocalPath = if (forceReadOnlyFileMessage) null else record.fileLocalPath.ifBlank { null },
                    mimeType = record.mimeType.ifBlank { "application/octet-stream" },
                    fileExtension = record.fileExtension.ifBlank { record.fileName.substringAfterLast('.', "").lowercase() }
                )
                // The first flag is set only for read-only files that are not the user's own; the
                // second carries the plain read-only state.
                return DetailRow.File(isMine, payload, record.msgId, record.conversationId, forceReadOnlyFileMessage && !isMine, forceReadOnlyFileMessage)
            }
            "location" -> {
                FriendChatMediaModels.parseLocationPayload(rawText)?.let {
                    return DetailRow.Location(isMine, it)
                }
            }
        }

        // Passes the display text and the untouched raw text, plus the two flags that pick model
        // rendering and model bubble styling.
        return DetailRow.Text(
            isMine,
            displayTextForRecord(record),
            record.rawText,
            isModelRenderedTextRecord(record),
            shouldUseModelBubble(record)
        )
    }

    /**
     * A record is outgoing when its sender matches the current user ID, or when the sender is the
     * literal "me" in any case.
     */
    private fun isOutgoingRecord(record: DetailRecord): Boolean {
        if (currentUserId.isNotBlank() && record.senderId == currentUserId) return true
        return record.senderId.equals("me", ignoreCase = true)
    }

    /**
     * Only text records qualify; the source must be model_chat or the sender "loop", matched in
     * any case.
     */
    private fun isModelRenderedTextRecord(record: DetailRecord): Boolean {
        if (record.msgType != "text") return false
        if (record.renderSource.equals("model_chat", ignoreCase = true)) return true
        return record.senderId.equals("loop", ignoreCase = true)
    }

    /**
     * Unlike the check above, this one ignores msgType, so file records can also use the model
     * bubble.
     */
    private fun shouldUseModelBubble(record: DetailRecord): Boolean {
        return record.senderId.equals("me", ignoreCase = true) ||
            record.senderId.equals("loop", ignoreCase = true) ||
            record.renderSource.equals("model_chat", ignoreCase = true)
    }

    /**
     * Model-rendered text is shown raw. Other records show the parsed body, then the summary, then
     * the raw text, then a placeholder.
     */
    private fun displayTextForRecord(record: DetailRecord): String {
        if (isModelRenderedTextRecord(record)) {
            return record.rawText.ifBlank { record.summary }.ifBlank { "[消息]" }
        }
        return FriendChatTextContent.parse(record.msgType, record.rawText).bodyText
            .ifBlank { record.summary.ifBlank { record.rawText } }
            .ifBlank { "[消息]" }
    }

    /**
     * A stored name is kept unless it is blank, equals the sender ID or looks like an ID.
     * Otherwise the user's display name is used for self, the friend title for the friend, and a
     * generic label for anyone else.
     */
    private fun preferredSenderName(record: DetailRecord): String {
        val recordName = record.senderName.trim()
        if (recordName.isNotEmpty() && recordName != record.senderId && !looksLikeRawUserIdentifier(recordName)) {
            return recordName
        }
        if (currentUserId.isNotBlank() && record.senderId == currentUserId) {
            return currentUserDisplayName.ifBlank { recordName.ifBlank { "聊天消息" } }
        }
        if (friendId.isNotBlank() && record.senderId == friendId && friendTitle.isNotBlank()) {
            return friendTitle
        }
        return recordName.ifBlank {
            if (record.senderId == friendId && friendTitle.isNotBlank()) friendTitle else "聊天消息"
        }
    }

    /**
     * A value with a dash and at least 16 characters counts as an ID. For example,
     * "a1b2c3d4-e5f6-7788" (18 characters) is rejected as a name, while "Anna-Lee" (8 characters)
     * is kept.
     */
    private fun looksLikeRawUserIdentifier(value: String): Boolean {
        return value.contains("-") && value.length >= 16
    }

    private fun isFavoritePreview(): Boolean = favoriteItemId.isNotBlank()

    /**
     * Any open popup is closed first, so only one menu exists. Each action becomes an inflated row
     * in menuContainer.
     */
    private fun showFavoriteMenu(anchor: android.view.View) {
        morePopup?.dismiss()
        val content = layoutInflater.inflate(R.layout.view_model_chat_more_menu, null, false)
        val actions = listOf(
            FavoriteMergedForwardAction("转发", R.drawable.ic_model_chat_menu_forward, null, false) { selectChatLauncher.launch(SelectChatActivity.createIntent(this)) },
            FavoriteMergedForwardAction("修改标签", 0, R.raw.task_pencil, false) { showEditTagDialog() },
            FavoriteMergedForwardAction("删除", R.drawable.ic_model_chat_menu_delete, null, true) { confirmDeleteFavorite() }
        )
        val container = content.findViewById<LinearLayout>(R.id.menuContainer)
        actions.forEach { action ->
            val row = layoutInflater.inflate(R.layout.item_model_chat_more_action, container, false)
            bindFavoriteMenuAction(row, action)
            container.addView(row)
        }
        // The popup is focusable and closes on outside touches; clearing the field on dismiss
        // keeps onDestroy and the next open from using a stale window.
        morePopup = PopupWindow(content, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = getDp(12).toFloat()
            setOnDismissListener { morePopup = null }
        }
        // The content is measured with at most 220dp width before showing, so its width is known
        // for the offset. The x offset is the anchor width minus that width minus 2dp; for
        // example, 132 − 500 − 6 = −374px.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(getDp(220), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        morePopup?.showAsDropDown(anchor, anchor.width - content.measuredWidth - getDp(2), getDp(6), Gravity.END)
    }

    private fun bindFavoriteMenuAction(itemView: View, action: FavoriteMergedForwardAction) {
        val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        val title = itemView.findViewById<TextView>(R.id.tvTitle)
        // Destructive actions use red; every other action uses black, for both icon and text.
        val color = if (action.destructive) android.graphics.Color.parseColor("#FF3B30") else getColor(android.R.color.black)
        val iconParams = icon.layoutParams as android.widget.LinearLayout.LayoutParams
        iconParams.width = getDp(16)
        // SVG icons keep a 16dp width with wrap-content height; resource icons are fixed at 16dp
        // by 16dp.
        iconParams.height = if (action.rawSvgRes != null) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            getDp(16)
        }
        icon.layoutParams = iconParams
        if (action.rawSvgRes != null) {
            // The SVG document is scaled to 16dp square, at least 1px, before it is rendered to a
            // Picture.
            val svg = resources.openRawResource(action.rawSvgRes).use(SVG::getFromInputStream)
            val size = getDp(16).coerceAtLeast(1).toFloat()
            svg.documentWidth = size
            svg.documentHeight = size
            val picture: Picture = svg.renderToPicture()
            // The picture is drawn into a bitmap so the tint applies, and the drawable is mutated
            // before tinting so the tint stays on this instance.
            val drawable = SvgIconLoader.tintableDrawable(resources, picture).mutate()
            DrawableCompat.setTint(drawable, color)
            // The icon view is switched to software rendering before the picture-based drawable is
            // set.
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            icon.setImageDrawable(drawable)
        } else {
            icon.setImageResource(action.iconRes)
            icon.imageTintList = ColorStateList.valueOf(color)
        }
        title.text = action.title
        title.setTextColor(color)
        // The popup is dismissed before the action runs, so dialogs and the chat picker open
        // without the menu over them.
        itemView.setOnClickListener {
            morePopup?.dismiss()
            action.onClick()
        }
    }

    private fun showEditTagDialog() {
        // The field is prefilled with the current tag and the cursor is placed at its end.
        val input = EditText(this).apply {
            setText(favoriteTag)
            hint = "请输入标签"
            setSelection(text?.length ?: 0)
        }
        AlertDialog.Builder(this)
            .setTitle("修改标签")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                updateFavoriteTag(input.text?.toString()?.trim().orEmpty())
            }
            .show()
    }

    /**
     * Runs the update off the main thread. Only a successful true result stores the new tag
     * locally, so the next dialog shows it. A false result and a failure both show an error toast.
     */
    private fun updateFavoriteTag(tag: String) {
        if (favoriteItemId.isBlank()) return
        thread {
            val result = favoriteRepository.updateFavoriteTag(favoriteItemId, tag)
            runOnUiThread {
                result.onSuccess { success ->
                    if (success) {
                        favoriteTag = tag
                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { exception ->
                    Toast.makeText(this, exception.message ?: "标签更新失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Deletion runs only after confirmation, on a worker thread; on success the screen closes,
     * otherwise it stays open with an error toast.
     */
    private fun confirmDeleteFavorite() {
        if (favoriteItemId.isBlank()) return
        AlertDialog.Builder(this)
            .setMessage("确定删除这个收藏吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                thread {
                    val result = favoriteRepository.deleteFavorite(favoriteItemId)
                    runOnUiThread {
                        result.onSuccess { success ->
                            if (success) {
                                Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show()
                            }
                        }.onFailure { exception ->
                            Toast.makeText(this, exception.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .show()
    }

    /**
     * Forwards the current payloadText, which in favorite mode is the hydrated version. Token and
     * user ID come from the session store; this local currentUserId hides the field read from the
     * intent.
     */
    private fun forwardMergedForwardPayload(peerIds: List<String>) {
        val accessToken = AuthSessionStore.currentAccessToken(this).trim()
        val currentUserId = AuthSessionStore.currentUserId(this).trim()
        if (accessToken.isBlank() || currentUserId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            // IDs are trimmed, blanks are dropped and duplicates removed, so each peer receives at
            // most one copy.
            val cleanPeerIds = peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            var successCount = 0
            var failureCount = 0
            var failureMessage: String? = null
            // Peers are handled one after another: the conversation is ensured first, and a send
            // happens only if that succeeds. Each send gets a fresh random UUID.
            cleanPeerIds.forEach { peerId ->
                val conversationResult = repository.ensureConversation(this, accessToken, currentUserId, peerId)
                conversationResult.fold(
                    onSuccess = { conversationId ->
                        val sendResult = repository.sendMergedForward(
                            this,
                            accessToken,
                            currentUserId,
                            conversationId,
                            peerId,
                            payloadText,
                            UUID.randomUUID().toString()
                        )
                        sendResult.onSuccess { successCount += 1 }
                            .onFailure { error ->
                                failureCount += 1
                                // Only the first error message is kept; later failures only raise
                                // the count.
                                failureMessage = failureMessage ?: error.message ?: "转发失败"
                            }
                    },
                    onFailure = { error ->
                        failureCount += 1
                        failureMessage = failureMessage ?: error.message ?: "会话创建失败"
                    }
                )
            }
            // The counters are changed only on the worker thread and read here after the loop
            // ends. For example, two successes and one failure show the partial-success message,
            // and zero successes show the first error.
            runOnUiThread {
                when {
                    successCount > 0 && failureCount == 0 -> Toast.makeText(this, "转发成功", Toast.LENGTH_SHORT).show()
                    successCount > 0 -> Toast.makeText(this, "已转发${successCount}个，${failureCount}个失败", Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(this, failureMessage ?: "转发失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
