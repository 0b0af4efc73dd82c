/*
 * Shows one saved favorite image full-screen and offers forward, download, tag editing and delete
 * from a popup menu. On create, loadImage works off the main thread and tries sources in a fixed
 * order: a per-item cache file, local paths in the payload, embedded base64, a URL freshly issued
 * by the backend, then stored URL or key fields. The first bitmap that decodes becomes
 * currentBitmap, which saving and forwarding both read, so they only work after a successful load.
 * Tag edits and deletes go through FavoriteRepository on worker threads and report back with
 * toasts posted to the UI thread.
 */
package com.rennetro.app.ui.info

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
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
import com.rennetro.app.databinding.ActivityFavoriteImagePreviewBinding
import com.rennetro.app.ui.assistant.SvgIconLoader
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * The item id, tag and payload live only in the launching intent's extras, so every action reads
 * them from there, and a successful tag edit writes the new tag back into the intent.
 */
class FavoriteImagePreviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFavoriteImagePreviewBinding
    private val repository by lazy { FavoriteRepository(this) }
    /**
     * Kept so a second menu tap replaces the open popup and onDestroy can dismiss it; the popup's
     * dismiss listener resets it to null.
     */
    private var morePopup: PopupWindow? = null
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()
    /**
     * Assigned only on the UI thread when loading ends; null means the load is still running or
     * every source failed, and saveImageToGallery and forwardImage both refuse to run in that
     * state.
     */
    private var currentBitmap: Bitmap? = null

    private val friendChatRepository by lazy { FriendChatRepository(AuthBackendConfig.baseUrl(this)) }
    /**
     * Created as a field initializer so it is registered before the activity starts. A cancelled
     * pick or an empty id list under extra_selected_friend_ids returns silently, without a toast.
     */
    private val selectChatLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val peerIds = result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
            if (peerIds.isEmpty()) return@registerForActivityResult
            forwardImage(peerIds)
        }

    companion object {
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_TAG = "extra_tag"
        private const val EXTRA_PAYLOAD = "extra_payload"
        /**
         * Relative keys from the payload are resolved against this host, and it is one of the two
         * hosts that receive the session token.
         */
        private const val FAVORITE_MEDIA_HOST = "web.sample-app.example"

        /**
         * Only the raw payload string is passed; it is parsed later, so a malformed payload shows
         * up as a load failure rather than a crash here.
         */
        fun createIntent(context: Context, item: FavoriteRepository.Item): Intent {
            return Intent(context, FavoriteImagePreviewActivity::class.java).apply {
                putExtra(EXTRA_ITEM_ID, item.id)
                putExtra(EXTRA_TAG, item.tagText)
                putExtra(EXTRA_PAYLOAD, item.payloadJson)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoriteImagePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnMenu.setOnClickListener { showMoreMenu(it) }
        binding.tvTitle.text = "图片"

        loadImage()
    }

    override fun onDestroy() {
        morePopup?.dismiss()
        morePopup = null
        super.onDestroy()
    }

    /**
     * The spinner is shown before the worker starts. The result, even when null, replaces the
     * preview and currentBitmap, and a null result also raises the load-failure toast.
     */
    private fun loadImage() {
        binding.loadingView.visibility = android.view.View.VISIBLE
        thread {
            val payloadJson = intent.getStringExtra(EXTRA_PAYLOAD)
            val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
            val bitmap = loadFavoriteImage(payloadJson, itemId)
            runOnUiThread {
                binding.loadingView.visibility = android.view.View.GONE
                currentBitmap = bitmap
                binding.ivPreview.setImageBitmap(bitmap)
                if (bitmap == null) {
                    Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadFavoriteImage(payloadJson: String?, itemId: String): Bitmap? {
        val payload = parseFavoriteImagePayload(payloadJson) ?: return null
        // Computed up front because both download steps write into it, so one successful network
        // fetch serves later opens from disk.
        val cacheFile = favoriteImageCacheFile(itemId)
        if (cacheFile.exists()) {
            // A cache file that no longer decodes is skipped, not deleted; the next successful
            // download overwrites it.
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let { return it }
        }

        // optString yields an empty string for missing keys, so blanks are filtered out and never
        // reach the decoder.
        val localPathCandidates = listOf(
            payload.optString("localPath").trim(),
            payload.optString("fileLocalPath").trim(),
            payload.optString("thumbnailLocalPath").trim()
        ).filter { it.isNotBlank() }
        localPathCandidates.forEach { path ->
            BitmapFactory.decodeFile(path)?.let { return it }
        }

        val base64Candidates = listOf(
            payload.optString("imageBase64").trim(),
            payload.optString("thumbnailBase64").trim(),
            payload.optString("thumbBase64").trim()
        ).filter { it.isNotBlank() }
        base64Candidates.forEach { value ->
            decodeBase64Bitmap(value)?.let { return it }
        }

        // The refreshed URL is tried before the stored fields; if refreshing or its download
        // fails, the stored fields are still used.
        refreshFavoriteImageUrl(payload)?.let { refreshedUrl ->
            downloadFavoriteImage(refreshedUrl, cacheFile)?.let { return it }
        }

        val urlCandidates = listOf(
            payload.optString("thumbnailUrl").trim(),
            payload.optString("fileUrl").trim(),
            payload.optString("url").trim(),
            payload.optString("remoteUrl").trim(),
            payload.optString("ossKey").trim()
        ).filter { it.isNotBlank() }

        // Only the first non-blank field is downloaded, in the order thumbnailUrl, fileUrl, url,
        // remoteUrl, ossKey; later fields are not tried if that download fails.
        val candidate = urlCandidates.firstOrNull() ?: return null
        // Anything without an http or https scheme is treated as a path on the media host, with
        // leading slashes removed, so "/a/b.jpg" and "a/b.jpg" give the same URL.
        val fullUrl = when {
            candidate.startsWith("http://") || candidate.startsWith("https://") -> candidate
            else -> "https://$FAVORITE_MEDIA_HOST/${candidate.trimStart('/')}"
        }
        return downloadFavoriteImage(fullUrl, cacheFile)
    }

    /**
     * Any failure, such as a malformed URL, a timeout, a non-2xx status making inputStream throw,
     * or bytes that are not an image, ends as null through runCatching.
     */
    private fun downloadFavoriteImage(remoteUrl: String, cacheFile: File): Bitmap? {
        return runCatching {
            val url = URL(remoteUrl)
            // The host check runs before the connection is set up, so the token header and cookie
            // are attached only when it passes.
            val sendSession = isSessionHost(url)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 20000
                setRequestProperty("Accept", "image/*,*/*")
                val token = AuthSessionStore.currentAccessToken(this@FavoriteImagePreviewActivity).trim()
                if (sendSession && token.isNotEmpty()) {
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Cookie", "lc_session=$token")
                }
            }
            try {
                // The whole body is read into memory so the same bytes can be decoded and then
                // written to the cache.
                val bytes = connection.inputStream.use { input -> input.readBytes() }
                // Bytes are cached only after they decode, so this path never stores data
                // BitmapFactory rejected; a failed cache write is ignored and the bitmap is still
                // returned.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also {
                    runCatching { cacheFile.writeBytes(bytes) }
                }
            } finally {
                // Disconnects whether decoding succeeds or throws.
                connection.disconnect()
            }
        }.getOrNull()
    }

    // The session token is only sent to the app's own backend and media host.
    private fun isSessionHost(url: URL): Boolean {
        // A URL with no host, such as a file URL, never gets the token.
        val host = url.host.orEmpty()
        if (host.isBlank()) return false
        // A base URL that cannot be parsed just skips the backend match. The match needs host,
        // scheme and port all equal, and URL.port is -1 when no port is written, so an explicit
        // ":443" does not match a base URL without one.
        val backend = runCatching { URL(AuthBackendConfig.baseUrl(this)) }.getOrNull()
        if (backend != null &&
            host.equals(backend.host, ignoreCase = true) &&
            url.protocol.equals(backend.protocol, ignoreCase = true) &&
            url.port == backend.port
        ) {
            return true
        }
        // The media host qualifies only over https.
        return url.protocol.equals("https", ignoreCase = true) && host.equals(FAVORITE_MEDIA_HOST, ignoreCase = true)
    }

    // Asks the backend for a fresh media URL for the stored OSS key.
    private fun refreshFavoriteImageUrl(payload: JSONObject): String? {
        val token = AuthSessionStore.currentAccessToken(this).trim()
        // Falls back to thumbnailOssKey when ossKey is blank.
        val ossKey = payload.optString("ossKey").trim().ifBlank {
            payload.optString("thumbnailOssKey").trim()
        }
        val conversationId = deriveFavoriteConversationIdFromOssKey(ossKey)
        // No request is made unless the token, the key and the conversation id derived from that
        // key are all non-blank.
        if (token.isBlank() || conversationId.isBlank() || ossKey.isBlank()) return null

        return runCatching {
            val connection = (URL("${AuthBackendConfig.baseUrl(this)}/api/im/media/url").openConnection() as HttpURLConnection).apply {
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
                val requestBody = JSONObject().apply {
                    put("conversationId", conversationId)
                    put("ossKey", ossKey)
                    // JSONObject.NULL sends an explicit JSON null when there is no thumbnail key;
                    // mimeType is always sent as null.
                    put("thumbnailOssKey", payload.optString("thumbnailOssKey").trim().ifBlank { JSONObject.NULL })
                    put("mimeType", JSONObject.NULL)
                }
                connection.outputStream.use { it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // errorStream may be null for some failures, hence the safe call and the
                // empty-string default.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // The body is read before the status check, so it is consumed in both cases.
                if (code !in 200..299) return@runCatching null
                // A URL is returned only when the status is 2xx, the body parses as JSON, "ok" is
                // true and "fileUrl" is non-empty after trimming; for example,
                // {"ok":true,"fileUrl":" "} gives null.
                val json = runCatching { JSONObject(body) }.getOrNull() ?: return@runCatching null
                if (!json.optBoolean("ok")) return@runCatching null
                json.optString("fileUrl").trim().ifEmpty { null }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Null, blank or malformed JSON all give null, which makes loadFavoriteImage give up at once.
     */
    private fun parseFavoriteImagePayload(payloadJson: String?): JSONObject? {
        if (payloadJson.isNullOrBlank()) return null
        return runCatching { JSONObject(payloadJson) }.getOrNull()
    }

    /**
     * One JPEG-named file per item id under the app cache directory; the directory is created on
     * demand.
     */
    private fun favoriteImageCacheFile(itemId: String): File {
        val dir = File(cacheDir, "favorite_image_cache").apply { mkdirs() }
        // Slashes would create subpaths, so "a/b" becomes "a_b.jpg"; every item with a blank id
        // shares "favorite_image.jpg".
        val safeId = itemId.ifBlank { "favorite_image" }.replace("/", "_")
        return File(dir, "$safeId.jpg")
    }

    private fun decodeBase64Bitmap(value: String): Bitmap? {
        return runCatching {
            // Drop a data-URI header such as "data:image/png;base64," before decoding
            val commaIndex = value.indexOf(',')
            // The header is removed only when the text before the first comma mentions base64;
            // otherwise the whole string goes to the decoder unchanged.
            val data = if (commaIndex >= 0 && value.substring(0, commaIndex).contains("base64", ignoreCase = true)) {
                value.substring(commaIndex + 1)
            } else {
                value
            }
            // Line breaks from wrapped base64 are removed before decoding.
            val normalized = data
                .replace("\n", "")
                .replace("\r", "")
            val bytes = Base64.decode(normalized, Base64.DEFAULT)
            // Returns null for bytes that are not an image, which lets the caller try the next
            // candidate.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }

    /**
     * Rebuilt on every tap: the old popup is dismissed and the item views are inflated again from
     * the action list.
     */
    private fun showMoreMenu(anchor: android.view.View) {
        morePopup?.dismiss()
        val menuView = layoutInflater.inflate(R.layout.view_model_chat_more_menu, null, false)
        // Each action uses either a drawable (iconRes) or a raw SVG (rawSvgRes non-null, iconRes
        // 0); the boolean marks the destructive delete entry.
        val actions = listOf(
            FavoriteTextMoreAction("转发", R.drawable.ic_model_chat_menu_forward, null, false) {
                // The selected friends come back through selectChatLauncher, which calls
                // forwardImage.
                selectChatLauncher.launch(SelectChatActivity.createIntent(this))
            },
            FavoriteTextMoreAction("下载", 0, R.raw.favorite_image_download_arrow_circle, false) { saveImageToGallery() },
            FavoriteTextMoreAction("编辑标签", 0, R.raw.task_pencil, false) { showEditTagDialog() },
            FavoriteTextMoreAction("删除", R.drawable.ic_model_chat_menu_delete, null, true) { confirmDelete() }
        )

        val container = menuView.findViewById<LinearLayout>(R.id.menuContainer)
        actions.forEach { action ->
            val itemView = layoutInflater.inflate(R.layout.item_model_chat_more_action, container, false)
            bindMoreAction(itemView, action)
            container.addView(itemView)
        }

        // A focusable popup with outside touches enabled closes on a tap outside it or on back,
        // which fires the listener that clears morePopup.
        morePopup = PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = 12.dp.toFloat()
            setOnDismissListener { morePopup = null }
        }

        // Measured before showing, capped at 220dp wide, so the measured width is known for the
        // offset.
        menuView.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(220.dp, android.view.View.MeasureSpec.AT_MOST),
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
        )
        // offsetX is the anchor width minus the menu width minus 2dp; for example, a 48dp anchor
        // and a 160dp menu give -114dp, passed with Gravity.END and a 6dp vertical gap.
        val offsetX = anchor.width - menuView.measuredWidth - 2.dp
        val offsetY = 6.dp
        morePopup?.showAsDropDown(anchor, offsetX, offsetY, Gravity.END)
    }

    /**
     * Delete is drawn in red, and everything else in black, for both icon and text.
     */
    private fun bindMoreAction(itemView: android.view.View, action: FavoriteTextMoreAction) {
        val iconView = itemView.findViewById<ImageView>(R.id.ivIcon)
        val titleView = itemView.findViewById<TextView>(R.id.tvTitle)
        val tintColor = if (action.destructive) Color.parseColor("#FF3B30") else getColor(android.R.color.black)
        // The download SVG is drawn at 20dp and every other icon at 16dp.
        val iconSize = when (action.rawSvgRes) {
            R.raw.favorite_image_download_arrow_circle -> 20
            else -> 16
        }
        iconView.layoutParams = (iconView.layoutParams as LinearLayout.LayoutParams).apply {
            width = iconSize.dp
            // SVG icons keep wrap_content height, since the rendered picture sets its own size;
            // drawable icons get a fixed 16dp square.
            height = if (action.rawSvgRes != null) ViewGroup.LayoutParams.WRAP_CONTENT else 16.dp
        }
        if (action.rawSvgRes != null) {
            loadMenuSvgIcon(iconView, action.rawSvgRes, tintColor, iconSize)
        } else {
            iconView.setImageResource(action.iconRes)
            iconView.imageTintList = ColorStateList.valueOf(tintColor)
        }
        titleView.text = action.title
        titleView.setTextColor(tintColor)
        // The popup closes before the action runs, so dialogs and the chat picker open without it
        // on screen.
        itemView.setOnClickListener {
            morePopup?.dismiss()
            action.onClick()
        }
    }

    /**
     * Renders the SVG at the icon's pixel size; for example, 20dp at density 3.0 gives a 60px
     * document. coerceAtLeast(1) keeps the document from collapsing to zero.
     */
    private fun loadMenuSvgIcon(iconView: ImageView, rawResId: Int, tintColor: Int, sizeDp: Int) {
        runCatching {
            resources.openRawResource(rawResId).use { input ->
                val svg = SVG.getFromInputStream(input)
                val sizePx = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(1).toFloat()
                svg.documentWidth = sizePx
                svg.documentHeight = sizePx
                val picture = svg.renderToPicture()
                val drawable = SvgIconLoader.tintableDrawable(resources, picture).mutate()
                DrawableCompat.setTint(drawable, tintColor)
                // The rendered icon is drawn on a software layer.
                iconView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
                iconView.setImageDrawable(drawable)
            }
        }.onFailure {
            // If the resource fails to parse or render, the icon is left empty while the title
            // still shows.
            iconView.setImageDrawable(null)
        }
    }

    /**
     * Saves a fresh JPEG at quality 95 re-encoded from currentBitmap, not the originally
     * downloaded bytes.
     */
    private fun saveImageToGallery() {
        val bitmap = currentBitmap
        if (bitmap == null) {
            Toast.makeText(this, "图片尚未加载完成", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val success = runCatching {
                // The timestamp keeps each saved file name distinct.
                val filename = "favorite_${System.currentTimeMillis()}.jpg"
                val resolver = contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SampleApp")
                    // IS_PENDING 1 keeps the entry hidden from other apps while it is being
                    // written; it is set back to 0 afterwards.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // If the insert returns no row, the save reports failure without writing anything.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
                resolver.openOutputStream(uri)?.use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
                }
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            }.getOrElse { false }
            runOnUiThread {
                Toast.makeText(this, if (success) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showEditTagDialog() {
        val input = EditText(this).apply {
            // Prefilled from the intent, which holds the latest tag after any successful edit.
            setText(intent.getStringExtra(EXTRA_TAG).orEmpty())
            hint = "请输入标签"
            setSelection(text?.length ?: 0)
        }
        AlertDialog.Builder(this)
            .setTitle("编辑标签")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val text = input.text?.toString()?.trim().orEmpty()
                updateTag(text)
            }
            .show()
    }

    private fun updateTag(text: String) {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        // Without an item id the repository is never called.
        if (itemId.isBlank()) {
            Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            // The repository returns a Result of Boolean: an exception shows its own message, and
            // false shows the generic failure toast.
            val result = repository.updateFavoriteTag(itemId, text)
            runOnUiThread {
                result
                    .onSuccess { updated ->
                        Toast.makeText(this, if (updated) "修改成功" else "标签更新失败", Toast.LENGTH_SHORT).show()
                        // Updating the intent keeps the next edit dialog showing the saved value.
                        if (updated) intent.putExtra(EXTRA_TAG, text)
                    }
                    .onFailure { error ->
                        Toast.makeText(this, error.message ?: "标签更新失败", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setMessage("确定删除这个收藏吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> deleteFavorite() }
            .show()
    }

    private fun deleteFavorite() {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()
        if (itemId.isBlank()) {
            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            // Only a true result closes the screen; false or an exception leaves the preview open
            // with a toast.
            val result = repository.deleteFavorite(itemId)
            runOnUiThread {
                result
                    .onSuccess { deleted ->
                        if (deleted) {
                            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .onFailure { error ->
                        Toast.makeText(this, error.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    private fun forwardImage(peerIds: List<String>) {
        val bitmap = currentBitmap
        // Forwarding sends the decoded bitmap, so it needs a finished load as well as a signed-in
        // user.
        if (bitmap == null) {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show()
            return
        }
        val token = AuthSessionStore.currentAccessToken(this).trim()
        val senderUserId = AuthSessionStore.currentUserId(this).trim()
        if (token.isEmpty() || senderUserId.isEmpty()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }

        thread {
            // One temporary JPEG is written once and shared by every recipient.
            val tempFile = File(cacheDir, "favorite_forward_${System.currentTimeMillis()}.jpg")
            FileOutputStream(tempFile).use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
            }
            var successCount = 0
            var failureCount = 0
            var lastErrorMessage: String? = null
            // Ids are trimmed, blanks dropped and duplicates removed; for example, [" u1", "u1",
            // ""] sends once to "u1". Each peer first gets a conversation, then the image, one
            // peer at a time.
            peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { peerUserId ->
                val conversationResult = friendChatRepository.ensureConversation(this, token, senderUserId, peerUserId)
                if (conversationResult.isSuccess) {
                    val conversationId = conversationResult.getOrNull().orEmpty()
                    val result = friendChatRepository.sendImage(
                        this,
                        token,
                        senderUserId,
                        conversationId,
                        peerUserId,
                        Uri.fromFile(tempFile)
                    )
                    if (result.isSuccess) {
                        successCount += 1
                    } else {
                        failureCount += 1
                        // Only the first error message is kept for the final toast.
                        if (lastErrorMessage == null) {
                            lastErrorMessage = result.exceptionOrNull()?.message ?: "转发失败"
                        }
                    }
                } else {
                    failureCount += 1
                    if (lastErrorMessage == null) {
                        lastErrorMessage = conversationResult.exceptionOrNull()?.message ?: "会话创建失败"
                    }
                }
            }
            runOnUiThread {
                // For example, 2 sent and 1 failed shows the partial count. If nothing succeeded,
                // or every id was blank so both counts are 0, the first error or the generic
                // failure text is shown.
                when {
                    successCount > 0 && failureCount == 0 -> Toast.makeText(this, "转发成功", Toast.LENGTH_SHORT).show()
                    successCount > 0 -> Toast.makeText(this, "已转发${successCount}个，${failureCount}个失败", Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(this, lastErrorMessage ?: "转发失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
