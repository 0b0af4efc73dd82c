/*
 * Plays a favorited video full screen and offers forward, save-to-gallery, tag edit and delete
 * actions from a popup menu. A background thread finds a playable file by trying a remembered
 * file, then local paths from the parsed payload, then a URL freshly issued by the backend, then
 * the payload's own URL, caching downloads in the cache directory. VideoView then prepares that
 * file, and the prepared listener starts looping playback. A main-thread Handler drives a
 * 10-second auto-hide of the overlay controls and a 250 ms progress poll that updates the seek bar
 * unless the user is dragging it. Forward and save reuse the same synchronized file lookup on
 * their own threads, and repository work runs off the main thread with results posted back through
 * runOnUiThread.
 */
package com.rennetro.app.ui.info

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityFavoriteVideoPreviewBinding
import com.rennetro.app.ui.assistant.SvgIconLoader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject



/**
 * Keeps no item state of its own: the item id, tag, payload and conversation id are all read back
 * from the intent extras written by createIntent.
 */
class FavoriteVideoPreviewActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_ITEM_ID = "extra_item_id"
        /**
         * The tag extra is also rewritten in place after a successful tag edit, so the intent
         * holds the current tag.
         */
        private const val EXTRA_TAG = "extra_tag"
        private const val EXTRA_PAYLOAD = "extra_payload"
        private const val EXTRA_CONVERSATION_ID = "extra_conversation_id"

        /**
         * The conversation id comes from a non-blank conversationId field in the raw JSON payload,
         * otherwise it is derived from the parsed payload's ossKey. A payload that isn't valid
         * JSON just skips the first source, and a null payloadJson is passed on as an empty
         * string.
         */
        fun createIntent(context: Context, item: FavoriteRepository.Item): Intent {
            val payload = item.payloadJson.orEmpty()
            val videoPayload = FriendChatMediaModels.parseVideoPayload(payload)
            val rawPayload = runCatching { JSONObject(payload) }.getOrNull()
            val conversationId = rawPayload?.optString("conversationId")?.trim().orEmpty()
                .ifBlank { videoPayload?.ossKey?.let(::deriveConversationIdFromOssKey).orEmpty() }
            return Intent(context, FavoriteVideoPreviewActivity::class.java).apply {
                putExtra(EXTRA_ITEM_ID, item.id)
                putExtra(EXTRA_TAG, item.tagText)
                putExtra(EXTRA_PAYLOAD, payload)
                putExtra(EXTRA_CONVERSATION_ID, conversationId)
            }
        }

        /**
         * Splits the key into non-blank segments and returns the trimmed second one only when at
         * least two exist and the first passes the comparison. Any other input, including a blank
         * key, yields an empty string, which callers treat as no conversation id.
         */
        private fun deriveConversationIdFromOssKey(ossKey: String): String {
            if (ossKey.isBlank()) {
                return ""
            }
            val pathSegments = ossKey.split(*charArrayOf()).filter { it.isNotBlank() }
            if (pathSegments.size < 2 || pathSegments.first() != "") {
                return ""
            }
            return pathSegments[1].trim()
        }
    }

    private lateinit var binding: ActivityFavoriteVideoPreviewBinding
    /**
     * The lazy delegates are first touched from worker threads in updateTag, deleteFavorite and
     * forwardVideo; Kotlin's default lazy is synchronized, so only one instance is created.
     */
    private val repository by lazy { FavoriteRepository(this) }
    private val friendChatRepository by lazy {
        FriendChatRepository(AuthBackendConfig.baseUrl(this))
    }
    /**
     * Posts both the auto-hide and progress runnables; onDestroy must remove both, since
     * progressRunnable re-posts itself indefinitely.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var morePopup: PopupWindow? = null
    private var controlsVisible = true
    /**
     * Set only in the prepared listener; seeking, toggling playback and revealing the bottom
     * controls are ignored until then.
     */
    private var isPrepared = false
    /**
     * Mirrors the VideoView state only to choose the play or pause icon.
     */
    private var isPlaying = false
    /**
     * True while the seek bar thumb is held, so the progress poll doesn't pull the thumb back to
     * the playback position mid-drag.
     */
    private var isUserSeeking = false
    @Volatile
    private var resolvedPlayableFile: File? = null
    /**
     * Receives the chat picker's result. A cancel or an empty list of selected ids does nothing;
     * otherwise the video is forwarded to each id.
     */
    private val selectChatLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val selectedIds = result
                .data
                ?.getStringArrayListExtra("extra_selected_friend_ids")
                .orEmpty()
            if (selectedIds.isEmpty()) return@registerForActivityResult
            forwardVideo(selectedIds)
        }

    /**
     * setupPlayer runs before loadVideo so the prepared and error listeners exist before any path
     * is set. The auto-hide countdown starts at once, before the video is ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoriteVideoPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnMenu.setOnClickListener { anchor -> showMoreMenu(anchor) }

        setupPlayer()
        setupInteractions()
        loadVideo()
        startAutoHideTimer()
    }

    /**
     * Pauses only a prepared, playing video and updates the icon; nothing here resumes playback
     * later.
     */
    override fun onPause() {
        super.onPause()
        if (isPrepared && binding.videoView.isPlaying) {
            binding.videoView.pause()
            isPlaying = false
            updatePlayPauseIcon()
        }
    }

    /**
     * Dismisses the popup so its window doesn't outlive the activity, stops both handler loops and
     * releases playback.
     */
    override fun onDestroy() {
        morePopup?.dismiss()
        morePopup = null
        mainHandler.removeCallbacks(hideControlsRunnable)
        mainHandler.removeCallbacks(progressRunnable)
        binding.videoView.stopPlayback()
        super.onDestroy()
    }

    private fun setupPlayer() {
        // Runs once the path set in loadVideo is prepared. The seek bar is sized in milliseconds,
        // so its progress can be passed straight to seekTo.
        binding.videoView.setOnPreparedListener { player ->
            isPrepared = true
            binding.loadingView.visibility = View.GONE
            player.setScreenOnWhilePlaying(true)
            player.isLooping = true
            binding.videoView.start()
            isPlaying = true

            // A negative duration is clamped to 0, so the seek bar max stays valid.
            val duration = binding.videoView.duration.coerceAtLeast(0)
            binding.seekVideo.max = duration
            binding.seekVideo.progress = 0
            binding.tvCurrentTime.text = formatDuration(0)
            binding.tvDuration.text = formatDuration(duration)
            updatePlayPauseIcon()
            // Removing before posting keeps a single polling loop even if prepare fires again.
            mainHandler.removeCallbacks(progressRunnable)
            mainHandler.post(progressRunnable)
            showControls()
        }
        // Returning true marks the error as handled; the spinner is hidden and a short toast is
        // shown instead.
        binding.videoView.setOnErrorListener { _, _, _ ->
            binding.loadingView.visibility = View.GONE
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            true
        }
    }

    /**
     * Tapping the overlay layer or the video toggles the controls. Each button press restarts the
     * hide countdown, so the controls stay up while they are in use.
     */
    private fun setupInteractions() {
        binding.clickLayer.setOnClickListener { toggleControls() }
        binding.videoView.setOnClickListener { toggleControls() }
        binding.btnPlayPauseInline.setOnClickListener {
            togglePlayback()
            resetAutoHideTimer()
        }
        binding.btnRewind.setOnClickListener {
            // Jumps are in milliseconds, 10 seconds back or forward, and seekBy clamps them.
            seekBy(-10_000)
            resetAutoHideTimer()
        }
        binding.btnForwardInline.setOnClickListener {
            seekBy(10_000)
            resetAutoHideTimer()
        }
        binding.seekVideo.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags update the label here; progressRunnable and seekBy set the label
                // themselves.
                if (fromUser) {
                    binding.tvCurrentTime.text = formatDuration(progress)
                }
            }

            // Cancels the hide timer so the controls stay visible for the whole drag.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = true
                mainHandler.removeCallbacks(hideControlsRunnable)
            }

            // Seeks to the released position only if the video is prepared. isUserSeeking is
            // cleared either way, so polling resumes.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val targetPosition = seekBar?.progress ?: return
                if (isPrepared) {
                    binding.videoView.seekTo(targetPosition)
                    binding.tvCurrentTime.text = formatDuration(targetPosition)
                }
                isUserSeeking = false
                resetAutoHideTimer()
            }
        })
    }

    /**
     * The file lookup may hit disk and the network, so it runs on a plain thread. The UI step is
     * skipped if the activity is finishing or destroyed by the time it runs.
     */
    private fun loadVideo() {
        binding.loadingView.visibility = View.VISIBLE
        Thread {
            val playableFile = ensurePlayableVideoFile()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                binding.loadingView.visibility = View.GONE
                if (playableFile == null) {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // Remembering the file lets forward and save skip the lookup.
                resolvedPlayableFile = playableFile
                // Setting the path starts preparation, which ends in the prepared or the error
                // listener.
                binding.videoView.setVideoPath(playableFile.absolutePath)
            }
        }.start()
    }

    /**
     * Clears any pending hide first, so only one countdown is ever queued; the controls fade out
     * 10,000 ms after the last reset.
     */
    private fun startAutoHideTimer() {
        mainHandler.removeCallbacks(hideControlsRunnable)
        mainHandler.postDelayed(hideControlsRunnable, 10_000)
    }

    /**
     * Alpha is reset as well, because the fade in hideControlsRunnable leaves the views at alpha
     * 0. The bottom controls are revealed only once the video is prepared.
     */
    private fun resetAutoHideTimer() {
        binding.btnBack.visibility = View.VISIBLE
        binding.btnBack.alpha = 1f
        binding.btnMenu.visibility = View.VISIBLE
        binding.btnMenu.alpha = 1f
        if (isPrepared) {
            binding.playerControlsContainer.visibility = View.VISIBLE
            binding.playerControlsContainer.alpha = 1f
        }
        controlsVisible = true
        startAutoHideTimer()
    }

    /**
     * Fades the three overlays over 220 ms, then removes them from layout. controlsVisible turns
     * false at once, so a tap during the fade shows them again.
     */
    private val hideControlsRunnable = Runnable {
        binding.btnBack.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {
                binding.btnBack.visibility = View.GONE
            }
            .start()
        binding.btnMenu.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {
                binding.btnMenu.visibility = View.GONE
            }
            .start()
        binding.playerControlsContainer.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {
                binding.playerControlsContainer.visibility = View.GONE
            }
            .start()
        controlsVisible = false
    }

    /**
     * Polls every 250 ms for the life of the activity, whether or not anything is playing. It
     * copies the playback position into the seek bar and time label, except when the video isn't
     * prepared or the user is dragging.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (isPrepared && !isUserSeeking) {
                val currentPosition = binding.videoView.currentPosition.coerceAtLeast(0)
                binding.seekVideo.progress = currentPosition
                binding.tvCurrentTime.text = formatDuration(currentPosition)
            }
            mainHandler.postDelayed(this, 250)
        }
    }

    private fun showControls() {
        resetAutoHideTimer()
    }

    /**
     * Hides without animation and cancels the pending hide; used when the user taps to dismiss the
     * controls.
     */
    private fun hideControlsImmediately() {
        mainHandler.removeCallbacks(hideControlsRunnable)
        binding.btnBack.visibility = View.GONE
        binding.btnMenu.visibility = View.GONE
        binding.playerControlsContainer.visibility = View.GONE
        controlsVisible = false
    }

    private fun toggleControls() {
        if (controlsVisible) hideControlsImmediately() else showControls()
    }

    /**
     * Reads the real state from VideoView rather than from isPlaying, then syncs the flag and
     * icon.
     */
    private fun togglePlayback() {
        if (!isPrepared) return
        if (binding.videoView.isPlaying) {
            binding.videoView.pause()
            isPlaying = false
        } else {
            binding.videoView.start()
            isPlaying = true
        }
        updatePlayPauseIcon()
    }

    private fun updatePlayPauseIcon() {
        binding.btnPlayPauseInline.setImageResource(
            if (isPlaying) R.drawable.ic_video_pause else R.drawable.ic_video_play
        )
    }

    /**
     * Clamps to [0, duration]. From 4,000 ms, a delta of -10,000 gives -6,000, which becomes 0.
     * From 55,000 ms in a 60,000 ms video, +10,000 gives 65,000, which becomes 60,000. The seek
     * bar and label are updated immediately, without waiting for the next poll.
     */
    private fun seekBy(deltaMillis: Int) {
        if (!isPrepared) return
        val duration = binding.videoView.duration.coerceAtLeast(0)
        val target = (binding.videoView.currentPosition + deltaMillis).coerceIn(0, duration)
        binding.videoView.seekTo(target)
        binding.seekVideo.progress = target
        binding.tvCurrentTime.text = formatDuration(target)
    }

    /**
     * Converts milliseconds to whole minutes and remaining seconds and drops the fraction. For
     * example, 125,900 ms gives 125 s, which is 2 minutes and 5 seconds; negative input counts as
     * 0.
     */
    private fun formatDuration(duration: Int): String {
        val totalSeconds = (duration / 1000).coerceAtLeast(0)
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "".format(minutes, seconds)
    }

    @Synchronized
    private fun ensurePlayableVideoFile(): File? {
        resolvedPlayableFile
            ?.takeIf { it.exists() && it.length() > 0L }
            ?.let { return it }

        // Without a parsed payload there is nothing to resolve.
        val payload = videoPayload() ?: return null

        resolveLocalPlayableFile(payload)?.let { return it }

        // A backend-issued URL is downloaded first. If the request or that download fails, the
        // stored fileUrl is tried and cached under a name with the _remote suffix.
        refreshFavoriteVideoUrl(payload)?.let { refreshedUrl ->
            downloadVideoToCache(refreshedUrl, "")?.let { return it }
        }

        payload.fileUrl
            ?.trim()
            .orEmpty()
            .takeIf { it.isNotBlank() }
            ?.let { fallbackUrl ->
                downloadVideoToCache(fallbackUrl, "_remote")?.let { return it }
            }

        return null
    }

    /**
     * Absolute paths are checked first. A relative path is then tried against four roots in order:
     * filesDir; the directory two levels above it, or filesDir when that doesn't exist; the app's
     * external files directory, or filesDir; and the shared external storage root. Only existing,
     * non-empty files count, and the first match wins.
     */
    private fun resolveLocalPlayableFile(payload: FriendChatVideoPayload): File? {
        payload.localPath
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?.takeIf { it.exists() && it.length() > 0L }
            ?.let { return it }

        payload.fileLocalPath
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?.takeIf { it.exists() && it.length() > 0L }
            ?.let { return it }

        payload.localRelativePath
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { relativePath ->
                val normalizedPath = relativePath.trimStart(*charArrayOf())
                val rootDir = filesDir.parentFile?.parentFile ?: filesDir
                val candidates = listOf(
                    File(filesDir, normalizedPath),
                    File(rootDir, normalizedPath),
                    File(getExternalFilesDir(null) ?: filesDir, normalizedPath),
                    File(Environment.getExternalStorageDirectory(), normalizedPath)
                )
                // Returns here even when no candidate matches, which ends the local lookup with
                // null.
                return candidates.firstOrNull { it.exists() && it.length() > 0L }
            }

        return null
    }

    /**
     * Asks the backend for a fresh download URL for the payload's ossKey. It returns null on
     * missing inputs, any non-2xx status, an unparseable body, a false or missing boolean flag, a
     * blank fileUrl, or any thrown error, since runCatching swallows exceptions.
     */
    private fun refreshFavoriteVideoUrl(payload: FriendChatVideoPayload): String? {
        val token = AuthSessionStore.currentAccessToken(this).trim()
        val ossKey = payload.ossKey?.trim().orEmpty()
        // The intent's conversation id wins; deriving one from the ossKey is only a fallback.
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty().trim()
            .ifBlank { deriveFavoriteConversationIdFromOssKey(ossKey) }
        // All three values are required; without them no request is made.
        if (token.isBlank() || conversationId.isBlank() || ossKey.isBlank()) {
            return null
        }
        return runCatching {
            val baseUrl = AuthBackendConfig.baseUrl(this)
            // The same token is sent as a bearer header and as the lc_session cookie, with 20 s
            // connect and read timeouts.
            val connection = (URL("$baseUrl/api/im/media/url").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=$token")
            }
            try {
                // The body carries the conversation id, the ossKey, the thumbnail key (JSON null
                // when absent) and a null mimeType.
                connection.outputStream.use { output ->
                    output.write(
                        JSONObject()
                            .put("conversationId", conversationId)
                            .put("", ossKey)
                            .put("thumbnailOssKey", payload.thumbnailOssKey ?: JSONObject.NULL)
                            .put("mimeType", JSONObject.NULL)
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                }
                val responseCode = connection.responseCode
                // For non-2xx codes the error stream is read, but its content is discarded,
                // because the status check below returns first.
                val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                if (responseCode !in 200..299) {
                    return null
                }
                val response = runCatching { JSONObject(body) }.getOrNull() ?: return null
                if (!response.optBoolean("")) {
                    return null
                }
                response.optString("fileUrl").trim().takeIf { it.isNotBlank() }
            } finally {
                // Disconnects in finally, so early returns and exceptions also release the
                // connection.
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun downloadVideoToCache(fileUrl: String, cacheKeySuffix: String): File? {
        return runCatching {
            val extension = fileUrl.substringAfterLast('.', "")
                .substringBefore('?')
                .takeIf { it.length in 1..5 }
                ?: ""
            val baseName = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty().ifBlank { "favorite_video" }
                .replace("/", "_")
            val cacheDir = File(cacheDir, "favorite_video_cache").apply { mkdirs() }
            val outputFile = File(cacheDir, "${baseName}${cacheKeySuffix}.${extension}")
            if (outputFile.exists() && outputFile.length() > 0L) {
                return@runCatching outputFile
            }
            // Follows redirects and allows reads of up to 60 s.
            val connection = (URL(fileUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 60000
                instanceFollowRedirects = true
            }
            try {
                // Any non-2xx status returns null before anything is written.
                if (connection.responseCode !in 200..299) {
                    return null
                }
                // Data goes to a .part file that is renamed only when complete, so an interrupted
                // download never leaves a file that the cache check above would accept.
                val partFile = File(cacheDir, outputFile.name + ".part")
                connection.inputStream.use { input ->
                    partFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // If the rename fails, the partial file is removed and the download counts as
                // failed.
                if (!partFile.renameTo(outputFile)) {
                    partFile.delete()
                    return null
                }
                outputFile
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Follows the same rule as the companion's deriveConversationIdFromOssKey; used when the
     * intent carries no conversation id.
     */
    private fun deriveFavoriteConversationIdFromOssKey(ossKey: String): String {
        if (ossKey.isBlank()) {
            return ""
        }
        val pathSegments = ossKey.split(*charArrayOf()).filter { it.isNotBlank() }
        if (pathSegments.size < 2 || pathSegments.first() != "") {
            return ""
        }
        return pathSegments[1].trim()
    }

    /**
     * Rebuilds the popup on every open with four actions: forward (through selectChatLauncher),
     * save, tag edit and delete, with delete styled as destructive. The popup is focusable and
     * closes on an outside touch; its dismiss listener clears morePopup.
     */
    private fun showMoreMenu(anchor: View) {
        morePopup?.dismiss()
        val popupView = layoutInflater.inflate(R.layout.view_model_chat_more_menu, null, false)
        val menuItems = listOf(
            FavoriteVideoMoreAction(
                title = "",
                iconRes = R.drawable.ic_model_chat_menu_forward,
                rawSvgRes = null,
                destructive = false
            ) {
                selectChatLauncher.launch(
                    SelectChatActivity.createIntent(this)
                )
            },
            FavoriteVideoMoreAction(
                title = "",
                iconRes = 0,
                rawSvgRes = R.raw.favorite_image_download_arrow_circle,
                destructive = false
            ) {
                saveVideoToGallery()
            },
            FavoriteVideoMoreAction(
                title = "",
                iconRes = 0,
                rawSvgRes = R.raw.task_pencil,
                destructive = false
            ) {
                showEditTagDialog()
            },
            FavoriteVideoMoreAction(
                title = "",
                iconRes = R.drawable.ic_model_chat_menu_delete,
                rawSvgRes = null,
                destructive = true
            ) {
                confirmDelete()
            }
        )
        // Each action gets its own inflated row, which is bound before it is added.
        val menuContainer = popupView.findViewById<LinearLayout>(R.id.menuContainer)
        menuItems.forEach { item ->
            val itemView = layoutInflater
                .inflate(R.layout.item_model_chat_more_action, menuContainer, false)
            bindMoreAction(itemView, item)
            menuContainer.addView(itemView)
        }
        val popup = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            isOutsideTouchable = true
            elevation = 12.dp.toFloat()
            setOnDismissListener {
                morePopup = null
            }
        }
        // The popup is measured at no more than 220 dp wide before it is shown, because the x
        // offset below needs its width.
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(220.dp, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The x offset subtracts the popup width and a 2 dp margin from the anchor width; the
        // popup sits 6 dp below the anchor.
        popup.showAsDropDown(anchor, anchor.width - popupView.measuredWidth - 2.dp, 6.dp, Gravity.END)
        morePopup = popup
    }

    /**
     * SVG icons get a width of 20 dp for the download arrow or 16 dp otherwise, with wrap-content
     * height; drawable icons are fixed at 16 by 16 dp. Icon tint and title share one color, a
     * separate one for destructive actions. A click dismisses the popup before running the action,
     * so a dialog or new screen doesn't open over the menu.
     */
    private fun bindMoreAction(itemView: View, item: FavoriteVideoMoreAction) {
        val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        val title = itemView.findViewById<TextView>(R.id.tvTitle)
        val tintColor = if (item.destructive) Color.parseColor("") else ContextCompat.getColor(this, android.R.color.black)
        val iconSize = if (item.rawSvgRes == R.raw.favorite_image_download_arrow_circle) 20 else 16
        icon.layoutParams = (icon.layoutParams as LinearLayout.LayoutParams).apply {
            width = iconSize.dp
            height = if (item.rawSvgRes != null) LinearLayout.LayoutParams.WRAP_CONTENT else 16.dp
        }
        if (item.rawSvgRes != null) {
            loadMenuSvgIcon(icon, item.rawSvgRes, tintColor, iconSize)
        } else {
            icon.setImageResource(item.iconRes)
            icon.imageTintList = ColorStateList.valueOf(tintColor)
        }
        title.text = item.title
        title.setTextColor(tintColor)
        itemView.setOnClickListener {
            morePopup?.dismiss()
            item.onClick()
        }
    }

    /**
     * Renders the raw SVG at sizeDp times the density, at least 1 px, into a Picture; 20 dp at
     * density 3.0 gives 60 px square. The drawable is mutated before tinting, so the tint stays on
     * this instance. Any parse or render failure clears the image instead of throwing.
     */
    private fun loadMenuSvgIcon(target: ImageView, rawRes: Int, tintColor: Int, sizeDp: Int) {
        runCatching {
            val svg = resources.openRawResource(rawRes).use { input -> SVG.getFromInputStream(input) }
            val sizePx = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1).toFloat()
            svg.documentWidth = sizePx
            svg.documentHeight = sizePx
            val picture = svg.renderToPicture()
            val drawable = SvgIconLoader.tintableDrawable(resources, picture).mutate()
            DrawableCompat.setTint(drawable, tintColor)
            target.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            target.setImageDrawable(drawable)
        }.onFailure {
            target.setImageDrawable(null)
        }
    }

    /**
     * Truncates rather than rounds: 6 dp at density 2.625 is 15.75, which becomes 15 px.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    /**
     * Prefills the current tag from the intent with the cursor at the end. The confirmed text is
     * trimmed, so an all-space entry is saved as an empty tag.
     */
    private fun showEditTagDialog() {
        val input = EditText(this).apply {
            setText(intent.getStringExtra(EXTRA_TAG).orEmpty())
            hint = "请输入新的标签"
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
     * A blank item id stops before any repository call. The result has three outcomes: a failure
     * shows its message, false and true show different toasts, and only true writes the tag back
     * into the intent, so the next edit dialog starts from it.
     */
    private fun updateTag(tagText: String) {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        if (itemId.isBlank()) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            val result = repository.updateFavoriteTag(itemId, tagText)
            runOnUiThread {
                result.onSuccess { success ->
                    if (success) {
                        intent.putExtra(EXTRA_TAG, tagText)
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { throwable ->
                    Toast.makeText(this, throwable.message ?: "", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Deletion runs only from the positive button; the negative button just closes the dialog.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setMessage("确定删除这个收藏吗？")
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                deleteFavorite()
            }
            .show()
    }

    /**
     * Uses the same threading and result handling as updateTag; only a true result closes the
     * screen.
     */
    private fun deleteFavorite() {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        if (itemId.isBlank()) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            val result = repository.deleteFavorite(itemId)
            runOnUiThread {
                result.onSuccess { success ->
                    if (success) {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { throwable ->
                    Toast.makeText(this, throwable.message ?: "", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * A blank access token or user id stops this on the main thread. A worker thread resolves the
     * file once, then handles each distinct non-blank peer id in turn: it ensures a conversation,
     * then sends the file as a file Uri with a mime type from its extension. A failure at either
     * step counts once, and only the first error message is kept.
     */
    private fun forwardVideo(peerIds: List<String>) {
        val context: Context = this
        val accessToken = AuthSessionStore.currentAccessToken(context).trim()
        val currentUserId = AuthSessionStore.currentUserId(context).trim()
        if (accessToken.isBlank() || currentUserId.isBlank()) {
            Toast.makeText(context, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            val sourceFile = ensurePlayableVideoFile()
            if (sourceFile == null) {
                runOnUiThread {
                    Toast.makeText(this, "视频加载失败，暂时无法转发", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            var successCount = 0
            var failureCount = 0
            var firstErrorMessage: String? = null
            peerIds.map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .forEach { peerUserId ->
                    val conversationResult = friendChatRepository.ensureConversation(
                        context,
                        accessToken,
                        currentUserId,
                        peerUserId
                    )
                    if (conversationResult.isFailure) {
                        failureCount += 1
                        if (firstErrorMessage == null) {
                            firstErrorMessage = conversationResult.exceptionOrNull()?.message
                                ?: "会话创建失败"
                        }
                        return@forEach
                    }

                    val conversationId = conversationResult.getOrThrow()
                    val sendResult = friendChatRepository.sendVideo(
                        context,
                        accessToken,
                        currentUserId,
                        conversationId,
                        peerUserId,
                        Uri.fromFile(sourceFile),
                        resolveVideoMimeType(sourceFile)
                    )
                    if (sendResult.isSuccess) {
                        successCount += 1
                    } else {
                        failureCount += 1
                        if (firstErrorMessage == null) {
                            firstErrorMessage = sendResult.exceptionOrNull()?.message
                                ?: ""
                        }
                    }
                }

            // Shows one of three summaries: every send succeeded, some succeeded (with both
            // counts), or none did (with the first error). If every id was blank, nothing was sent
            // and the last branch shows its fallback text.
            runOnUiThread {
                when {
                    successCount > 0 && failureCount == 0 -> {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    }

                    successCount > 0 -> {
                        Toast.makeText(this, "" + successCount + "" + failureCount + "", Toast.LENGTH_SHORT).show()
                    }

                    else -> {
                        Toast.makeText(this, firstErrorMessage ?: "", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Resolves the file on a worker thread, possibly downloading it, and reports with a single
     * toast; a missing file and a failed copy end the same way.
     */
    private fun saveVideoToGallery() {
        Thread {
            val sourceFile = ensurePlayableVideoFile()
            val targetUri = sourceFile?.let(::copyVideoToGallery)
            runOnUiThread {
                Toast.makeText(
                    this,
                    if (targetUri != null) ""
                    else "",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }.start()
    }

    /**
     * Inserts a MediaStore video row named after the source file, then streams the file into it.
     * On Android 10 (Q) and later, the row goes under Movies/RenneTro and stays IS_PENDING during
     * the write; clearing the flag afterwards means other apps see only the finished file. If the
     * copy throws, the inserted row is deleted and null is returned.
     */
    private fun copyVideoToGallery(source: File): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
            put(MediaStore.MediaColumns.MIME_TYPE, resolveVideoMimeType(source))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/RenneTro")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val targetUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        val copied = runCatching {
            contentResolver.openOutputStream(targetUri)?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: return null
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(targetUri, values, null, null)
            }
            targetUri
        }.getOrNull()
        if (copied == null) {
            contentResolver.delete(targetUri, null, null)
            return null
        }
        return copied
    }

    /**
     * Matches on the lowercase extension: mkv maps to Matroska, and any extension that no listed
     * case matches falls back to video/mp4.
     */
    private fun resolveVideoMimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "mkv" -> "video/x-matroska"
            "" -> "video/quicktime"
            "" -> ""
            else -> "video/mp4"
        }
    }

    /**
     * Null when the payload extra is absent; otherwise whatever parseVideoPayload returns for it.
     */
    private fun videoPayload(): FriendChatVideoPayload? {
        return intent.getStringExtra(EXTRA_PAYLOAD)?.let(FriendChatMediaModels::parseVideoPayload)
    }
}
