/*
 * Shows one shared chat location on a map with a card for its name and address, and offers
 * forwarding, navigation and, for saved favorites, tag editing and deletion. The companion's
 * createIntent puts the full payload in ChatLocationPreviewMemoryStore and also copies the core
 * fields into extras. The title, subtitle, map marker and navigation links read those extras,
 * while forwarding reads locationPayload, which prefers the stored copy. Network work runs on
 * plain background threads and reports back through runOnUiThread toasts. onDestroy drops the
 * store entry and tears the map down once, guarded by mapAlreadyReleased.
 */
package com.rennetro.app.ui.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatLocationPreviewBinding
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread

/**
 * 「位置详情」页：地图 + 信息卡（名称/地址/导航按钮）。
 *
 * 位置数据优先从 [ChatLocationPreviewMemoryStore] 读取，取不到时回退到 intent extras。
 */
class ChatLocationPreviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChatLocationPreviewBinding
    /**
     * Both map references are set in onCreate and cleared in onDestroy, so any later use through
     * them, such as a map snapshot, sees null and falls back.
     */
    private var aMap: AMap? = null
    private var mapView: MapView? = null
    /**
     * Set only after onDestroy has run the map teardown, so onPause and onDestroy never call into
     * a destroyed MapView.
     */
    private var mapAlreadyReleased: Boolean = false
    /**
     * Holds the menu popup while it is shown; its dismiss listener resets this to null, and
     * showFavoriteMenu dismisses any previous one first.
     */
    private var morePopup: PopupWindow? = null
    /**
     * Posts the delayed map screenshot retries back onto the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val repository: FriendChatRepository by lazy {
        FriendChatRepository(AuthBackendConfig.baseUrl(this))
    }
    private val favoriteRepository: FavoriteRepository by lazy {
        FavoriteRepository(this)
    }

    /**
     * When rawSvgRes is set it wins over iconRes, so the SVG entry passes 0 for iconRes;
     * destructive switches both icon and title to the warning color.
     */
    private data class FavoriteLocationMoreAction(
        val title: String,
        @DrawableRes val iconRes: Int,
        @RawRes val rawSvgRes: Int? = null,
        val destructive: Boolean = false,
        val onClick: () -> Unit
    )

    private data class NavigationApp(
        val label: String,
        val packageName: String,
        val uri: String
    )

    /**
     * A missing or whitespace-only name becomes "位置"; the trim also strips padding before it
     * reaches the title, marker and navigation URIs.
     */
    private val name: String by lazy { intent.getStringExtra(EXTRA_NAME)?.trim().orEmpty().ifBlank { "位置" } }
    private val address: String by lazy { intent.getStringExtra(EXTRA_ADDRESS)?.trim().orEmpty() }
    /**
     * NaN is the default for a missing extra, and onCreate closes the page when it sees it.
     */
    private val latitude: Double by lazy { intent.getDoubleExtra(EXTRA_LATITUDE, Double.NaN) }
    private val longitude: Double by lazy { intent.getDoubleExtra(EXTRA_LONGITUDE, Double.NaN) }
    private val favoriteItemId: String by lazy { intent.getStringExtra(EXTRA_FAVORITE_ITEM_ID)?.trim().orEmpty() }
    private val favoriteTag: String by lazy { intent.getStringExtra(EXTRA_FAVORITE_TAG)?.trim().orEmpty() }

    /**
     * Built on first use; the fallback copy has no thumbnail fields unless the caller set those
     * extras, which later sends forwarding down to the file or screenshot path.
     */
    private val locationPayload: FriendChatMediaModels.LocationPayload by lazy {
        ChatLocationPreviewMemoryStore.get(intent.getStringExtra(EXTRA_PAYLOAD_KEY))
            ?: FriendChatMediaModels.LocationPayload(
            name = name,
            address = address,
            latitude = latitude,
            longitude = longitude,
            thumbnailBase64 = intent.getStringExtra(EXTRA_THUMBNAIL_BASE64)?.trim()?.takeIf { it.isNotBlank() },
            thumbBase64 = intent.getStringExtra(EXTRA_THUMB_BASE64)?.trim()?.takeIf { it.isNotBlank() },
            thumbnailLocalPath = intent.getStringExtra(EXTRA_THUMBNAIL_LOCAL_PATH)?.trim()?.takeIf { it.isNotBlank() },
        )
    }
    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * result API requires. An empty or missing selection list, or any result code other than OK,
     * forwards nothing.
     */
    private val selectChatLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val selectedPeerIds = result.data?.getStringArrayListExtra("extra_selected_friend_ids").orEmpty()
        if (selectedPeerIds.isEmpty()) return@registerForActivityResult
        forwardLocation(selectedPeerIds)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rejects a page opened without usable coordinates before any view or map is built, so the
        // map code below can assume finite values.
        if (latitude.isInfinite() || latitude.isNaN() || longitude.isInfinite() || longitude.isNaN()) {
            Toast.makeText(this, "打开位置详情失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Edge-to-edge layout: content draws under the transparent system bars, and the inset
        // listeners below push the buttons and card back into the visible area.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        binding = ActivityChatLocationPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Top margin = status bar height + 8dp; for example a 72px status bar at density 3 gives
        // 72 + 24 = 96px. The insets are returned unconsumed so the other listeners receive them
        // too.
        ViewCompat.setOnApplyWindowInsetsListener(binding.btnBack) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            (view.layoutParams as? FrameLayout.LayoutParams)?.topMargin = top + dp(8)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.btnMenu) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            (view.layoutParams as? FrameLayout.LayoutParams)?.topMargin = top + dp(8)
            insets
        }
        // Lifts the info card above the navigation bar by its height plus 16dp.
        ViewCompat.setOnApplyWindowInsetsListener(binding.infoCard) { view, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            (view.layoutParams as? FrameLayout.LayoutParams)?.bottomMargin = bottom + dp(16)
            insets
        }

        binding.btnBack.setOnClickListener { finish() }
        // The menu button stays hidden unless the page was opened as a favorite with a non-blank
        // item id.
        if (isFavoriteLocationPreview()) {
            binding.btnMenu.visibility = android.view.View.VISIBLE
            binding.btnMenu.setOnClickListener { anchor ->
                showFavoriteMenu(anchor)
            }
        }
        binding.btnNavigate.setOnClickListener { showNavigationOptions() }

        binding.tvTitle.text = name
        // Without an address the subtitle shows the coordinates to five decimals, for example
        // 31.2304, 121.4737 becomes "31.23040, 121.47370".
        binding.tvSubtitle.text = address.ifBlank { "%.5f, %.5f".format(latitude, longitude) }

        // The map SDK that the registry serves (8.0.0) has no privacy-consent calls and builds the
        // map without them.
        binding.mapView.onCreate(savedInstanceState)
        // The MapView must receive onCreate with the saved state before its map is read; every
        // later lifecycle call is forwarded to it in the methods below.
        mapView = binding.mapView
        aMap = binding.mapView.map
        // All map controls and rotate or tilt gestures are turned off, so the view stays a flat,
        // north-up preview.
        aMap?.uiSettings?.isZoomControlsEnabled = false
        aMap?.uiSettings?.isScaleControlsEnabled = false
        aMap?.uiSettings?.isCompassEnabled = false
        aMap?.uiSettings?.isRotateGesturesEnabled = false
        aMap?.uiSettings?.isTiltGesturesEnabled = false
        aMap?.uiSettings?.isMyLocationButtonEnabled = false

        val target = LatLng(latitude, longitude)
        // Centers on the point at zoom 17 without animation and marks it with the name and
        // address.
        aMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f))
        aMap?.addMarker(
            MarkerOptions()
                .position(target)
                .title(name)
                .snippet(address)
        )
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // Skipped after release because onDestroy already paused and destroyed the map.
        if (!mapAlreadyReleased) {
            mapView?.onPause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super so the map can add its own state to the same bundle that onCreate later
        // passes back.
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        morePopup?.dismiss()
        morePopup = null
        // Removes the payload saved by createIntent; without this the entry would stay in the
        // memory store after the page is gone.
        ChatLocationPreviewMemoryStore.remove(intent.getStringExtra(EXTRA_PAYLOAD_KEY))
        // clear / onPause 用 runCatching 包住，出错也不影响后续的释放流程。
        if (!mapAlreadyReleased) {
            // The order is clear, pause, destroy; the flag then blocks a second teardown.
            runCatching { aMap?.clear() }
            runCatching { mapView?.onPause() }
            runCatching { mapView?.onDestroy() }
            mapView = null
            aMap = null
            mapAlreadyReleased = true
        }
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, truncating; for example 8dp at density 2.75 gives 22px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Rebuilds the popup on every open: three actions are inflated into menuContainer, the view is
     * measured, then shown under the anchor.
     */
    private fun showFavoriteMenu(anchor: android.view.View) {
        morePopup?.dismiss()
        val menuView = layoutInflater.inflate(R.layout.view_model_chat_more_menu, null, false)
        val actions = listOf(
            FavoriteLocationMoreAction(
                title = "转发",
                iconRes = R.drawable.ic_model_chat_menu_forward,
                onClick = {
                    val intent = SelectChatActivity.createIntent(this)
                    selectChatLauncher.launch(intent)
                }
            ),
            FavoriteLocationMoreAction(
                title = "修改标签",
                iconRes = 0,
                rawSvgRes = R.raw.task_pencil,
                onClick = { showEditTagDialog() }
            ),
            FavoriteLocationMoreAction(
                title = "删除",
                iconRes = R.drawable.ic_model_chat_menu_delete,
                destructive = true,
                onClick = { confirmDelete() }
            )
        )
        val container = menuView.findViewById<LinearLayout>(R.id.menuContainer)
        actions.forEach { action ->
            val item = layoutInflater.inflate(R.layout.item_model_chat_more_action, container, false)
            bindFavoriteMenuAction(item, action)
            container.addView(item)
        }
        // Focusable and outside-touchable, so a tap outside or the back key dismisses it and the
        // dismiss listener clears morePopup.
        val popup = PopupWindow(
            menuView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            isOutsideTouchable = true
            elevation = dp(12).toFloat()
            setOnDismissListener { morePopup = null }
        }
        // 先测量菜单的实际宽度，保证 xoff 是根据真实宽度算的。
        menuView.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(dp(220), android.view.View.MeasureSpec.AT_MOST),
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
        )
        // 右边缘对齐「更多」按钮右侧，并向左侧多偏移一点，视觉上不贴边。
        val xOffset = anchor.width - menuView.measuredWidth - dp(2)
        val yOffset = dp(6)
        popup.showAsDropDown(anchor, xOffset, yOffset, Gravity.END)
        morePopup = popup
    }

    /**
     * Styles one menu row: the icon size and color depend on whether the action uses an SVG or a
     * drawable, and a click closes the popup before the action runs.
     */
    private fun bindFavoriteMenuAction(itemView: android.view.View, action: FavoriteLocationMoreAction) {
        val iconView = itemView.findViewById<ImageView>(R.id.ivIcon)
        val titleView = itemView.findViewById<TextView>(R.id.tvTitle)
        val color = if (action.destructive) Color.parseColor("#FF3B30") else Color.BLACK
        val density = resources.displayMetrics.density
        (iconView.layoutParams as LinearLayout.LayoutParams).apply {
            width = (16 * density).toInt()
            height = if (action.rawSvgRes != null) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                (16 * density).toInt()
            }
        }.also { iconView.layoutParams = it }
        if (action.rawSvgRes != null) {
            val svg = resources.openRawResource(action.rawSvgRes!!).use { stream ->
                SVG.getFromInputStream(stream)
            }
            // coerceAtLeast(1) keeps the SVG document size above zero even when the density
            // product truncates to 0.
            val targetPx = (16 * density).toInt().coerceAtLeast(1).toFloat()
            svg.setDocumentWidth(targetPx)
            svg.setDocumentHeight(targetPx)
            // PictureDrawable replays a recorded Picture, so the view is switched to software
            // rendering before showing it.
            iconView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
            iconView.setImageDrawable(
                PictureDrawable(svg.renderToPicture()).mutate().also { iconDrawable ->
                    DrawableCompat.setTint(iconDrawable, color)
                }
            )
        } else {
            iconView.setImageResource(action.iconRes)
            iconView.imageTintList = ColorStateList.valueOf(color)
        }
        titleView.text = action.title
        titleView.setTextColor(color)
        itemView.setOnClickListener {
            // The popup closes first, so an action that opens a dialog or another screen does not
            // leave the menu on top.
            morePopup?.dismiss()
            action.onClick()
        }
    }

    /**
     * The dialog starts with the current tag, cursor at its end. The confirmed text is trimmed and
     * may be empty, which updateFavoriteTag sends as is.
     */
    private fun showEditTagDialog() {
        if (favoriteItemId.isBlank()) {
            Toast.makeText(this, "当前收藏不支持修改标签", Toast.LENGTH_SHORT).show()
            return
        }
        val editText = EditText(this).apply {
            setText(favoriteTag)
            hint = "请输入标签"
            setSelection(text?.length ?: 0)
        }
        AlertDialog.Builder(this)
            .setTitle("修改标签")
            .setView(editText)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tagText = editText.text?.toString()?.trim().orEmpty()
                updateFavoriteTag(tagText)
            }
            .show()
    }

    /**
     * The id is checked again because this can be called apart from the dialog.
     */
    private fun updateFavoriteTag(tagText: String) {
        if (favoriteItemId.isBlank()) {
            Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
            return
        }
        // The repository call blocks, so it runs off the main thread; the Result is then unpacked
        // on the UI thread. A successful call that returns false shows the same failure message as
        // a missing error message.
        thread {
            val result = favoriteRepository.updateFavoriteTag(favoriteItemId, tagText)
            runOnUiThread {
                result
                    .onSuccess { success ->
                        Toast.makeText(
                            this,
                            if (success) "修改成功" else "标签更新失败",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .onFailure { error ->
                        Toast.makeText(this, error.message ?: "标签更新失败", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    /**
     * Deletion runs only after confirmation; on success the page closes, while a false result or
     * an exception keeps it open with a toast.
     */
    private fun confirmDelete() {
        if (favoriteItemId.isBlank()) {
            Toast.makeText(this, "当前收藏不支持删除", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setMessage("确定删除这个收藏吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                thread {
                    val result = favoriteRepository.deleteFavorite(favoriteItemId)
                    runOnUiThread {
                        result
                            .onSuccess { success ->
                                if (success) {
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
            .show()
    }

    /**
     * Checks the session before any work, then gets a thumbnail (possibly after an asynchronous
     * map snapshot) and only then starts sending.
     */
    private fun forwardLocation(peerIds: List<String>) {
        val token = AuthSessionStore.currentAccessToken(this).trim()
        val userId = AuthSessionStore.currentUserId(this).trim()
        if (token.isBlank() || userId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        resolveForwardLocationThumbnailBase64 { thumbnailBase64 ->
            performForwardLocation(peerIds, token, userId, thumbnailBase64)
        }
    }

    /**
     * Sends to each peer in turn on one background thread, counting outcomes, and shows one
     * summary toast at the end.
     */
    private fun performForwardLocation(
        peerIds: List<String>,
        token: String,
        userId: String,
        thumbnailBase64: String?
    ) {
        thread {
            var successCount = 0
            var failureCount = 0
            var firstFailureMessage: String? = null
            // Trims, drops blanks and removes duplicates, so [" a", "a", ""] becomes ["a"] and one
            // message is sent. If nothing remains, both counts stay 0 and the toast shows the
            // generic failure text.
            val normalizedPeerIds = peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            // Each peer needs a conversation id first; a failure there counts as a failure for
            // that peer and sendLocation is not called.
            normalizedPeerIds.forEach { peerId ->
                repository.ensureConversation(
                    this,
                    token,
                    userId,
                    peerId
                ).fold(
                    onSuccess = { conversationId ->
                        repository.sendLocation(
                            this,
                            token,
                            userId,
                            conversationId,
                            peerId,
                            locationPayload.name,
                            locationPayload.address,
                            locationPayload.latitude,
                            locationPayload.longitude,
                            thumbnailBase64
                        ).fold(
                            onSuccess = { successCount += 1 },
                            onFailure = { error ->
                                failureCount += 1
                                if (firstFailureMessage == null) {
                                    // Only the first error text is kept, and it is shown only when
                                    // no peer succeeded.
                                    firstFailureMessage = error.message ?: "转发失败"
                                }
                            }
                        )
                    },
                    onFailure = { error ->
                        failureCount += 1
                        if (firstFailureMessage == null) {
                            firstFailureMessage = error.message ?: "会话创建失败"
                        }
                    }
                )
            }
            runOnUiThread {
                // For example three peers with two sends succeeding and one failing show
                // "已转发2个，1个失败"; all succeeding shows a plain success, and none succeeding shows
                // the first error.
                when {
                    successCount > 0 && failureCount == 0 -> {
                        Toast.makeText(this, "转发成功", Toast.LENGTH_SHORT).show()
                    }
                    successCount > 0 -> {
                        Toast.makeText(this, "已转发${successCount}个，${failureCount}个失败", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(this, firstFailureMessage ?: "转发失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Tries sources in a fixed order: thumbnailBase64, then thumbBase64, then the local file, then
     * a live map screenshot. onReady is called exactly once, either right away or later from the
     * screenshot callback, and may receive null.
     */
    private fun resolveForwardLocationThumbnailBase64(onReady: (String?) -> Unit) {
        locationPayload.thumbnailBase64?.takeIf { it.isNotBlank() }?.let {
            onReady(it)
            return
        }
        locationPayload.thumbBase64?.takeIf { it.isNotBlank() }?.let {
            onReady(it)
            return
        }
        readThumbnailBase64FromFile(locationPayload.thumbnailLocalPath)?.let {
            onReady(it)
            return
        }
        captureMapSnapshotBase64(onReady)
    }

    /**
     * Returns null for a blank path, a missing or empty file, or any read error. The early return
     * inside runCatching leaves the whole function, since the lambda is inlined.
     */
    private fun readThumbnailBase64FromFile(path: String?): String? {
        val target = path?.trim().orEmpty()
        if (target.isBlank()) return null
        return runCatching {
            val file = File(target)
            if (!file.exists()) return null
            val bytes = file.readBytes()
            if (bytes.isEmpty()) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
        }.getOrNull()
    }

    /**
     * With no map (after onDestroy) the callback receives null at once, and an exception thrown by
     * the screenshot request also ends in null.
     */
    private fun captureMapSnapshotBase64(onReady: (String?) -> Unit) {
        val currentMap = aMap ?: run {
            onReady(null)
            return
        }
        try {
            currentMap.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                // Only the two-argument callback carries the status, so this one is left empty.
                override fun onMapScreenShot(bitmap: Bitmap?) = Unit

                override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                    // status 为 0 时丢弃这一帧，稍候重新截图。
                    if (status == 0) {
                        bitmap?.recycle()
                        // The retry repeats every 350 ms for as long as the status stays 0;
                        // onReady is called only when a usable frame or a failure arrives.
                        mainHandler.postDelayed({ captureMapSnapshotBase64(onReady) }, 350L)
                        return
                    }
                    // Encodes the frame as JPEG at quality 72 without line breaks; a missing
                    // bitmap, a zero-sized bitmap or empty output gives null.
                    val base64 = runCatching {
                        val shot = bitmap ?: return@runCatching null
                        if (shot.width <= 0 || shot.height <= 0) return@runCatching null
                        val out = ByteArrayOutputStream()
                        shot.compress(Bitmap.CompressFormat.JPEG, 72, out)
                        val bytes = out.toByteArray()
                        if (bytes.isEmpty()) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
                    }.getOrNull()
                    // Recycled only after compression has finished, and before onReady, which does
                    // not use the bitmap.
                    bitmap?.recycle()
                    onReady(base64)
                }
            })
        } catch (e: Exception) {
            onReady(null)
        }
    }

    /**
     * Both the flag and a non-blank id are needed, so a flag sent without an id shows no menu.
     */
    private fun isFavoriteLocationPreview(): Boolean {
        return intent.getBooleanExtra(EXTRA_FAVORITE_LOCATION_PREVIEW, false) && favoriteItemId.isNotBlank()
    }

    /** 弹出已安装的导航应用列表（高德/百度/腾讯/Google Maps），点击后调用对应 App。 */
    private fun showNavigationOptions() {
        // Lists only installed apps; with none installed a toast is shown and no dialog opens.
        val apps = buildNavigationApps()
        if (apps.isEmpty()) {
            Toast.makeText(this, "未找到可用的导航应用", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = apps.map { it.label }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("选择导航应用")
            .setItems(labels) { _, which ->
                openNavigationApp(apps[which])
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Builds one deep-link URI per candidate from the intent coordinates, with the destination
     * name URI-encoded, then keeps only installed packages. The last candidate's URI carries the
     * coordinates only.
     */
    private fun buildNavigationApps(): List<NavigationApp> {
        val lat = latitude
        val lng = longitude
        val destName = name
        val candidates = listOf(
            NavigationApp(
                label = "高德地图",
                packageName = "com.autonavi.minimap",
                uri = "androidamap://route?sourceApplication=${packageName}&dlat=$lat&dlon=$lng&dname=${Uri.encode(destName)}&dev=0&t=0"
            ),
            NavigationApp(
                label = "百度地图",
                packageName = "com.baidu.BaiduMap",
                uri = "baidumap://map/direction?destination=latlng:$lat,$lng|name:${Uri.encode(destName)}&mode=driving"
            ),
            NavigationApp(
                label = "腾讯地图",
                packageName = "com.tencent.map",
                uri = "qqmap://map/routeplan?type=drive&tocoord=$lat,$lng&to=${Uri.encode(destName)}"
            ),
            NavigationApp(
                label = "Google Maps",
                packageName = "com.google.android.apps.maps",
                uri = "google.navigation:q=$lat,$lng"
            )
        )
        return candidates.filter { isPackageInstalled(it.packageName) }
    }

    private fun openNavigationApp(app: NavigationApp) {
        // setPackage sends the link to that app only, and resolveActivity checks that it can
        // handle it before startActivity is called.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app.uri)).apply {
            setPackage(app.packageName)
        }
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "无法打开${app.label}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * getPackageInfo throws for an unknown package, and runCatching turns that into false.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return runCatching {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        }.isSuccess
    }

    companion object {
        private const val EXTRA_PAYLOAD_KEY = "extra_payload_key"
        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_ADDRESS = "extra_address"
        private const val EXTRA_LATITUDE = "extra_latitude"
        private const val EXTRA_LONGITUDE = "extra_longitude"
        private const val EXTRA_FAVORITE_LOCATION_PREVIEW = "extra_favorite_location_preview"
        private const val EXTRA_FAVORITE_ITEM_ID = "extra_favorite_item_id"
        private const val EXTRA_FAVORITE_TAG = "extra_favorite_tag"
        private const val EXTRA_THUMBNAIL_BASE64 = "extra_thumbnail_base64"
        private const val EXTRA_THUMB_BASE64 = "extra_thumb_base64"
        private const val EXTRA_THUMBNAIL_LOCAL_PATH = "extra_thumbnail_local_path"

        /**
         * Each call adds a new entry to the memory store, which the page's onDestroy removes using
         * the key sent in the extras.
         */
        fun createIntent(context: Context, payload: FriendChatMediaModels.LocationPayload): Intent {
            val intent = Intent(context, ChatLocationPreviewActivity::class.java)
            val key = ChatLocationPreviewMemoryStore.put(payload)
            intent.putExtra(EXTRA_PAYLOAD_KEY, key)
            // 内存 store 中取不到 payload 时，用这些 extras 兜底
            intent.putExtra(EXTRA_NAME, payload.name)
            intent.putExtra(EXTRA_ADDRESS, payload.address)
            intent.putExtra(EXTRA_LATITUDE, payload.latitude)
            intent.putExtra(EXTRA_LONGITUDE, payload.longitude)
            intent.putExtra(EXTRA_THUMBNAIL_LOCAL_PATH, payload.thumbnailLocalPath)
            return intent
        }

        /**
         * Adds the favorite flag, id and tag on top of the normal intent, which enables the menu,
         * tag editing and deletion.
         */
        fun createFavoriteIntent(
            context: Context,
            item: FavoriteRepository.Item,
            payload: FriendChatMediaModels.LocationPayload
        ): Intent {
            return createIntent(context, payload).apply {
                putExtra(EXTRA_FAVORITE_LOCATION_PREVIEW, true)
                putExtra(EXTRA_FAVORITE_ITEM_ID, item.id)
                putExtra(EXTRA_FAVORITE_TAG, item.tagText)
            }
        }
    }
}
