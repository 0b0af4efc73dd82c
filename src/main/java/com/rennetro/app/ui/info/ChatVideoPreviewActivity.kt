/*
 * Full-screen player for a chat video message: it finds a playable file (the local path extras
 * first, then a cached download of the given URL, then a URL freshly requested from the backend),
 * hands it to a VideoView, and drives a millisecond seek bar and auto-hiding controls from the
 * main thread. One single-thread executor runs the network and file work, and results come back
 * through runOnUiThread. The resolved file is reused for saving to the gallery and for forwarding
 * to selected chats, while favoriting posts a JSON record built from the intent extras and the
 * shown duration. onCreate must bind views and listeners before preparePlayback, and onDestroy
 * sets the destroyed flag before stopping the handler loops and the executor.
 */
package com.rennetro.app.ui.info

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.rennetro.app.auth.AuthBackendConfig
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ChatVideoPreviewActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ChatVideoPreview"
        /**
         * Extra keys read by this screen. createIntent fills only the two path extras, the URL and
         * the storage key, so the message, conversation, friend and direction extras read back as
         * empty strings or false unless a caller adds them.
         */
        const val EXTRA_LOCAL_PATH = "extra_local_path"
        const val EXTRA_FILE_LOCAL_PATH = "extra_file_local_path"
        const val EXTRA_FILE_URL = "extra_file_url"
        const val EXTRA_OSS_KEY = "extra_oss_key"
        const val EXTRA_MSG_ID = "extra_msg_id"
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_FRIEND_ID = "extra_friend_id"
        const val EXTRA_FRIEND_TITLE = "extra_friend_title"
        const val EXTRA_IS_OUTGOING = "extra_is_outgoing"

        /**
         * A null payload field is stored as a null extra, which every reader below turns into an
         * empty string through trim().orEmpty().
         */
        fun createIntent(context: Context, payload: FriendChatVideoPayload): Intent {
            return Intent(context, ChatVideoPreviewActivity::class.java)
                .putExtra(EXTRA_LOCAL_PATH, payload.localPath)
                .putExtra(EXTRA_FILE_LOCAL_PATH, payload.fileLocalPath)
                .putExtra(EXTRA_FILE_URL, payload.fileUrl)
                .putExtra(EXTRA_OSS_KEY, payload.ossKey)
        }
    }

    private lateinit var binding: com.rennetro.app.databinding.ActivityChatVideoPreviewBinding
    /**
     * Lazy, so the repository is built only when a favorite request succeeds; Kotlin's default
     * synchronized lazy lets the executor thread create it.
     */
    private val favoriteRepository by lazy { FavoriteRepository(this) }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, remote resolution, gallery saves, forwards and favorites run strictly
     * one after another, so a save queued behind a slow download waits for it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var repository: FriendChatRepository
    /**
     * Set only by the prepared listener; seeking, play/pause and showing the inline player
     * controls are all ignored or skipped until it is true.
     */
    private var isPrepared = false
    /**
     * Mirrors the last play or pause request and drives only the play/pause icon; togglePlayback
     * asks the VideoView itself for the real state.
     */
    private var isPlaying = false
    /**
     * While true, the progress loop stops writing to the seek bar so it does not pull the thumb
     * away from the user's finger.
     */
    private var isUserSeeking = false
    /**
     * Set false as soon as a hide starts, not when the fade ends, so a tap during the fade shows
     * the controls again.
     */
    private var controlsVisible = true
    /**
     * Guards against a second gallery save while one is queued or running; read and written only
     * on the main thread.
     */
    private var isDownloading = false
    /**
     * The file handed to the VideoView, kept so forwarding and saving can reuse it instead of
     * downloading again.
     */
    private var resolvedPlayableFile: File? = null
    /**
     * Volatile so a read from another thread sees the value written in onDestroy.
     */
    @Volatile
    private var destroyed = false
    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. A cancelled result or an empty id list ends here; otherwise the selected ids go to
     * forwardVideo.
     */
    private val selectChatLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) {
            return@registerForActivityResult
        }
        val targetIds = result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
        if (targetIds.isEmpty()) {
            return@registerForActivityResult
        }
        forwardVideo(targetIds)
    }

    /**
     * Reposts itself every 250 ms until destroyed. For example, a position of 65,400 ms sets the
     * progress to 65400 and the label to 01:05. Before preparation, or while the user drags, it
     * only reschedules.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (!destroyed && isPrepared && !isUserSeeking) {
                val currentPosition = binding.videoView.currentPosition.coerceAtLeast(0)
                binding.seekVideo.progress = currentPosition
                binding.tvCurrentTime.text = formatDuration(currentPosition)
            }
            if (!destroyed) {
                mainHandler.postDelayed(this, 250)
            }
        }
    }

    /**
     * Fades the action row, close button and player controls to zero alpha over 300 ms and then
     * sets them GONE. The end actions run only if the fade is not cancelled, which
     * resetAutoHideTimer relies on.
     */
    private val hideActionsRunnable = Runnable {
        binding.llActions.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { binding.llActions.visibility = View.GONE }
            .start()
        binding.btnClose.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { binding.btnClose.visibility = View.GONE }
            .start()
        binding.playerControlsContainer.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { binding.playerControlsContainer.visibility = View.GONE }
            .start()
        controlsVisible = false
    }

    /**
     * Fullscreen window flags are applied before the content view is set. The listeners are
     * attached before preparePlayback because a local file is set on the VideoView synchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullScreen()
        binding = com.rennetro.app.databinding.ActivityChatVideoPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = FriendChatRepository(AuthBackendConfig.baseUrl(this))
        setupInteractions()
        startAutoHideTimer()

        // Progress units are milliseconds, because the seek bar max is the duration in ms.
        // removeCallbacks before post keeps a single progress loop if preparation fires again.
        binding.videoView.setOnPreparedListener { player ->
            isPrepared = true
            player.isLooping = true
            binding.progressBar.visibility = View.GONE
            binding.videoView.start()
            isPlaying = true
            updatePlayPauseIcon()
            val durationMs = binding.videoView.duration.coerceAtLeast(0)
            binding.seekVideo.max = durationMs
            binding.seekVideo.progress = 0
            binding.tvCurrentTime.text = formatDuration(0)
            binding.tvDuration.text = formatDuration(durationMs)
            mainHandler.removeCallbacks(progressRunnable)
            mainHandler.post(progressRunnable)
            showControls() // Show controls initially when prepared
        }
        // Returning true marks the error as handled, so the VideoView shows no error dialog of its
        // own and does not report completion. The screen stays open with only a toast.
        binding.videoView.setOnErrorListener { _, what, extra ->
            binding.progressBar.visibility = View.GONE
            Log.e(TAG, "video playback failed what=$what extra=$extra")
            Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show()
            true
        }

        binding.progressBar.visibility = View.VISIBLE
        preparePlayback()
    }

    /**
     * Lets the window draw behind transparent system bars and, from API 28, into the display
     * cutout. It then hides both bars; a swipe shows them only briefly.
     */
    private fun makeFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * A tap on the video or the overlay layer toggles the controls. Each button runs its action
     * and then restarts the 10-second hide countdown, so the controls stay up while in use.
     */
    private fun setupInteractions() {
        binding.clickLayer.setOnClickListener { toggleControls() }
        binding.videoView.setOnClickListener { toggleControls() }

        binding.btnPlayPauseInline.setOnClickListener {
            togglePlayback()
            resetAutoHideTimer()
        }
        binding.btnRewind.setOnClickListener {
            // Jumps 10,000 ms back; seekBy clamps the result to the start of the video.
            seekBy(-10_000)
            resetAutoHideTimer()
        }
        binding.btnForwardInline.setOnClickListener {
            seekBy(10_000)
            resetAutoHideTimer()
        }

        // During a drag only the time label follows the thumb; the actual seek happens once, on
        // release.
        binding.seekVideo.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    binding.tvCurrentTime.text = formatDuration(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = true
                mainHandler.removeCallbacks(hideActionsRunnable) // Pause timer while seeking
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val targetPosition = seekBar?.progress ?: return
                // Before preparation a release does not seek, but the seeking flag is still
                // cleared and the hide timer restarted.
                if (isPrepared) {
                    binding.videoView.seekTo(targetPosition)
                    binding.tvCurrentTime.text = formatDuration(targetPosition)
                }
                isUserSeeking = false
                resetAutoHideTimer()
            }
        })

        binding.btnClose.setOnClickListener { finish() }
        binding.btnForward.setOnClickListener {
            handleForward()
            resetAutoHideTimer()
        }
        binding.btnDownload.setOnClickListener {
            handleDownload()
            resetAutoHideTimer()
        }
        binding.btnFavorite.setOnClickListener {
            handleFavorite()
            resetAutoHideTimer()
        }
    }

    /**
     * Removing any pending hide first keeps a single countdown; the controls hide 10,000 ms after
     * the last call.
     */
    private fun startAutoHideTimer() {
        mainHandler.removeCallbacks(hideActionsRunnable)
        mainHandler.postDelayed(hideActionsRunnable, 10000)
    }

    /**
     * Cancelling the running fades matters: a fade left running would hit its end action and set
     * the views GONE right after they were made visible. The player controls are restored only
     * after preparation, so before that they keep whatever state they had.
     */
    private fun resetAutoHideTimer() {
        // Ensure elements are visible
        controlsVisible = true
        binding.llActions.animate().cancel()
        binding.btnClose.animate().cancel()
        binding.llActions.visibility = View.VISIBLE
        binding.llActions.alpha = 1f
        binding.btnClose.visibility = View.VISIBLE
        binding.btnClose.alpha = 1f
        if (isPrepared) {
            binding.playerControlsContainer.animate().cancel()
            binding.playerControlsContainer.visibility = View.VISIBLE
            binding.playerControlsContainer.alpha = 1f
        }
        startAutoHideTimer()
    }

    private fun showControls() {
        resetAutoHideTimer()
    }

    /**
     * Hides without animation and drops the pending timer, so a stale hide cannot fire after the
     * controls are shown again.
     */
    private fun hideActionsImmediately() {
        mainHandler.removeCallbacks(hideActionsRunnable)
        binding.llActions.visibility = View.GONE
        binding.btnClose.visibility = View.GONE
        binding.playerControlsContainer.visibility = View.GONE
        controlsVisible = false
    }

    private fun toggleControls() {
        if (controlsVisible) {
            hideActionsImmediately()
        } else {
            showControls()
        }
    }

    /**
     * Pauses only a prepared, actually playing video and updates the icon to match; nothing here
     * restarts playback later.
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
     * The flag is set first so the progress loop and the playback result callback stop touching
     * views. shutdownNow drops queued jobs and interrupts the running one.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        mainHandler.removeCallbacks(hideActionsRunnable)
        mainHandler.removeCallbacks(progressRunnable)
        executor.shutdownNow()
        binding.videoView.stopPlayback()
    }

    /**
     * Resets labels to 00:00 and the seek range to zero before loading. A local file is set
     * directly. Otherwise resolution runs on the executor, and a null result shows a toast and
     * closes the screen. onCreate makes the spinner visible before calling this.
     */
    private fun preparePlayback() {
        isPrepared = false
        isPlaying = false
        resolvedPlayableFile = null
        binding.tvCurrentTime.text = formatDuration(0)
        binding.tvDuration.text = formatDuration(0)
        binding.seekVideo.max = 0
        binding.seekVideo.progress = 0
        val localPath = resolveLocalPlayablePath()
        if (localPath != null) {
            resolvedPlayableFile = File(localPath)
            binding.videoView.setVideoPath(localPath)
            return
        }
        executor.execute {
            val remoteFile = resolveRemotePlayableFile()
            runOnUiThread {
                // The activity may have been destroyed or closed while the download ran, so views
                // are touched only if it is still alive.
                if (destroyed || isFinishing) return@runOnUiThread
                if (remoteFile == null) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this, "视频无法播放", Toast.LENGTH_SHORT).show()
                    finish()
                    return@runOnUiThread
                }
                resolvedPlayableFile = remoteFile
                binding.videoView.setVideoPath(remoteFile.absolutePath)
            }
        }
    }

    /**
     * Tries the primary path extra, then the fallback; each is trimmed and must be non-empty and
     * name an existing file. For example, a blank primary and an existing fallback return the
     * fallback.
     */
    private fun resolveLocalPlayablePath(): String? {
        val primary = intent.getStringExtra(EXTRA_LOCAL_PATH)?.trim().orEmpty()
        if (primary.isNotEmpty() && File(primary).exists()) {
            return primary
        }
        val fallback = intent.getStringExtra(EXTRA_FILE_LOCAL_PATH)?.trim().orEmpty()
        if (fallback.isNotEmpty() && File(fallback).exists()) {
            return fallback
        }
        return null
    }

    /**
     * Blocking; runs on the executor. The given URL is tried first. Only if that download fails
     * does it ask the backend for a fresh URL and download that one. Null when both fail.
     */
    private fun resolveRemotePlayableFile(): File? {
        val remoteUrl = intent.getStringExtra(EXTRA_FILE_URL)?.trim().orEmpty()
        if (remoteUrl.isNotEmpty()) {
            downloadRemoteVideoToCache(remoteUrl)?.let { return it }
        }
        val refreshedUrl = refreshRemoteMediaUrl()
        if (!refreshedUrl.isNullOrBlank()) {
            downloadRemoteVideoToCache(refreshedUrl)?.let { return it }
        }
        return null
    }

    /**
     * Needs a token, a conversation id and a storage key, or returns null without a request. The
     * token goes both in the Authorization header and in a cookie. Success requires a 2xx status,
     * a JSON body, ok set to true and a non-blank fileUrl. Any thrown error is logged and turns
     * into null.
     */
    private fun refreshRemoteMediaUrl(): String? {
        val accessToken = com.rennetro.app.auth.AuthSessionStore.currentAccessToken(this)
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)?.trim().orEmpty()
        val ossKey = intent.getStringExtra(EXTRA_OSS_KEY)?.trim().orEmpty()
        if (accessToken.isBlank() || conversationId.isBlank() || ossKey.isBlank()) {
            return null
        }
        return runCatching {
            val connection = (URL(AuthBackendConfig.baseUrl(this) + "/api/im/media/url").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Cookie", "lc_session=$accessToken")
            }
            try {
                val requestBody = JSONObject()
                    .put("conversationId", conversationId)
                    .put("ossKey", ossKey)
                    .put("thumbnailOssKey", JSONObject.NULL)
                    .put("mimeType", JSONObject.NULL)
                    .toString()
                connection.outputStream.use { output ->
                    output.write(requestBody.toByteArray(Charsets.UTF_8))
                }
                val statusCode = connection.responseCode
                // On errors the error stream is read instead, and it can be null; either way the
                // result is a string, empty if there is no body.
                val body = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                if (statusCode !in 200..299) return@runCatching null
                val root = runCatching { JSONObject(body) }.getOrNull() ?: return@runCatching null
                if (!root.optBoolean("ok")) return@runCatching null
                // optString gives an empty string for a missing key, which ifBlank turns into
                // null.
                root.optString("fileUrl").trim().ifBlank { null }
            } finally {
                connection.disconnect()
            }
        }.onFailure { error ->
            Log.e(TAG, "refreshRemoteMediaUrl failed", error)
        }.getOrNull()
    }

    private fun downloadRemoteVideoToCache(url: String): File? {
        return runCatching {
            val extension = url.substringAfterLast('.', "mp4").substringBefore('?').takeIf { it.length in 1..5 } ?: "mp4"
            val baseName = intent.getStringExtra(EXTRA_MSG_ID)?.replace("/", "_")?.takeIf { it.isNotBlank() }
                ?: "video_${System.currentTimeMillis()}"
            // The cacheDir on the right is still the activity's cache directory; the local name
            // only shadows it from here on.
            val cacheDir = File(cacheDir, "video_preview").apply { mkdirs() }
            val outFile = File(cacheDir, "$baseName.$extension")
            // A non-empty file with this name is treated as a complete earlier download and
            // returned without any network call.
            if (outFile.exists() && outFile.length() > 0L) {
                return@runCatching outFile
            }
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 60000
                instanceFollowRedirects = true
            }
            try {
                val statusCode = connection.responseCode
                if (statusCode !in 200..299) {
                    return@runCatching null
                }
                // Writing to a .part file and renaming only after the full copy means an
                // interrupted download never looks like a cache hit.
                val partFile = File(cacheDir, "$baseName.$extension.part")
                connection.inputStream.use { input ->
                    partFile.outputStream().use { output -> input.copyTo(output) }
                }
                if (!partFile.renameTo(outFile)) {
                    partFile.delete()
                    return@runCatching null
                }
                outFile
            } finally {
                connection.disconnect()
            }
        }.onFailure { error ->
            Log.e(TAG, "downloadRemoteVideoToCache failed", error)
        }.getOrNull()
    }

    /**
     * Asks the VideoView for the real playing state rather than trusting isPlaying.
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
        val drawable = if (isPlaying) {
            com.rennetro.app.R.drawable.ic_video_pause
        } else {
            com.rennetro.app.R.drawable.ic_video_play
        }
        binding.btnPlayPauseInline.setImageResource(drawable)
    }

    /**
     * Preselects the current friend when its id is known; otherwise the picker opens with no
     * candidates.
     */
    private fun handleForward() {
        val candidates = friendId().let { id ->
            if (id.isBlank()) emptyList() else listOf(id)
        }
        selectChatLauncher.launch(SelectChatActivity.createIntent(this, candidates))
    }

    /**
     * Disables the button until the job finishes. The job may first download the file, then copies
     * it into MediaStore. The toast reports success only when a content Uri came back.
     */
    private fun handleDownload() {
        if (isDownloading) {
            Toast.makeText(this, "正在下载，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        isDownloading = true
        binding.btnDownload.isEnabled = false
        executor.execute {
            val sourceFile = ensureForwardableVideoFile()
            val savedUri = sourceFile?.let { saveVideoToGallery(it) }
            runOnUiThread {
                isDownloading = false
                binding.btnDownload.isEnabled = true
                Toast.makeText(this, if (savedUri != null) "下载成功" else "下载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * An empty tag shows a toast and sends nothing; the dialog closes either way.
     */
    private fun handleFavorite() {
        val input = EditText(this).apply {
            hint = "请输入收藏标签"
            setSingleLine()
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("请输入收藏标签")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tag = input.text?.toString()?.trim().orEmpty()
                if (tag.isEmpty()) {
                    Toast.makeText(this, "请输入标签", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                favoriteVideo(tag)
            }
            .show()
    }

    /**
     * Login is checked on the main thread before any work is queued. Targets are handled in order:
     * each gets its conversation ensured, then the video is sent. After the first error the
     * remaining targets are skipped. For example, with targets a, b, c and b failing, a is sent, c
     * is skipped and b's message is shown.
     */
    private fun forwardVideo(targetIds: List<String>) {
        val accessToken = com.rennetro.app.auth.AuthSessionStore.currentAccessToken(this)
        val currentUserId = com.rennetro.app.auth.AuthSessionStore.currentUserId(this)
        if (accessToken.isBlank() || currentUserId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        executor.execute {
            val sourceFile = ensureForwardableVideoFile()
            if (sourceFile == null) {
                runOnUiThread {
                    Toast.makeText(this, "视频文件不可用", Toast.LENGTH_SHORT).show()
                }
                return@execute
            }
            var errorMessage: String? = null
            targetIds.forEach { friendId ->
                if (errorMessage != null) return@forEach
                val conversationResult = repository.ensureConversation(
                    this,
                    accessToken,
                    currentUserId,
                    friendId,
                )
                conversationResult.fold(
                    onSuccess = { conversationId ->
                        repository.sendVideo(
                            this,
                            accessToken,
                            currentUserId,
                            conversationId,
                            friendId,
                            Uri.fromFile(sourceFile),
                            resolveVideoMimeType(sourceFile),
                        ).exceptionOrNull()?.let {
                            // A failure without a message falls back to a fixed text.
                            errorMessage = it.message ?: "转发失败"
                        }
                    },
                    onFailure = {
                        errorMessage = it.message ?: "会话创建失败"
                    },
                )
            }
            runOnUiThread {
                Toast.makeText(this, errorMessage ?: "转发成功", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The request body is built on the executor thread. A non-2xx status throws with the server's
     * message when parseFavoriteError finds one, and the fold below turns any failure into a
     * toast.
     */
    private fun favoriteVideo(tag: String) {
        val accessToken = com.rennetro.app.auth.AuthSessionStore.currentAccessToken(this)
        if (accessToken.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        executor.execute {
            val body = buildVideoFavoriteRequest(tag)
            val result = runCatching {
                val connection = (URL("${AuthBackendConfig.baseUrl(this)}/api/favorites").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 20000
                    doOutput = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Cookie", "lc_session=$accessToken")
                }
                try {
                    connection.outputStream.use { output ->
                        output.write(body.toByteArray(Charsets.UTF_8))
                    }
                    val statusCode = connection.responseCode
                    val response = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        .orEmpty()
                    if (statusCode !in 200..299) {
                        throw IllegalStateException(parseFavoriteError(response) ?: "收藏失败")
                    }
                    // Passes both the sent record and the server response to the favorite
                    // repository.
                    favoriteRepository.cacheCreatedFavorite(body, response)
                } finally {
                    connection.disconnect()
                }
            }
            runOnUiThread {
                val message = result.fold(
                    onSuccess = { "收藏成功" },
                    onFailure = { it.message ?: "收藏失败" },
                )
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Duration comes from the seek bar max, which stays 0 before preparation, so durationMs is
     * then left out. Payload fields are written only for non-empty extras. searchText joins the
     * non-empty trimmed parts with single spaces: for an incoming message from "Team" with
     * duration label 01:05 and tag "trip", it is the title word, "01:05", "Team", "Team" and
     * "trip", duplicates kept.
     */
    private fun buildVideoFavoriteRequest(tag: String): String {
        val friendName = if (isOutgoing()) "我" else friendTitle().ifBlank { "对方" }
        val durationMs = binding.seekVideo.max.coerceAtLeast(0)
        val payload = JSONObject().apply {
            put("senderName", friendName)
            put("serverTimeMs", System.currentTimeMillis())
            if (durationMs > 0) put("durationMs", durationMs)
            intent.getStringExtra(EXTRA_FILE_URL)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("fileUrl", it) }
            intent.getStringExtra(EXTRA_LOCAL_PATH)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("localPath", it) }
            intent.getStringExtra(EXTRA_FILE_LOCAL_PATH)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("fileLocalPath", it) }
            intent.getStringExtra(EXTRA_OSS_KEY)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("ossKey", it) }
            conversationId().takeIf { it.isNotEmpty() }?.let { put("conversationId", it) }
        }
        val durationText = binding.tvDuration.text?.toString().orEmpty()
        val record = JSONObject().apply {
            put("kind", "video")
            put("source", "chat_message")
            put("title", "视频")
            put("summary", durationText.ifEmpty { JSONObject.NULL })
            put(
                "searchText",
                listOf("视频", durationText, friendName, friendTitle(), tag)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .joinToString(" "),
            )
            put("payload", payload)
            put("tags", JSONArray().put(tag))
            // An ISO-8601 UTC instant string, taken at build time.
            put("sortAt", Instant.now().toString())
            put("messageId", intent.getStringExtra(EXTRA_MSG_ID).orEmpty())
            put("conversationId", conversationId())
            put("peerUserId", friendId())
        }
        return record.toString()
    }

    /**
     * Looks for an error text under message, then error, then data.message, taking the first
     * non-blank one. A body that is not JSON gives null.
     */
    private fun parseFavoriteError(bodyText: String): String? {
        val root = runCatching { JSONObject(bodyText) }.getOrNull() ?: return null
        return root.optString("message").takeIf { it.isNotBlank() }
            ?: root.optString("error").takeIf { it.isNotBlank() }
            ?: root.optJSONObject("data")?.optString("message")?.takeIf { it.isNotBlank() }
    }

    /**
     * Reuses the file already in use if it still exists, then the local extras, then a remote
     * download. The result is stored so later forwards and saves skip the work.
     */
    private fun ensureForwardableVideoFile(): File? {
        resolvedPlayableFile?.takeIf { it.exists() }?.let { return it }
        resolveLocalPlayablePath()?.let { localPath ->
            val localFile = File(localPath)
            if (localFile.exists()) {
                resolvedPlayableFile = localFile
                return localFile
            }
        }
        return resolveRemotePlayableFile()?.also { resolvedPlayableFile = it }
    }

    /**
     * On API 29+ the row goes under a fixed folder in Movies and is marked pending, which hides it
     * from other apps until the copy finishes and the flag is cleared. If the copy fails with an
     * IOException, the inserted row is deleted and null is returned.
     */
    private fun saveVideoToGallery(file: File): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, resolveVideoMimeType(file))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/RenneTro")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val targetUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            contentResolver.openOutputStream(targetUri)?.use { outputStream ->
                FileInputStream(file).use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                contentResolver.update(targetUri, values, null, null)
            }
            targetUri
        } catch (_: IOException) {
            contentResolver.delete(targetUri, null, null)
            null
        }
    }

    /**
     * Matches the extension without regard to case; any other or missing extension maps to
     * video/mp4.
     */
    private fun resolveVideoMimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "mov" -> "video/quicktime"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            else -> "video/mp4"
        }
    }

    /**
     * Clamps to the video's bounds. With a 30,000 ms video at 25,000 ms, +10,000 lands at 30,000;
     * at 4,000 ms, -10,000 lands at 0.
     */
    private fun seekBy(deltaMs: Int) {
        if (!isPrepared) return
        val duration = binding.videoView.duration.coerceAtLeast(0)
        val target = (binding.videoView.currentPosition + deltaMs).coerceIn(0, duration)
        binding.videoView.seekTo(target)
        binding.seekVideo.progress = target
        binding.tvCurrentTime.text = formatDuration(target)
    }

    /**
     * Drops the milliseconds, and minutes do not wrap into hours: 125,900 ms gives "02:05" and
     * 3,600,000 gives "60:00". Negative input shows "00:00".
     */
    private fun formatDuration(durationMs: Int): String {
        val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
    }

    /**
     * Each accessor trims its extra and returns an empty string when it is absent; isOutgoing
     * defaults to false.
     */
    private fun conversationId(): String = intent.getStringExtra(EXTRA_CONVERSATION_ID)?.trim().orEmpty()

    private fun friendId(): String = intent.getStringExtra(EXTRA_FRIEND_ID)?.trim().orEmpty()

    private fun friendTitle(): String = intent.getStringExtra(EXTRA_FRIEND_TITLE)?.trim().orEmpty()

    private fun isOutgoing(): Boolean = intent.getBooleanExtra(EXTRA_IS_OUTGOING, false)
}
