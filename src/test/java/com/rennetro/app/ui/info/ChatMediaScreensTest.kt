/*
 * Exercises the chat's media flows against the server at TestUsers.baseUrl: picking gallery
 * images, capturing and editing a photo, opening image and video bubbles, and sending and
 * previewing a location. Each flow is driven by hand. plusAction records the intent the chat
 * started, the test starts the target screen with that intent, and it then passes the screen's
 * result back to the chat with receiveResult. GalleryProvider is registered under MediaStore's
 * authority and serves files through a static list that gallery() fills before registering it.
 * received syncs with the server before it reads the local cache, so it sees what the other user
 * sent.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** The friend chat's gallery, camera, image, video and location screens, driven against the IM stand-in. */
@RunWith(AppTestRunner::class)
class ChatMediaScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = FriendChatRepository(TestUsers.baseUrl)

    /** Taps a plus-panel action of [chat]; returns the request it started for a result. */
    private fun plusAction(chat: FriendChatActivity, id: Int): Intent {
        chat.findViewById<View>(R.id.btnPlus).performClick()
        chat.findViewById<View>(id).performClick()
        // Later, receiveResult is given this same intent; Robolectric uses it to look up the
        // request code the chat started with.
        return shadowOf(chat).nextStartedActivityForResult.intent
    }

    /** The messages of [type] that [me] holds from [peer] after syncing with the stand-in. */
    private fun received(me: TestUsers.User, peer: TestUsers.User, type: String): List<FriendChatMessage> {
        val conversationId = repo.ensureConversation(app, me.token, me.id, peer.id).getOrThrow()
        // Syncing first pulls the server's messages into the cache, so the peer's copy can be read
        // without a realtime stream.
        repo.syncMessages(app, me.token, me.id, conversationId, peer.id, null, false).getOrThrow()
        return repo.loadMessagesCached(app, me.id, conversationId).filter { it.msgType == type }
    }

    /** The first timeline row of [chat] holding [viewId], once one shows. */
    private fun bubble(chat: FriendChatActivity, viewId: Int): View {
        val timeline = chat.findViewById<RecyclerView>(R.id.rvTimeline)
        // Waits for any row that contains viewId, then returns the view itself rather than its
        // row, so callers click the bubble's own view.
        Screens.waitUntil("a bubble in the timeline") { Screens.rows(timeline).any { it.findViewById<View>(viewId) != null } }
        return Screens.rows(timeline).first { it.findViewById<View>(viewId) != null }.findViewById(viewId)
    }

    private fun png(width: Int, height: Int, color: Int): File {
        // The image is a single solid colour saved as lossless PNG, so a pixel read after decoding
        // gives back the colour and the size that were drawn.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // nanoTime keeps file names distinct when a test makes more than one picture.
        return File(app.cacheDir, "photo_${System.nanoTime()}.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Builds one event with down and event time both set to now and no meta state; dispatching
        // it runs the view's own touch handling, as a real press would.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** The device's gallery: pictures a test made, answered as MediaStore answers the picker. */
    class GalleryProvider : ContentProvider() {
        /**
         * addedAtSeconds is served as the DATE_ADDED column, which orders the rows.
         */
        data class Photo(val id: Long, val addedAtSeconds: Long, val file: File)

        companion object {
            /**
             * The list is held in the companion so that the provider instance Robolectric creates
             * reads what the test set; it must be set before the picker queries.
             */
            var photos: List<Photo> = emptyList()
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
            // With no projection requested, only the _ID column is returned.
            val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
            return MatrixCursor(columns).apply {
                // Rows are newest first and ignore selection, arguments and sort order; for
                // example photos added at 1000 and 2000 come out as id 2 and then id 1.
                photos.sortedByDescending { it.addedAtSeconds }.forEach { photo ->
                    addRow(columns.map { column ->
                        when (column) {
                            MediaStore.Files.FileColumns._ID -> photo.id
                            MediaStore.Files.FileColumns.MEDIA_TYPE -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            MediaStore.Files.FileColumns.MIME_TYPE -> "image/png"
                            MediaStore.Files.FileColumns.DATE_ADDED -> photo.addedAtSeconds
                            MediaStore.Files.FileColumns.BUCKET_ID -> "camera"
                            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME -> "Camera"
                            else -> 0
                        }
                    })
                }
            }
        }

        /**
         * The id is the URI's last segment; first() throws when no photo has that id.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(photos.first { it.id == ContentUris.parseId(uri) }.file, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun gallery(vararg photos: GalleryProvider.Photo) {
        // The list is set before the provider is registered, and read permission is granted for
        // both images and video.
        GalleryProvider.photos = photos.toList()
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /**
     * NATIVE graphics keeps real pixels in bitmaps, so the picked images keep their sizes through
     * encoding.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun galleryPicturesArriveInTheOrderTheyWerePicked() {
        val me = TestUsers.byPhone()
        val peer = TestUsers.byPhone()
        gallery(
            GalleryProvider.Photo(1, 1_000, png(40, 20, Color.RED)),
            GalleryProvider.Photo(2, 2_000, png(20, 40, Color.BLUE)),
        )
        val chat = Screens.openChat(me, peer)
        val request = plusAction(chat, R.id.actionImage)
        val picker = Screens.start(ChatMediaPickerActivity::class.java, request)
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // One grid row per served photo, so two rows means the query has loaded.
        Screens.waitUntil("the gallery") { Screens.rows(grid).size == 2 }
        // Newest first in the grid; the older, wider picture is picked first.
        Screens.rows(grid)[1].performClick()
        // Row 1 is photo 1 (40×20, added at 1000) and row 0 is photo 2 (20×40), so the pick order
        // is the opposite of the grid order.
        Screens.rows(grid)[0].performClick()
        val send = picker.findViewById<TextView>(R.id.btnSend)
        // The send label shows how many pictures are selected.
        assertEquals("发送（2）", send.text.toString())
        send.performClick()
        // Passes the picker's own result code and intent back to the chat, as the system would
        // when the picker finishes.
        shadowOf(chat).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        val timeline = chat.findViewById<RecyclerView>(R.id.rvTimeline)
        Screens.waitUntil("two image bubbles") { Screens.rows(timeline).count { it.findViewById<View>(R.id.imageBubble) != null } == 2 }
        Screens.waitUntil("both pictures at the peer") { received(peer, me, "image").size == 2 }
        // Widths 40 then 20 show that the peer received the pictures in pick order, not grid
        // order.
        assertEquals(listOf(40, 20), received(peer, me, "image").map { FriendChatMediaModels.parseImagePayload(it.text)!!.pixelWidth })
    }

    @Test
    fun pickersWithNothingChosenSendNothing() {
        // The file's bytes are never shown or sent; this test only needs one row in the grid.
        gallery(GalleryProvider.Photo(1, 1_000, File(app.cacheDir, "unused.png").apply { writeBytes(ByteArray(8)) }))
        TestUsers.signIn()
        // Started with no request intent and no chat behind it, since nothing is meant to be sent.
        val picker = Screens.start(ChatMediaPickerActivity::class.java)
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitUntil("the gallery") { Screens.rows(grid).size == 1 }
        Screens.rows(grid)[0].performClick()
        // A second tap on the same row clears its selection, so nothing is chosen: send is
        // disabled and clicking it leaves the picker open.
        Screens.rows(grid)[0].performClick()
        val send = picker.findViewById<TextView>(R.id.btnSend)
        assertFalse(send.isEnabled)
        send.performClick()
        assertFalse(picker.isFinishing)

        val locationPicker = Screens.start(ChatLocationPickerActivity::class.java)
        // With no place chosen, sending shows a toast and the picker stays open.
        locationPicker.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("请先选择一个地点", ShadowToast.getTextOfLatestToast())
        assertFalse(locationPicker.isFinishing)
    }

    /**
     * NATIVE graphics is needed so that drawing, cropping and decoding act on real pixels, which
     * the last asserts check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun capturedPhotoIsSentAsEdited() {
        val me = TestUsers.byPhone()
        val peer = TestUsers.byPhone()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val chat = Screens.openChat(me, peer)
        val request = plusAction(chat, R.id.actionCamera)
        // The capture screen gets the chat's own request intent, as it would when started from the
        // plus panel.
        val capture = Screens.start(ChatCaptureActivity::class.java, request)
        // This machine has no camera: the screen says so, and the photo it would take is made here.
        val status = capture.findViewById<TextView>(R.id.tvStatus)
        Screens.waitUntil("the camera state") { status.text.toString() == "相机启动失败" }
        assertFalse(capture.findViewById<View>(R.id.btnCapture).isEnabled)
        // A 400×300 blue photo; the crop and stroke checks below are worked out from these sizes.
        val photo = png(400, 300, Color.BLUE)

        // The editor is opened from the capture screen with the photo's path, as the capture
        // screen opens it after taking a photo.
        val editor = Screens.start(ChatCapturePreviewActivity::class.java, ChatCapturePreviewActivity.createIntent(capture, photo.absolutePath))
        // Turns on drawing; the palette's second swatch is then chosen, and the final colour check
        // expects that stroke to be red.
        editor.findViewById<View>(R.id.btnDraw).performClick()
        ((editor.findViewById<ViewGroup>(R.id.drawingPalette)).getChildAt(1)).performClick()
        val canvas = editor.findViewById<View>(R.id.drawingCanvas)
        // Draws a horizontal stroke across the whole canvas at half its height.
        val y = canvas.height / 2f
        touch(canvas, MotionEvent.ACTION_DOWN, 0f, y)
        touch(canvas, MotionEvent.ACTION_MOVE, canvas.width / 2f, y)
        touch(canvas, MotionEvent.ACTION_MOVE, canvas.width.toFloat(), y)
        touch(canvas, MotionEvent.ACTION_UP, canvas.width.toFloat(), y)
        editor.findViewById<View>(R.id.btnCrop).performClick()
        // The crop frame has zero width until it is laid out, so the test waits before reading it.
        Screens.waitUntil("the crop frame") { editor.findViewById<CropOverlayView>(R.id.cropOverlay).cropRect.width() > 0 }
        val crop = editor.findViewById<CropOverlayView>(R.id.cropOverlay)
        val frame = crop.cropRect
        // A press above the frame, in line with its right edge, leaves the frame as it is.
        val before = RectF(frame)
        touch(crop, MotionEvent.ACTION_DOWN, frame.right, frame.top - 80)
        touch(crop, MotionEvent.ACTION_MOVE, frame.centerX(), frame.top - 80)
        touch(crop, MotionEvent.ACTION_UP, frame.centerX(), frame.top - 80)
        assertEquals(before, crop.cropRect)
        // The right edge is dragged to the middle: the left half is kept.
        touch(crop, MotionEvent.ACTION_DOWN, frame.right, frame.centerY())
        touch(crop, MotionEvent.ACTION_MOVE, frame.centerX(), frame.centerY())
        touch(crop, MotionEvent.ACTION_UP, frame.centerX(), frame.centerY())
        // Confirms the crop and sends; the editor's result intent carries the path of the edited
        // file in EXTRA_FILE_PATH.
        editor.findViewById<View>(R.id.btnCropConfirm).performClick()
        editor.findViewById<View>(R.id.btnSend).performClick()
        val edited = shadowOf(editor).resultIntent
        // The capture screen hands the edit screen's result on unchanged.
        shadowOf(chat).receiveResult(request, shadowOf(editor).resultCode, edited)

        Screens.waitUntil("the picture at the peer") { received(peer, me, "image").isNotEmpty() }
        val fileUrl = FriendChatMediaModels.parseImagePayload(received(peer, me, "image").single().text)!!.fileUrl!!
        val sent = URL(fileUrl).openStream().use { it.readBytes() }
        // The uploaded bytes equal the edited file exactly, so the chat sends the edit's file
        // without re-encoding it.
        assertArrayEquals(File(edited.getStringExtra(ChatCapturePreviewActivity.EXTRA_FILE_PATH)!!).readBytes(), sent)
        val image = BitmapFactory.decodeByteArray(sent, 0, sent.size)
        // Dragging the right edge to the centre halves 400 to about 200, within a 2 px tolerance;
        // the height stays 300.
        assertEquals(200f, image.width.toFloat(), 2f)
        assertEquals(300, image.height)
        // Three quarters of the cropped width is about x = 150 of the original 400, which is
        // inside the kept half and on the stroke row; high red with low blue shows the stroke over
        // the blue background.
        val middle = image.getPixel(image.width * 3 / 4, image.height / 2)
        assertTrue("the stroke is red", Color.red(middle) > 200 && Color.blue(middle) < 80)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageBubbleOpensFullScreenAndItsFavoriteReachesTheStandIn() {
        val me = TestUsers.byPhone()
        val peer = TestUsers.byPhone()
        val conversationId = repo.ensureConversation(app, peer.token, peer.id, me.id).getOrThrow()
        // The peer sends the image through the repository, so the bubble is already in the chat
        // when it opens.
        val message = repo.sendImage(app, peer.token, peer.id, conversationId, me.id, Uri.fromFile(png(64, 48, Color.GREEN))).getOrThrow()

        val chat = Screens.openChat(me, peer)
        bubble(chat, R.id.ivPreview).performClick()
        val preview = Screens.follow(chat, ChatImagePreviewActivity::class.java)
        // The preview hides its progress bar once the full image has loaded.
        Screens.waitUntil("the full image") { preview.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // A width of 64 means the preview shows the full-size bitmap, not a scaled thumbnail.
        assertEquals(64, (preview.findViewById<ImageView>(R.id.ivFullImage).drawable as BitmapDrawable).bitmap.width)

        preview.findViewById<View>(R.id.btnFavorite).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The favourite dialog's tag field is found by searching its view tree, and the tag is
        // typed into it.
        findEditText(dialog.window!!.decorView)!!.setText("旅行")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitUntil("the favorite") { ShadowToast.getTextOfLatestToast() == "收藏成功" }

        // Reads page one of the favourites list straight from the server as me, using a bearer
        // token; the newest favourite is expected first.
        val connection = URL("${TestUsers.baseUrl}/api/favorites?page=1&pageSize=20").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${me.token}")
        val item = JSONObject(connection.inputStream.use { it.readBytes().decodeToString() }).getJSONArray("items").getJSONObject(0)
        assertEquals("image", item.getString("kind"))
        assertEquals(message.msgId, item.getString("messageId"))
        assertEquals("旅行", item.getJSONArray("tags").getJSONObject(0).getString("name"))
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun videoBubbleOpensAndPlays() {
        val me = TestUsers.byPhone()
        val peer = TestUsers.byPhone()
        val conversationId = repo.ensureConversation(app, peer.token, peer.id, me.id).getOrThrow()
        // The clip is arbitrary bytes rather than real video; only byte-for-byte equality after
        // download is checked.
        val clip = ByteArray(4096) { (it % 199).toByte() }
        val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(clip) }
        repo.sendVideo(app, peer.token, peer.id, conversationId, me.id, Uri.fromFile(file)).getOrThrow()

        val chat = Screens.openChat(me, peer)
        bubble(chat, R.id.videoBubble).performClick()
        val player = Screens.follow(chat, ChatVideoPreviewActivity::class.java)
        val video = shadowOf(player.findViewById<VideoView>(R.id.videoView))
        // The path is set once the player has the clip locally, and that file must match what was
        // sent.
        Screens.waitUntil("the clip from the stand-in") { video.videoPath != null }
        assertArrayEquals(clip, File(video.videoPath).readBytes())

        // The platform's player reports the clip ready, as it does once the file is prepared.
        video.setDuration(30_000)
        video.onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertEquals("00:30", player.findViewById<TextView>(R.id.tvDuration).text.toString())
        // One forward step from the start moves the shown time to "00:10".
        player.findViewById<View>(R.id.btnForwardInline).performClick()
        assertEquals("00:10", player.findViewById<TextView>(R.id.tvCurrentTime).text.toString())
        // Pressing play/pause while playing moves the video to PAUSE.
        player.findViewById<View>(R.id.btnPlayPauseInline).performClick()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
    }

    @Test
    fun pickedLocationIsSentWithItsCoordinatesAndOpensInThePreviewAtThem() {
        val me = TestUsers.byPhone()
        val peer = TestUsers.byPhone()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val chat = Screens.openChat(me, peer)
        val request = plusAction(chat, R.id.actionLocation)
        // With the permission granted the picker turns on the map's my-location layer, which logs what fails.
        val log = ByteArrayOutputStream()
        // Standard error is captured only while the picker starts and is restored in finally, even
        // if starting throws.
        val stderr = System.err
        System.setErr(PrintStream(log, true))
        val picker = try { Screens.start(ChatLocationPickerActivity::class.java, request) } finally { System.setErr(stderr) }
        // The captured log is the failure message, so any logged "Error:" line shows up in the
        // test output.
        assertFalse(log.toString(), log.toString().contains("Error:"))
        // The map's search servers can't be reached here: a keyword search brings no places back.
        val search = picker.findViewById<EditText>(R.id.etSearch)
        search.setText("外滩")
        // The search is submitted through the editor action, as the keyboard's search key does.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Screens.waitUntil("the search") { picker.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // The search finishes with an empty list rather than an error state.
        assertEquals(0, picker.findViewById<RecyclerView>(R.id.rvLocations).adapter!!.itemCount)

        // What the picker hands back for a picked place, without a map shot as when the map draws nothing.
        val picked = Intent()
            .putExtra(ChatLocationPickerActivity.EXTRA_NAME, "外滩")
            .putExtra(ChatLocationPickerActivity.EXTRA_ADDRESS, "上海市黄浦区中山东一路")
            .putExtra(ChatLocationPickerActivity.EXTRA_LATITUDE, 31.24)
            .putExtra(ChatLocationPickerActivity.EXTRA_LONGITUDE, 121.49)
            .putExtra(ChatLocationPickerActivity.EXTRA_THUMBNAIL_PATH, "")
        // The chat receives RESULT_OK with the picked place's name, address, coordinates and an
        // empty thumbnail path.
        shadowOf(chat).receiveResult(request, android.app.Activity.RESULT_OK, picked)
        Screens.waitUntil("the location at the peer") { received(peer, me, "location").isNotEmpty() }
        val sent = FriendChatMediaModels.parseLocationPayload(received(peer, me, "location").single().text)!!
        // The coordinates reach the peer unchanged.
        assertEquals(listOf(31.24, 121.49), listOf(sent.latitude, sent.longitude))

        // The location bubble opens the preview, which shows the name and address from the sent
        // message.
        bubble(chat, R.id.locationBubble).performClick()
        val preview = Screens.follow(chat, ChatLocationPreviewActivity::class.java)
        assertEquals("外滩", preview.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("上海市黄浦区中山东一路", preview.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        // With a map app installed, navigation hands it the place's coordinates.
        val mapApp = ComponentName("com.autonavi.minimap", "com.autonavi.minimap.MapActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(mapApp)
        // Registers a map activity that handles ACTION_VIEW in the default category with the
        // androidamap scheme, so the preview finds a navigation target to offer.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            mapApp,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("androidamap") },
        )
        preview.findViewById<View>(R.id.btnNavigate).performClick()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicks the first choice in the navigation dialog, which is the registered map app.
        choices.performItemClick(choices.adapter.getView(0, null, choices), 0, 0)
        val navigation = shadowOf(preview).nextStartedActivity
        assertEquals("com.autonavi.minimap", navigation.`package`)
        // The map intent carries the destination as dlat and dlon query parameters with the picked
        // coordinates.
        assertTrue(navigation.dataString!!.contains("dlat=31.24&dlon=121.49"))
    }
}
