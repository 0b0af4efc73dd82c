/*
 * Drives the favorites screens under Robolectric against the server at TestUsers.baseUrl.
 * Favorites are seeded by posting straight to /api/favorites, the list activity syncs them, and
 * each test searches or filters the list, opens cards into their preview screens and checks what
 * those screens show or send back to the server. Helpers find cards, filter chips, popup menu
 * entries and dialog inputs by view id or visible label. Because Robolectric does not launch
 * started activities by itself, screens are either followed with Screens.follow or started by hand
 * from the intent their opener recorded.
 */
package com.rennetro.app.ui.info

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
class FavoriteScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new FriendChatRepository on the same base URL.
     */
    private val chat get() = FriendChatRepository(TestUsers.baseUrl)

    /** Saves a favorite as the chat screens do (POST /api/favorites) and returns its id. */
    private fun favorite(user: TestUsers.User, kind: String, title: String, payload: JSONObject): String {
        // Tags are always sent empty here, so any tag seen later comes from an edit made in the
        // test.
        val body = JSONObject().put("kind", kind).put("source", "chat_message").put("title", title)
            .put("summary", title).put("payload", payload).put("tags", JSONArray())
        val connection = URL("${TestUsers.baseUrl}/api/favorites").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${user.token}")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // The id is read from item.id in the server's JSON answer. inputStream throws on an error
        // status, so a refused post fails at this line.
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() }).getJSONObject("item").getString("id")
    }

    /**
     * Builds a new repository on each call and returns the server's current list, not the cache.
     */
    private fun remoteFavorites() = FavoriteRepository(app).fetchRemoteFavoriteItems().getOrThrow()

    /**
     * Cards of different kinds put their title in different views. The checks run in order: the
     * text body if it is visible, else the file title if the file group is visible, else the media
     * title.
     */
    private fun cardTitle(card: View) = when {
        card.findViewById<View>(R.id.tvTextBody).visibility == View.VISIBLE -> Screens.text(card, R.id.tvTextBody)
        card.findViewById<View>(R.id.groupFile).visibility == View.VISIBLE -> Screens.text(card, R.id.tvFileTitle)
        else -> Screens.text(card, R.id.tvMediaTitle)
    }

    /** Opens the list and waits until it shows the cards titled [titles], as synced from the stand-in. */
    private fun openList(vararg titles: String): Pair<FavoriteListActivity, RecyclerView> {
        // The comparison is on sets, so card order is ignored and two cards with the same title
        // would still match.
        val list = Screens.start(FavoriteListActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitUntil("the favorites ${titles.toList()}") { Screens.rows(rows).map(::cardTitle).toSet() == titles.toSet() }
        return list to rows
    }

    private fun chip(list: Activity, title: String): View {
        val chips = list.findViewById<ViewGroup>(R.id.chipContainer)
        // Every child of chipContainer is cast to TextView, and first throws if no chip's text
        // equals title exactly.
        return (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text.toString() == title }
    }

    /** Filters the list to one kind, opens its only card and clears the filter again. */
    private fun <T : Activity> openKind(list: Activity, rows: RecyclerView, kind: String, cls: Class<T>): T {
        // Clicking the same chip a second time clears the filter, so the list shows all cards
        // again before the next call. single() fails unless the filter leaves exactly one card.
        chip(list, kind).performClick()
        Screens.rows(rows).single().performClick()
        chip(list, kind).performClick()
        return Screens.follow(list, cls)
    }

    /** Opens the screen's "more" menu and taps the entry titled [title]. */
    private fun tapMenu(screen: Activity, title: String) {
        // The entries are read from the latest popup window the application shadow recorded, so
        // the menu must be opened right before they are looked up.
        screen.findViewById<View>(R.id.btnMenu).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView.findViewById<ViewGroup>(R.id.menuContainer)
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { Screens.text(it, R.id.tvTitle) == title }.performClick()
    }

    private fun editTextOf(dialog: AlertDialog): EditText {
        // Depth-first search of the dialog's view tree that returns the first EditText; the !!
        // fails if the dialog has none.
        fun find(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(dialog.window!!.decorView)!!
    }

    /**
     * Each row gives one text: the first of tvCount, tvName, tvMessage and tvTitle it contains,
     * tried in that order. A row with none of them makes firstNotNullOf throw.
     */
    private fun recordTexts(list: RecyclerView) = Screens.rows(list).map { row ->
        listOf(R.id.tvCount, R.id.tvName, R.id.tvMessage, R.id.tvTitle).firstNotNullOf { row.findViewById<TextView>(it) }.text.toString()
    }

    @Test
    fun favoritesOfThreeKindsAreSearchedFilteredAndOpenedAndATagEditAndADeleteReachTheStandIn() {
        // Seeds one text, one location and one file favorite, each with its own payload shape.
        val me = TestUsers.signIn()
        favorite(me, "text", "周五开会", JSONObject().put("text", "周五开会").put("senderName", "Mool"))
        favorite(me, "location", "国贸大厦", JSONObject().put("kind", "location").put("name", "国贸大厦")
            .put("address", "建国门外大街1号").put("latitude", 39.909).put("longitude", 116.459))
        favorite(me, "file", "报价单.pdf", JSONObject().put("kind", "file").put("fileName", "报价单.pdf").put("fileUrl", "${TestUsers.baseUrl}/files/1"))
        // A list closed before its first sync ends takes that sync's end quietly.
        Robolectric.buildActivity(FavoriteListActivity::class.java).setup().destroy()
        // Waits until the cache holds items from the sync the destroyed list started. The main
        // looper is then idled several times so any callback that sync posted runs before a new
        // list opens.
        Screens.waitUntil("the first sync") { FavoriteRepository(app).hasAnyCachedItems() }
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val (list, rows) = openList("周五开会", "国贸大厦", "报价单.pdf")
        // Each change to the search text is followed by advancing the main looper 200 ms, so any
        // delayed filtering runs before the rows are read.
        list.findViewById<EditText>(R.id.etSearch).setText("国贸")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("国贸大厦"), Screens.rows(rows).map(::cardTitle))
        list.findViewById<EditText>(R.id.etSearch).setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // For location and file only the target of the started intent is checked; the viewer
        // screens themselves are never started. The second chip click restores the full list
        // before the assertion.
        for ((kind, viewer) in listOf("地理位置" to ChatLocationPreviewActivity::class.java, "文件" to ChatFilePreviewActivity::class.java)) {
            chip(list, kind).performClick()
            Screens.rows(rows).single().performClick()
            chip(list, kind).performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass sees only the
            // intent its own click started.
            assertEquals(viewer.name, shadowOf(list).nextStartedActivity.component?.className)
        }

        // This chip stays selected; the text card is opened from the filtered list and the preview
        // is followed into.
        chip(list, "文字信息").performClick()
        val texts = Screens.rows(rows)
        assertEquals(listOf("周五开会"), texts.map { Screens.text(it, R.id.tvTextBody) })
        texts[0].performClick()
        val preview = Screens.follow(list, FavoriteTextPreviewActivity::class.java)
        assertEquals("周五开会", Screens.text(preview.window.decorView, R.id.tvBody))
        assertEquals("Mool", Screens.text(preview.window.decorView, R.id.tvSender))

        // The tag is typed into the dialog and confirmed. The preview shows it with a leading #,
        // and the server's list then has it on the text favorite.
        tapMenu(preview, "编辑标签")
        editTextOf(ShadowDialog.getLatestDialog() as AlertDialog).setText("工作")
        Screens.confirmDialog()
        Screens.waitUntil("the new tag") { Screens.text(preview.window.decorView, R.id.tvTag) == "#工作" }
        assertEquals("工作", remoteFavorites().first { it.kind == FavoriteRepository.Kind.TEXT }.tagText)

        // After the delete is confirmed the preview finishes. The server keeps only the location
        // and file favorites, and a new repository's cache also has two.
        tapMenu(preview, "删除")
        Screens.confirmDialog()
        Screens.waitUntil("the delete") { preview.isFinishing }
        assertEquals(setOf(FavoriteRepository.Kind.LOCATION, FavoriteRepository.Kind.FILE), remoteFavorites().map { it.kind }.toSet())
        assertEquals(2, FavoriteRepository(app).fetchCachedItems().getOrThrow().size)
    }

    /**
     * Native graphics mode, so the JPEG written below is really encoded and decoded, and the
     * preview's bitmap keeps its 40 by 30 size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageVoiceAndVideoFavoritesOpenWithTheirContent() {
        val me = TestUsers.signIn()
        val other = TestUsers.byPhone()
        // Media can only be sent inside a conversation, so one is opened between the signed-in
        // user and a second user first.
        val conversationId = chat.ensureConversation(app, me.token, me.id, other.id).getOrThrow()
        val photo = File(app.cacheDir, "photo.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // The clip and voice files hold arbitrary bytes that nothing decodes. The player is given
        // the voice length through ShadowMediaPlayer, and the video is only compared byte for
        // byte.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val voice = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Each send result carries its media payload JSON as its text. That JSON becomes the
        // favorite's payload, so the preview screens read the same fields the chat produced.
        val sent = listOf(
            "image" to chat.sendImage(app, me.token, me.id, conversationId, other.id, Uri.fromFile(photo)),
            "voice" to chat.sendVoice(app, me.token, me.id, conversationId, other.id, voice, 2000),
            "video" to chat.sendVideo(app, me.token, me.id, conversationId, other.id, Uri.fromFile(clip)),
        )
        sent.forEach { (kind, message) -> favorite(me, kind, "[$kind]", JSONObject(message.getOrThrow().text)) }
        val (list, rows) = openList("[image]", "[voice]", "[video]")

        val image = openKind(list, rows, "图片", FavoriteImagePreviewActivity::class.java)
        val preview = image.findViewById<ImageView>(R.id.ivPreview)
        // The image loads asynchronously, so the test waits for a bitmap before checking its size.
        Screens.waitUntil("the image") { (preview.drawable as? BitmapDrawable)?.bitmap != null }
        assertEquals(40 to 30, (preview.drawable as BitmapDrawable).bitmap.let { it.width to it.height })

        val audio = openKind(list, rows, "语音信息", FavoriteAudioPreviewActivity::class.java)
        assertEquals("[voice]", Screens.text(audio.window.decorView, R.id.tvAudioName))
        val play = audio.findViewById<ImageView>(R.id.btnPlayPause)
        // The play button reaching alpha 1 is taken as the sign that the voice can be played.
        Screens.waitUntil("the playable voice") { play.alpha == 1f }
        val voicePath = JSONObject(sent[1].second.getOrThrow().text).getString("localPath")
        // The player is told that the voice file at the payload's localPath lasts 2000 ms with no
        // preparation delay, so preparing it can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voicePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        val playIcon = play.drawable
        play.performClick()
        // The wait ends either on a changed icon or on a toast. A failure therefore shows up as
        // the toast assertion below rather than as a timeout.
        Screens.waitUntil("the pause icon") { play.drawable !== playIcon || ShadowToast.shownToastCount() > 0 }
        assertEquals("no failure toast", 0, ShadowToast.shownToastCount())

        val video = openKind(list, rows, "视频", FavoriteVideoPreviewActivity::class.java)
        val player = shadowOf(video.findViewById<VideoView>(R.id.videoView))
        Screens.waitUntil("the video") { player.videoPath != null }
        // The path handed to the video view must hold exactly the clip's bytes.
        assertTrue(File(player.videoPath).readBytes().contentEquals(clip.readBytes()))
    }

    /**
     * A merged record is a favorite of kind other whose payload has kind mergedForward, a title
     * and a records array; each record carries its sender, type and raw text.
     */
    @Test
    fun mergedRecordShowsItsMessagesInOrderAndOpensALocation() {
        val me = TestUsers.signIn()
        val location = JSONObject().put("kind", "location").put("name", "国贸大厦").put("address", "建国门外大街1号")
            .put("latitude", 39.909).put("longitude", 116.459)
        // Builds one record entry; summary repeats rawText, and the timestamps only need to rise
        // in the order the records are listed.
        fun record(id: String, sender: String, name: String, type: String, text: String, at: Long) = JSONObject()
            .put("msgId", id).put("senderId", sender).put("senderName", name).put("msgType", type).put("rawText", text)
            .put("summary", text).put("timestamp", at)
        val records = JSONArray()
            .put(record("m1", "peer-1", "小李", "text", "明天几点出发？", 1_700_000_000_000))
            .put(record("m2", me.id, "我", "text", "八点楼下见", 1_700_000_060_000))
            .put(record("m3", "peer-1", "小李", "location", location.toString(), 1_700_000_120_000))
        favorite(me, "other", "小李的聊天记录", JSONObject().put("v", 1).put("kind", "mergedForward").put("title", "小李的聊天记录").put("records", records))
        val (list, rows) = openList("小李的聊天记录")

        Screens.rows(rows).single().performClick()
        val detail = Screens.follow(list, MergedForwardDetailActivity::class.java)
        assertEquals("小李的聊天记录", Screens.text(detail.window.decorView, R.id.tvTitle))
        val messages = detail.findViewById<RecyclerView>(R.id.rvRecords)
        // Expected rows: a header built from the record count (3 here), then for each record a
        // name row and a content row. The location record shows the name parsed from its rawText
        // JSON.
        assertEquals(
            listOf("以下是转发的3条聊天记录", "小李", "明天几点出发？", "我", "八点楼下见", "小李", "国贸大厦"),
            recordTexts(messages)
        )
        // The last row is the location record, and tapping its bubble must start the location
        // preview.
        Screens.rows(messages).last().findViewById<View>(R.id.locationBubble).performClick()
        Screens.follow(detail, ChatLocationPreviewActivity::class.java)
    }

    /**
     * Both friends are made friends of the signed-in user first, so the picker lists exactly two
     * contacts.
     */
    @Test
    fun forwardingThroughThePickerToTwoFriendsReachesBoth() {
        val me = TestUsers.signIn()
        val friends = listOf(TestUsers.byPhone(), TestUsers.byEmail())
        friends.forEach { TestUsers.befriend(me, it) }
        favorite(me, "text", "周五开会", JSONObject().put("text", "周五开会"))
        val (list, rows) = openList("周五开会")
        Screens.rows(rows).single().performClick()
        val preview = Screens.follow(list, FavoriteTextPreviewActivity::class.java)

        tapMenu(preview, "转发")
        // The preview started the picker for a result. The test starts the picker by hand with
        // that request's intent, sends to both friends, then hands the picker's result back to the
        // preview as the system would.
        val request = shadowOf(preview).nextStartedActivityForResult
        val picker = Screens.start(SelectChatActivity::class.java, request.intent)
        val contacts = picker.findViewById<RecyclerView>(R.id.rvContacts)
        Screens.waitUntil("the friends") { Screens.rows(contacts).size == 2 }
        Screens.rows(contacts).forEach { it.performClick() }
        picker.findViewById<View>(R.id.btnSend).performClick()
        Screens.confirmDialog()
        assertTrue(picker.isFinishing)
        shadowOf(preview).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // Each friend syncs inside the wait, since the forwarded message may reach the server
        // after the picker closes.
        friends.forEach { friend ->
            val conversationId = chat.ensureConversation(app, friend.token, friend.id, me.id).getOrThrow()
            Screens.waitUntil("the forwarded text") {
                chat.syncMessages(app, friend.token, friend.id, conversationId, me.id, null, false).getOrThrow()
                chat.loadMessagesCached(app, friend.id, conversationId).any { it.text == "周五开会" }
            }
        }
    }
}
