/*
 * Shows one favorited voice message passed in through intent extras, plays it, and offers forward,
 * tag-edit and delete actions from a popup menu. The payload JSON in the extras is parsed again on
 * each use. To find a file, the code tries local paths, then embedded Base64, then a refreshed
 * media URL, then the stored file URL, caching anything it downloads or decodes under cacheDir.
 * That work runs on a plain background thread, and only then does the UI thread build a
 * MediaPlayer. The intent acts as shared state: its item id names the cache files and keys
 * repository calls, and a successful tag edit writes the new tag back into it. Forwarding starts
 * from SelectChatActivity's result and then runs ensureConversation and sendVoice for each
 * selected friend on one worker thread.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.util.Base64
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
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityFavoriteAudioPreviewBinding
import com.rennetro.app.ui.assistant.SvgIconLoader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class FavoriteAudioPreviewActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SENDER = "extra_sender"
        private const val EXTRA_TIME = "extra_time"
        private const val EXTRA_TAG = "extra_tag"
        private const val EXTRA_PAYLOAD = "extra_payload"

        /**
         * Copies six fields of the Item into extras; every later read in this activity uses the
         * same keys, so a new field needs both a put here and a get below.
         */
        fun createIntent(context: Context, item: FavoriteRepository.Item): Intent {
            return Intent(context, FavoriteAudioPreviewActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, item.id)
                .putExtra(EXTRA_TITLE, item.title)
                .putExtra(EXTRA_SENDER, item.senderName)
                .putExtra(EXTRA_TIME, item.timeText)
                .putExtra(EXTRA_TAG, item.tagText)
                .putExtra(EXTRA_PAYLOAD, item.payloadJson)
        }
    }

    private lateinit var binding: ActivityFavoriteAudioPreviewBinding
    /**
     * Lazy, so the repository is first built inside the worker thread of updateTag or
     * deleteFavorite, whichever runs first.
     */
    private val repository by lazy { FavoriteRepository(this) }
    /**
     * The base URL is read only on first access, which happens on the forwarding worker thread.
     */
    private val friendChatRepository by lazy { FriendChatRepository(AuthBackendConfig.baseUrl(this)) }
    /**
     * Holds the menu currently on screen so that opening a new one dismisses the old one; the
     * popup's dismiss listener sets it back to null.
     */
    private var morePopup: PopupWindow? = null
    /**
     * Multiplies by screen density and truncates, e.g. 16.dp at density 2.75 gives 44.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()
    /**
     * Non-null only between a successful start and the next stopPlayback, which releases the
     * player and clears this field.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Registered as a property initializer because AndroidX requires result launchers to be
     * registered before the activity is started. Only RESULT_OK with a non-empty id list leads to
     * forwarding.
     */
    private val selectChatLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val ids = result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
            if (ids.isEmpty()) return@registerForActivityResult
            forwardAudio(ids)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoriteAudioPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnMenu.setOnClickListener { anchor -> showMoreMenu(anchor) }

        binding.tvTitle.text = ""
        // The name shown is the title extra after sanitizeAudioTitle strips a known prefix from
        // it.
        binding.tvAudioName.text = sanitizeAudioTitle(intent.getStringExtra(EXTRA_TITLE).orEmpty())

        binding.btnPlayPause.setOnClickListener { togglePlayback() }
        // Draws the play icon up front, before any file has been resolved.
        updatePlayButton(playing = false)
        // Only dims or restores the button; the player itself is created on the first tap.
        preparePlayer()
    }

    override fun onDestroy() {
        morePopup?.dismiss()
        morePopup = null
        super.onDestroy()
        stopPlayback()
    }

    private fun preparePlayer() {
        // An unparseable payload leaves the button at 0.55 alpha but still clickable; a tap then
        // just shows a toast.
        val payload = FriendChatMediaModels.parseVoicePayload(intent.getStringExtra(EXTRA_PAYLOAD).orEmpty())
        if (payload == null) {
            binding.btnPlayPause.alpha = 0.55f
            return
        }
        // The file may have to be downloaded, which the main thread may not do.
        thread {
            // Resolving here fills the cache early, so a later tap with the same item id usually
            // finds the file already on disk.
            val file = resolvePlayableVoiceFile(payload, intent.getStringExtra(EXTRA_ITEM_ID).orEmpty())
            runOnUiThread {
                // The download can outlast the screen; this guard keeps a destroyed activity's
                // views from being touched.
                if (isDestroyed) return@runOnUiThread
                if (file == null) {
                    binding.btnPlayPause.alpha = 0.55f
                    return@runOnUiThread
                }
                binding.btnPlayPause.alpha = 1f
            }
        }
    }

    private fun togglePlayback() {
        // Tapping while playing releases the player. The next tap builds a new one, so playback
        // restarts from the beginning instead of resuming.
        if (mediaPlayer?.isPlaying == true) {
            stopPlayback()
            updatePlayButton(playing = false)
            return
        }
        val payload = FriendChatMediaModels.parseVoicePayload(intent.getStringExtra(EXTRA_PAYLOAD).orEmpty())
        if (payload == null) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val file = resolvePlayableVoiceFile(payload, intent.getStringExtra(EXTRA_ITEM_ID).orEmpty())
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Checks existence and a positive length again before the path reaches
                // setDataSource.
                if (file == null || !file.exists() || file.length() <= 0) {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // If setDataSource, prepare or start throws, the failure branch releases the
                // half-built player and shows a toast.
                runCatching {
                    // Releases any earlier player before the new one replaces the field.
                    stopPlayback()
                    mediaPlayer = MediaPlayer()
                    mediaPlayer?.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build()
                        )
                        // On natural completion, the player is released and the icon reset, so the
                        // next tap replays from the start.
                        setOnCompletionListener {
                            stopPlayback()
                            updatePlayButton(playing = false)
                        }
                        setDataSource(file.absolutePath)
                        // prepare is the synchronous variant, and it runs on the UI thread; the
                        // data source is always a local file path.
                        prepare()
                        start()
                    }
                    updatePlayButton(playing = true)
                }.onFailure {
                    stopPlayback()
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun stopPlayback() {
        // stop is wrapped because MediaPlayer throws IllegalStateException when stopped in a state
        // that does not allow it, such as after a failed prepare. release still runs either way.
        mediaPlayer?.runCatching { stop() }
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun updatePlayButton(playing: Boolean) {
        val rawRes = if (playing) {
            com.rennetro.app.R.raw.favorite_audio_pause_fill
        } else {
            com.rennetro.app.R.raw.favorite_audio_play_fill
        }
        loadPlayPauseSvg(binding.btnPlayPause, rawRes)
        binding.btnPlayPause.contentDescription = if (playing) "" else ""
    }

    /**
     * Reads the raw SVG as text and removes black fill and stroke attributes. It raises a 0.85
     * fill opacity to 1, then renders a square picture 14dp on each side.
     */
    private fun loadPlayPauseSvg(target: ImageView, rawRes: Int) {
        runCatching {
            val svgString = resources.openRawResource(rawRes).bufferedReader(Charsets.UTF_8).use { it.readText() }
                .replace("fill=\"black\"", "")
                .replace("stroke=\"black\"", "")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            val svg = SVG.getFromString(svgString)
            // At density 3 this gives 42 px; coerceAtLeast keeps the size at least 1 pixel.
            val sizePx = (14 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            svg.setDocumentWidth(sizePx.toFloat())
            svg.setDocumentHeight(sizePx.toFloat())
            // The PictureDrawable is drawn through a software layer on this view.
            target.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
            target.setImageDrawable(PictureDrawable(svg.renderToPicture(sizePx, sizePx)))
            target.scaleType = ImageView.ScaleType.FIT_CENTER
        }.onFailure {
            // Any read or parse failure leaves the button with no image rather than crashing.
            target.setImageDrawable(null)
        }
    }

    // Synchronized, so a play tap waits for the download that opening the screen started.
    @Synchronized
    private fun resolvePlayableVoiceFile(payload: FriendChatMediaModels.VoicePayload, itemId: String): File? {
        // Sources are tried in a fixed order, and the first one present decides the result. Any
        // branch that finds its source non-empty returns, even with null. For example, if
        // audioBase64 is set but fails to decode, no URL is tried. Likewise, if the refreshed
        // URL's download fails, payload.fileUrl is never used.
        val localPath = payload.localPath?.trim().orEmpty()
        if (localPath.isNotEmpty()) {
            val directFile = File(localPath)
            // A zero-length file counts as missing, so lookup moves on to the relative path.
            if (directFile.exists() && directFile.length() > 0) return directFile
        }

        val localRelative = payload.localRelativePath?.trim().orEmpty()
        if (localRelative.isNotEmpty()) {
            val relative = localRelative.trimStart(*charArrayOf())
            // The relative path is resolved against four roots in turn: filesDir, two directories
            // above filesDir, the external files dir, and the external storage root.
            val internalFile = File(filesDir, relative)
            if (internalFile.exists() && internalFile.length() > 0) return internalFile
            // If either parent lookup returns null, filesDir is used instead.
            val privateFile = File(filesDir.parentFile?.parentFile ?: filesDir, relative)
            if (privateFile.exists() && privateFile.length() > 0) return privateFile
            // When external storage is unavailable, getExternalFilesDir returns null and filesDir
            // is checked a second time.
            val externalFile = File((getExternalFilesDir(null) ?: filesDir), relative)
            if (externalFile.exists() && externalFile.length() > 0) return externalFile

            val storageRoot = Environment.getExternalStorageDirectory()
            val legacyFile = File(storageRoot, relative)
            if (legacyFile.exists() && legacyFile.length() > 0) return legacyFile
        }

        val embedded = payload.audioBase64?.trim().orEmpty()
        if (embedded.isNotEmpty()) {
            return runCatching {
                // Drop a data-URI header ending in ",", if present, before decoding
                val pure = if (embedded.contains(",") && embedded.substringBefore(",").contains("base64", true)) {
                    // For example, "data:audio/mp4;base64,AAAA" keeps only "AAAA", because the
                    // text before the comma contains "base64" (case-insensitive).
                    embedded.substringAfter(",")
                } else {
                    embedded
                }.replace("\n", "").replace("\r", "")
                // Malformed Base64 makes decode throw IllegalArgumentException, which runCatching
                // turns into a null result.
                val bytes = Base64.decode(pure, Base64.DEFAULT)
                if (bytes.isNotEmpty()) {
                    val targetDir = File(cacheDir, "favorite_voice_cache").apply { mkdirs() }
                    // This file has no extension. It shares its name with the refreshed-URL
                    // download below, so whichever branch writes first leaves a file the other
                    // would reuse. Blank item ids all map to the fallback name.
                    val file = File(targetDir, itemId.ifBlank { "favorite_voice" })
                    // An existing non-empty cache file is returned as is, without rewriting.
                    if (!file.exists() || file.length() == 0L) {
                        file.writeBytes(bytes)
                    }
                    file
                } else {
                    null
                }
            }.getOrNull()
        }

        // Reached only when there is neither a usable local file nor embedded audio. The network
        // request runs while the synchronized lock is held.
        val refreshedFileUrl = refreshFavoriteVoiceUrl(payload)
        if (!refreshedFileUrl.isNullOrBlank()) {
            return runCatching {
                val targetDir = File(cacheDir, "favorite_voice_cache").apply { mkdirs() }
                val file = File(targetDir, itemId.ifBlank { "favorite_voice" })
                // Because runCatching is inline, this return exits resolvePlayableVoiceFile itself
                // with the cached download.
                if (file.exists() && file.length() != 0L) return file
                // Timeouts are 20 s to connect and 60 s to read. HttpURLConnection follows
                // redirects only within the same protocol, not between http and https.
                val conn = (URL(refreshedFileUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                }
                try {
                    // A non-2xx status returns null from the whole resolver, without falling back
                    // to payload.fileUrl.
                    if (conn.responseCode !in 200..299) {
                        return null
                    }
                    conn.inputStream.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) {
                    // Deletes the partial file so a later call does not mistake a truncated
                    // download for a cached one. The rethrow makes getOrNull return null.
                    file.delete()
                    throw e
                } finally {
                    // Runs on every exit path, including the early return for a bad status.
                    conn.disconnect()
                }
                file
            }.getOrNull()
        }

        // Used only when the refresh produced no URL. The copy is saved as "<id>_remote.m4a",
        // apart from the refreshed-URL cache.
        val remoteUrl = payload.fileUrl?.trim().orEmpty()
        if (remoteUrl.isNotEmpty()) {
            return runCatching {
                val targetDir = File(cacheDir, "favorite_voice_cache").apply { mkdirs() }
                val file = File(targetDir, "${itemId.ifBlank { "favorite_voice" }}_remote.m4a")
                if (file.exists() && file.length() != 0L) return file
                val conn = (URL(remoteUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                }
                try {
                    if (conn.responseCode !in 200..299) {
                        return null
                    }
                    conn.inputStream.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) {
                    file.delete()
                    throw e
                } finally {
                    conn.disconnect()
                }
                file
            }.getOrNull()
        }
        return null
    }

    /**
     * Asks the backend for a fresh file URL for the payload's ossKey, within a conversation id
     * derived from that key. The session token goes both as a Bearer header and as a cookie.
     * Returns the trimmed fileUrl only when the request succeeds, the body parses and the response
     * flag is true; otherwise it returns null.
     */
    private fun refreshFavoriteVoiceUrl(payload: FriendChatMediaModels.VoicePayload): String? {
        val token = AuthSessionStore.currentAccessToken(this).trim()
        val objectKey = payload.ossKey?.trim().orEmpty()
        val conversationId = deriveFavoriteConversationIdFromOssKey(objectKey)
        // If the token, key or derived conversation id is blank, no request is made.
        if (token.isBlank() || conversationId.isBlank() || objectKey.isBlank()) return null
        return runCatching {
            val conn = (URL("${AuthBackendConfig.baseUrl(this)}/api/im/media/url").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                // The read timeout is shorter here than for the audio downloads, since only a
                // small JSON reply is expected.
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=$token")
            }
            try {
                val body = JSONObject()
                    .put("conversationId", conversationId)
                    .put("", objectKey)
                    .put("thumbnailOssKey", JSONObject.NULL)
                    .put("mimeType", JSONObject.NULL)
                // Writing the body sends the POST; reading responseCode afterwards waits for the
                // status.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // errorStream can be null, so the text falls back to an empty string and the
                // status check below decides the outcome.
                val responseText = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                if (code !in 200..299) return null
                val json = runCatching { JSONObject(responseText) }.getOrNull() ?: return null
                if (!json.optBoolean("")) return null
                // A blank fileUrl becomes null, which sends the resolver on to payload.fileUrl.
                json.optString("fileUrl").trim().takeIf { it.isNotBlank() }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Splits the key into non-blank segments. If there are at least two and the first matches the
     * expected leading segment, it returns the second, trimmed. In every other case it returns an
     * empty string, which makes the refresh skip the network.
     */
    private fun deriveFavoriteConversationIdFromOssKey(objectKey: String): String {
        if (objectKey.isBlank()) return ""
        val segments = objectKey.split(*charArrayOf()).filter { it.isNotBlank() }
        if (segments.size >= 2 && segments.first() == "") {
            return segments[1].trim()
        }
        return ""
    }

    private fun showMoreMenu(anchor: View) {
        morePopup?.dismiss()
        val rootView = layoutInflater.inflate(R.layout.view_model_chat_more_menu, null, false)
        // Three actions: forward, edit tag and delete. Only the tag action uses a raw SVG icon,
        // and only delete is marked destructive.
        val actions = listOf(
            FavoriteTextMoreAction("", R.drawable.ic_model_chat_menu_forward, null, false) {
                selectChatLauncher.launch(SelectChatActivity.createIntent(this))
            },
            FavoriteTextMoreAction("", 0, R.raw.task_pencil, false) { showEditTagDialog() },
            FavoriteTextMoreAction("", R.drawable.ic_model_chat_menu_delete, null, true) { confirmDelete() }
        )
        val menuContainer = rootView.findViewById<LinearLayout>(R.id.menuContainer)
        actions.forEachIndexed { _, action ->
            val itemView = layoutInflater.inflate(R.layout.item_model_chat_more_action, menuContainer, false)
            bindMoreAction(itemView, action)
            menuContainer.addView(itemView)
        }
        // The focusable flag lets outside taps and Back dismiss the popup; the dismiss listener
        // then clears morePopup.
        val popup = PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = 12.dp.toFloat()
            setOnDismissListener { morePopup = null }
        }
        // Measures with a 220dp upper bound so the width is known before placing the popup.
        rootView.measure(
            View.MeasureSpec.makeMeasureSpec(220.dp, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The x offset is anchor width minus menu width minus 2dp, e.g. 48 − 400 − 6 = −358 px at
        // density 3. The y offset puts the menu 6dp below the anchor.
        popup.showAsDropDown(anchor, anchor.width - rootView.measuredWidth - 2.dp, 6.dp, Gravity.END)
        morePopup = popup
    }

    /**
     * Icons are 16dp wide. SVG icons keep a wrap-content height, while drawable icons are forced
     * to 16dp square. Destructive actions get a separate color from the black used for the rest.
     */
    private fun bindMoreAction(itemView: View, action: FavoriteTextMoreAction) {
        val iconView = itemView.findViewById<ImageView>(R.id.ivIcon)
        val titleView = itemView.findViewById<TextView>(R.id.tvTitle)
        val color = if (action.destructive) Color.parseColor("") else getColor(android.R.color.black)
        iconView.apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = 16.dp
                height = if (action.rawSvgRes != null) ViewGroup.LayoutParams.WRAP_CONTENT else 16.dp
            }
        }
        if (action.rawSvgRes != null) {
            loadMenuSvgIcon(iconView, action.rawSvgRes, color, 16)
        } else {
            iconView.setImageResource(action.iconRes)
            iconView.imageTintList = ColorStateList.valueOf(color)
        }
        titleView.text = action.title
        titleView.setTextColor(color)
        itemView.setOnClickListener {
            // Dismisses first, so morePopup is already cleared when the action opens a dialog or
            // starts another activity.
            morePopup?.dismiss()
            action.onClick()
        }
    }

    private fun loadMenuSvgIcon(target: ImageView, rawRes: Int, tintColor: Int, sizeDp: Int) {
        runCatching {
            // Document width and height are then set, so the no-argument renderToPicture draws at
            // sizeDp pixels scaled by density.
            val svg = resources.openRawResource(rawRes).use { input -> SVG.getFromInputStream(input) }
            val sizePx = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            svg.setDocumentWidth(sizePx.toFloat())
            svg.setDocumentHeight(sizePx.toFloat())
            val picture = svg.renderToPicture()
            // mutate gives this drawable its own state, so the tint below does not carry over to
            // other drawables.
            val drawable = SvgIconLoader.tintableDrawable(resources, picture).mutate()
            DrawableCompat.setTint(drawable, tintColor)
            target.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
            target.setImageDrawable(drawable)
        }.onFailure {
            target.setImageDrawable(null)
        }
    }

    private fun showEditTagDialog() {
        val input = EditText(this).apply {
            // Prefills the current tag with the cursor at the end. The positive button trims the
            // text and passes it on even when empty.
            setText(intent.getStringExtra(EXTRA_TAG).orEmpty())
            hint = ""
            setSelection(text?.length ?: 0)
        }
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(input)
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                updateTag(input.text?.toString()?.trim().orEmpty())
            }
            .show()
    }

    /**
     * With a blank item id the method stops at a toast and starts no thread. Otherwise the
     * repository call runs off the UI thread and returns a Result whose Boolean says whether
     * anything changed.
     */
    private fun updateTag(tag: String) {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        if (itemId.isBlank()) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val result = repository.updateFavoriteTag(itemId, tag)
            runOnUiThread {
                result.onSuccess { changed ->
                    if (changed) {
                        // Writing the tag back into the intent makes the next edit dialog open
                        // with the saved value.
                        intent.putExtra(EXTRA_TAG, tag)
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure {
                    Toast.makeText(this, it.message ?: "", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setMessage("确定删除这个收藏吗？")
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ -> deleteFavorite() }
            .show()
    }

    /**
     * The screen closes only when the repository reports a real deletion. A false result or a
     * failure leaves it open with a toast.
     */
    private fun deleteFavorite() {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        if (itemId.isBlank()) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val result = repository.deleteFavorite(itemId)
            runOnUiThread {
                result.onSuccess { deleted ->
                    if (deleted) {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure {
                    Toast.makeText(this, it.message ?: "", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Login and payload are checked on the UI thread. The file is then resolved on a worker
     * thread, and each friend is handled in turn there. The summary is posted back with
     * runOnUiThread once the loop ends.
     */
    private fun forwardAudio(peerIds: List<String>) {
        val token = AuthSessionStore.currentAccessToken(this).trim()
        val selfId = AuthSessionStore.currentUserId(this).trim()
        if (token.isBlank() || selfId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        val payload = FriendChatMediaModels.parseVoicePayload(intent.getStringExtra(EXTRA_PAYLOAD).orEmpty())
        if (payload == null) {
            Toast.makeText(this, "语音内容无效", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val file = resolveForwardableVoiceFile(payload)
            if (file == null) {
                runOnUiThread {
                    Toast.makeText(this, "语音加载失败，暂时无法转发", Toast.LENGTH_SHORT).show()
                }
                return@thread
            }
            var success = 0
            var failed = 0
            var firstError: String? = null
            // Ids are trimmed, blanks dropped and duplicates removed; e.g. [" a", "a", ""] sends
            // to "a" once. Each friend waits for the one before it.
            peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { peerId ->
                val conversationResult = friendChatRepository.ensureConversation(this, token, selfId, peerId)
                conversationResult.onSuccess { conversationId ->
                    friendChatRepository.sendVoice(
                        this,
                        token,
                        selfId,
                        conversationId,
                        peerId,
                        file,
                        payload.durationMs
                    ).onSuccess {
                        success += 1
                    }.onFailure {
                        failed += 1
                        // Only the first error message is kept for the summary, whether it came
                        // from sendVoice or conversation setup.
                        if (firstError == null) firstError = it.message ?: ""
                    }
                }.onFailure {
                    failed += 1
                    if (firstError == null) firstError = it.message ?: "会话创建失败"
                }
            }
            runOnUiThread {
                // The toast reports either all sent, a partial result, or nothing sent. An id list
                // that is blank after filtering leaves both counts at zero and lands in the last
                // branch with no stored error.
                when {
                    success > 0 && failed == 0 -> {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                    success > 0 -> {
                        Toast.makeText(this, "$success$failed", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(this, firstError ?: "", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Simpler than the playback resolver. The relative path is checked only under filesDir, and
     * Base64 is decoded without removing a data-URI header. There is no URL refresh, and it writes
     * under favorite_voice_forward without holding the synchronized lock.
     */
    private fun resolveForwardableVoiceFile(payload: FriendChatMediaModels.VoicePayload): File? {
        val localPath = payload.localPath?.trim().orEmpty()
        if (localPath.isNotEmpty()) {
            val file = File(localPath)
            if (file.exists() && file.length() > 0L) return file
        }
        val localRelativePath = payload.localRelativePath?.trim().orEmpty()
        if (localRelativePath.isNotEmpty()) {
            val file = File(filesDir, localRelativePath)
            if (file.exists() && file.length() > 0L) return file
        }
        val audioBase64 = payload.audioBase64?.trim().orEmpty()
        if (audioBase64.isNotEmpty()) {
            return runCatching {
                val targetDir = File(cacheDir, "favorite_voice_forward").apply { mkdirs() }
                val file = File(targetDir, "favorite_${intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()}_forward.m4a")
                if (!file.exists() || file.length() == 0L) {
                    // A decode failure throws inside runCatching, so the method returns null
                    // without trying the remote URL.
                    file.writeBytes(Base64.decode(audioBase64, Base64.DEFAULT))
                }
                file
            }.getOrNull()
        }
        val remoteUrl = payload.fileUrl?.trim().orEmpty()
        if (remoteUrl.isNotEmpty()) {
            return runCatching {
                val targetDir = File(cacheDir, "favorite_voice_forward").apply { mkdirs() }
                val file = File(targetDir, "favorite_${intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()}_remote.m4a")
                // A previously downloaded forward copy is returned at once, exiting the method
                // through the inline lambda.
                if (file.exists() && file.length() != 0L) return file
                val conn = (URL(remoteUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                }
                try {
                    if (conn.responseCode !in 200..299) {
                        return null
                    }
                    conn.inputStream.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) {
                    file.delete()
                    throw e
                } finally {
                    conn.disconnect()
                }
                file
            }.getOrNull()
        }
        return null
    }

    /**
     * Removes the first listed prefix that the trimmed title starts with, then trims again. If
     * nothing matches, or stripping leaves an empty string, the trimmed title is returned
     * unchanged.
     */
    private fun sanitizeAudioTitle(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        val durationPrefixes = listOf("", "", "", "", "")
        val stripped = durationPrefixes.firstOrNull { trimmed.startsWith(it) }?.let { prefix ->
            trimmed.removePrefix(prefix).trim()
        }.orEmpty()
        return stripped.ifEmpty { trimmed }
    }
}
