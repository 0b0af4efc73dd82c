/*
 * A media picker screen that checks read permission, queries MediaStore for images and videos,
 * groups them into albums and shows them in a three-column grid. After setup, onCreate calls
 * ensurePermissionAndLoad, which leads to loadMedia. loadMedia runs queryMedia and buildAlbums on
 * a background thread, then hands both lists to the UI thread, where applyAlbum filters allItems
 * and submits them to the adapter. The selection lives in one ordered map keyed by MediaStore id,
 * so it survives album switches. Sending packs the selection into three parallel extras that
 * parseResult reads back by position.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.databinding.ActivityChatMediaPickerBinding
import java.util.ArrayList
import java.util.Locale

class ChatMediaPickerActivity : AppCompatActivity() {

    companion object {
        /**
         * Sentinel album id that means "no filter". queryMedia also assigns it to rows with a
         * blank bucket id.
         */
        private const val ALBUM_ALL = "__all__"
        /**
         * These three extras are parallel lists: index i in each one describes the same selected
         * item.
         */
        private const val EXTRA_SELECTED_URIS = "extra_selected_uris"
        private const val EXTRA_SELECTED_IS_VIDEO = "extra_selected_is_video"
        private const val EXTRA_SELECTED_MIME_TYPES = "extra_selected_mime_types"

        fun createIntent(context: Context): Intent {
            return Intent(context, ChatMediaPickerActivity::class.java)
        }

        /**
         * Returns null when there is no intent or no URI list. Flags and MIME types are matched to
         * URIs by index, and missing entries default to false and an empty string. For example, 3
         * URIs with only 2 flags give the third item isVideo false.
         */
        fun parseResult(data: Intent?): ChatMediaPickerResult? {
            data ?: return null
            // API 33 added the typed overload; older releases only have the deprecated untyped
            // one.
            val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelableArrayListExtra(EXTRA_SELECTED_URIS, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                data.getParcelableArrayListExtra<Uri>(EXTRA_SELECTED_URIS)
            } ?: return null
            val flags = data.getBooleanArrayExtra(EXTRA_SELECTED_IS_VIDEO)?.toList().orEmpty()
            val mimeTypes = data.getStringArrayListExtra(EXTRA_SELECTED_MIME_TYPES).orEmpty()
            return ChatMediaPickerResult(
                items = uris.mapIndexed { index, uri ->
                    ChatMediaSelectionResult(
                        uri = uri,
                        isVideo = flags.getOrElse(index) { false },
                        mimeType = mimeTypes.getOrElse(index) { "" }
                    )
                }
            )
        }

        /**
         * All three lists are built from the same items in the same order, so parseResult can pair
         * them by index. The order is the tap order kept by selectedItems.
         */
        private fun createResultIntent(items: List<ChatMediaItem>): Intent {
            return Intent().apply {
                putParcelableArrayListExtra(
                    EXTRA_SELECTED_URIS,
                    ArrayList(items.map { it.contentUri })
                )
                putExtra(EXTRA_SELECTED_IS_VIDEO, items.map { it.isVideo }.toBooleanArray())
                putStringArrayListExtra(
                    EXTRA_SELECTED_MIME_TYPES,
                    ArrayList(items.map { it.mimeType })
                )
            }
        }
    }

    private lateinit var binding: ActivityChatMediaPickerBinding
    /**
     * The adapter initializer below reads this property, so the loader is created while the
     * activity is constructed, before onCreate. onDestroy shuts it down.
     */
    private val thumbnailLoader by lazy { ChatMediaThumbnailLoader(this) }
    private val adapter: ChatMediaGridAdapter = ChatMediaGridAdapter(
        onToggle = ::toggleSelection,
        thumbnailLoader = thumbnailLoader
    )
    private var albums: List<ChatMediaAlbum> = emptyList()
    private var allItems: List<ChatMediaItem> = emptyList()
    private var currentAlbumId: String = ALBUM_ALL
    /**
     * Keyed by MediaStore id. A linked map keeps insertion order, which becomes the order of the
     * returned items. The map is not cleared when the album changes.
     */
    private var selectedItems = linkedMapOf<Long, ChatMediaItem>()

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.any { it }
        if (granted) {
            loadMedia()
        } else {
            renderPermissionDenied()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge, so setupWindowInsets must pad the bars and list by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityChatMediaPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWindowInsets()
        setupToolbar()
        setupGrid()
        setupBottomBar()
        ensurePermissionAndLoad()
    }

    override fun onDestroy() {
        super.onDestroy()
        thumbnailLoader.shutdown()
    }

    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Top padding is the status bar height plus 8dp. The existing bottom padding is kept.
            val topBarPadding = 8.dp
            binding.topBar.setPadding(
                16.dp,
                systemBars.top + topBarPadding,
                16.dp,
                binding.topBar.paddingBottom
            )

            val bottomPadding = 12.dp
            binding.bottomBar.setPadding(24.dp, bottomPadding, 24.dp, bottomPadding)

            val bottomLayoutParams =
                binding.bottomBar.layoutParams as? ViewGroup.MarginLayoutParams
            // Layout params are reassigned only when the margin actually changes, because setting
            // layoutParams requests a new layout on every insets dispatch.
            if (bottomLayoutParams != null && bottomLayoutParams.bottomMargin != systemBars.bottom) {
                bottomLayoutParams.bottomMargin = systemBars.bottom
                binding.bottomBar.layoutParams = bottomLayoutParams
            }

            // Adds the bottom inset plus 96dp at the end of the list so the last grid row can
            // scroll clear of the bottom bar.
            binding.recyclerView.updatePadding(
                bottom = systemBars.bottom + 96.dp
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun setupToolbar() {
        binding.btnCancel.setOnClickListener { finish() }
        binding.albumTrigger.setOnClickListener { showAlbumMenu() }
    }

    private fun setupGrid() {
        binding.recyclerView.layoutManager = GridLayoutManager(this, 3)
        binding.recyclerView.adapter = adapter
        // With no item animator, selection updates redraw cells without the default change
        // animation.
        binding.recyclerView.itemAnimator = null
    }

    private fun setupBottomBar() {
        binding.btnSend.setOnClickListener {
            // Guards against an empty result even though updateSelectionState already disables the
            // button when nothing is selected.
            if (selectedItems.isEmpty()) return@setOnClickListener
            setResult(RESULT_OK, createResultIntent(selectedItems.values.toList()))
            finish()
        }
        // Sets the initial state: the button is disabled and shows the label without a count.
        updateSelectionState()
    }

    private fun ensurePermissionAndLoad() {
        val required = requiredMediaPermissions()
        // A single missing permission triggers a request for the whole list. An empty list would
        // skip the request entirely.
        val needsRequest = required.isNotEmpty() && required.any { !hasPermission(it) }
        if (needsRequest) {
            permissionLauncher.launch(required.toTypedArray())
        } else {
            loadMedia()
        }
    }

    private fun loadMedia() {
        binding.permissionState.isVisible = false
        binding.loadingState.isVisible = true
        binding.recyclerView.visibility = View.INVISIBLE

        // The query runs off the main thread. Every field and view is written only inside
        // runOnUiThread.
        Thread {
            val media = queryMedia()
            val albumList = buildAlbums(media)
            runOnUiThread {
                allItems = media
                albums = albumList
                // buildAlbums always puts the all-items entry first, so every load resets the view
                // to ALBUM_ALL.
                currentAlbumId = albumList.firstOrNull()?.id ?: ALBUM_ALL
                binding.loadingState.isVisible = false
                // When media is empty, the branch below overrides this.
                binding.recyclerView.isVisible = true
                when {
                    media.isEmpty() -> {
                        binding.emptyState.isVisible = true
                        binding.recyclerView.isVisible = false
                    }

                    else -> {
                        binding.emptyState.isVisible = false
                        binding.recyclerView.isVisible = true
                        applyAlbum(currentAlbumId)
                    }
                }
            }
        }.start()
    }

    private fun renderPermissionDenied() {
        binding.loadingState.isVisible = false
        binding.recyclerView.isVisible = false
        binding.emptyState.isVisible = false
        binding.permissionState.isVisible = true
        // The retry button repeats the full check, either loading at once or asking again.
        binding.btnGrantPermission.setOnClickListener {
            ensurePermissionAndLoad()
        }
    }

    private fun queryMedia(): List<ChatMediaItem> {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        )
        // Only Files rows whose media type is image or video are selected, sorted newest first by
        // DATE_ADDED.
        val selection =
            "${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=?"
        val selectionArgs = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
        )
        val uri = MediaStore.Files.getContentUri("external")
        val result = mutableListOf<ChatMediaItem>()

        contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val typeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION)
            val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID)
            val bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // The item URI is built on the Video or Images collection that matches its type,
                // not on the Files URI used for the query.
                val isVideo = cursor.getInt(typeColumn) ==
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                val contentUri = ContentUris.withAppendedId(
                    if (isVideo) {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    },
                    id
                )
                result.add(
                    ChatMediaItem(
                        id = id,
                        contentUri = contentUri,
                        isVideo = isVideo,
                        mimeType = cursor.getString(mimeColumn).orEmpty(),
                        addedAtSeconds = cursor.getLong(dateColumn),
                        durationMs = cursor.getLong(durationColumn).coerceAtLeast(0L),
                        albumId = cursor.getString(bucketIdColumn).orEmpty().ifBlank { ALBUM_ALL },
                        albumName = cursor.getString(bucketNameColumn).orEmpty().ifBlank { "最近项目" }
                    )
                )
            }
        }

        return result
    }

    /**
     * The all-items entry comes first with the total count. The other buckets follow, largest
     * first. For example, 6 Camera, 3 Screenshots and 1 blank-bucket item give: all (10), Camera
     * (6), Screenshots (3).
     */
    private fun buildAlbums(media: List<ChatMediaItem>): List<ChatMediaAlbum> {
        if (media.isEmpty()) {
            // Empty media still yields one entry with count 0, so the menu and title have
            // something to show.
            return listOf(ChatMediaAlbum(ALBUM_ALL, "最近项目", 0))
        }
        val grouped = media.groupBy { it.albumId }
        val result = mutableListOf<ChatMediaAlbum>()
        result += ChatMediaAlbum(ALBUM_ALL, "最近项目", media.size)
        grouped.values
            .sortedByDescending { it.size }
            .forEach { items ->
                val first = items.first()
                if (first.albumId != ALBUM_ALL) {
                    result += ChatMediaAlbum(
                        id = first.albumId,
                        title = normalizeAlbumName(first.albumName),
                        count = items.size
                    )
                }
            }
        return result
    }

    private fun applyAlbum(albumId: String) {
        currentAlbumId = albumId
        // If the id is no longer among the albums, the default title is used.
        val album = albums.firstOrNull { it.id == albumId }
        binding.tvAlbumTitle.text = album?.title ?: "最近项目"
        val filtered = if (albumId == ALBUM_ALL) {
            allItems
        } else {
            allItems.filter { it.albumId == albumId }
        }
        // The current selection keys are passed in so items chosen in other albums stay marked.
        adapter.submitList(filtered, selectedItems.keys)
    }

    private fun showAlbumMenu() {
        if (albums.isEmpty()) return
        val popupContext = ContextThemeWrapper(
            this,
            R.style.ThemeOverlay_RenneTro_PopupMenu
        )
        val popup = PopupMenu(popupContext, binding.albumTrigger)
        // Menu item ids are album indices
        albums.forEachIndexed { index, album ->
            popup.menu.add(0, index, index, "${album.title}（${album.count}）")
        }
        // getOrNull covers an itemId that no longer indexes albums, for example if albums were
        // replaced while the popup was open.
        popup.setOnMenuItemClickListener { menuItem ->
            albums.getOrNull(menuItem.itemId)?.let { applyAlbum(it.id) }
            true
        }
        popup.show()
    }

    /**
     * Tapping a selected item removes it. Selecting it again appends it at the end of the send
     * order.
     */
    private fun toggleSelection(item: ChatMediaItem) {
        if (selectedItems.containsKey(item.id)) {
            selectedItems.remove(item.id)
        } else {
            selectedItems[item.id] = item
        }
        adapter.updateSelection(selectedItems.keys)
        updateSelectionState()
    }

    private fun updateSelectionState() {
        val count = selectedItems.size
        binding.btnSend.isEnabled = count > 0
        // The label carries the count, for example 3 selected items appear inside the parentheses.
        binding.btnSend.text = if (count > 0) "发送（$count）" else "发送"
    }

    private fun requiredMediaPermissions(): List<String> {
        // API 33+ uses separate image and video permissions; older releases use the single storage
        // permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun normalizeAlbumName(raw: String): String {
        // Locale.ROOT makes the lowercase match independent of the device locale. Common system
        // album names map to fixed labels, and any other name is returned unchanged.
        return when (raw.lowercase(Locale.ROOT)) {
            "recents", "recent", "all photos", "camera roll", "user library" -> "最近项目"
            "screenshots" -> "截屏"
            "videos" -> "视频"
            "favorites" -> "收藏"
            else -> raw
        }
    }
}

internal fun Long.toDurationText(): String {
    // Truncates to whole seconds and never rolls minutes into hours. For example, 125_999 ms
    // becomes "2:05" and 3_725_000 ms becomes "62:05". Negative input shows "0:00".
    val totalSeconds = (this / 1000L).toInt().coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}

@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Parcelable> Intent.getParcelableArrayListExtraCompat(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayListExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayListExtra(key)
    }
}

/**
 * Converts using the application's display density and rounds to the nearest pixel by adding 0.5.
 * For example, 7 at density 1.5 gives 10.5 + 0.5 = 11.
 */
private val Int.dp: Int
    get() {
        val density = RenneTroApp.instance.resources.displayMetrics.density
        return (this * density + 0.5f).toInt()
    }
