/*
 * Drives FriendChatActivity and the screens it opens as a user would, with users created through
 * TestUsers against the server at TestUsers.baseUrl. Results are checked from the other side,
 * through repository syncs or raw reads of server endpoints. Long-press menus are found as a
 * FriendChatMessageMenuOverlay child of the window's decor view, and entries are picked by their
 * visible text. Activities the chat starts are started by hand from the recorded intent, and their
 * results are handed back with receiveResult. Screens.waitUntil polls for every outcome, because
 * sending, syncing and loading end asynchronously.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.contacts.FriendContactDetailActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The friend chat screen driven as a user does, two (or three) users signed up on the stand-in. */
@RunWith(AppTestRunner::class)
// Quotes and transcripts are precomputed text, which only native graphics measure as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendChatScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = FriendChatRepository(TestUsers.baseUrl)

    /**
     * Called from either side in these tests, and expected to yield the same conversation id.
     */
    private fun conversation(a: TestUsers.User, b: TestUsers.User) = repo.ensureConversation(app, a.token, a.id, b.id).getOrThrow()

    /** What [user] holds of the conversation with [peer] after a sync. */
    private fun synced(user: TestUsers.User, peer: TestUsers.User): List<FriendChatMessage> {
        // Unlike the repository test, the sync here is given the peer's id; the result is whatever
        // the cache holds afterwards.
        val conversationId = conversation(user, peer)
        repo.syncMessages(app, user.token, user.id, conversationId, peer.id, null, false).getOrThrow()
        return repo.loadMessagesCached(app, user.id, conversationId)
    }

    /**
     * Rows of the chat timeline, oldest first.
     */
    private fun rows(chat: Activity) = Screens.rows(chat.findViewById<RecyclerView>(R.id.rvTimeline))

    /** The texts of the text bubbles, oldest first. */
    private fun bubbles(chat: Activity) = rows(chat).mapNotNull { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() }

    /**
     * Finds the first row whose text bubble shows text and returns its messageBubble, which is the
     * view the long press must target.
     */
    private fun bubble(chat: Activity, text: String): View =
        rows(chat).first { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == text }.findViewById(R.id.messageBubble)

    /**
     * Returns null when no row contains the id, so callers can poll until a row of that kind
     * appears.
     */
    private fun rowWith(chat: Activity, id: Int): View? = rows(chat).firstOrNull { it.findViewById<View>(id) != null }

    private fun type(chat: Activity, text: String) {
        // Sets the input text and presses send; blank input is handled by the screen itself.
        chat.findViewById<EditText>(R.id.etMessage).setText(text)
        chat.findViewById<View>(R.id.btnSend).performClick()
    }

    /** Long-presses [anchor] and taps [title] in the menu that opens over the chat. */
    private fun menu(chat: Activity, anchor: View, title: String) {
        anchor.performLongClick()
        val decor = chat.window.decorView as ViewGroup
        // single() fails if the long press opened no overlay or more than one.
        val overlay = (0 until decor.childCount).map { decor.getChildAt(it) }.single { it is FriendChatMessageMenuOverlay }
        // The click goes to the label's parent, the menu entry itself; the main looper is then
        // idled so work the entry posted runs.
        val item = textViews(overlay).first { it.text.toString() == title }
        (item.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The screen [from] started last, started; returns the intent too, to answer it. */
    private fun <T : Activity> launched(from: Activity, cls: Class<T>): Pair<Intent, T> {
        // nextStartedActivity removes what it returns. A null intent fails the class-name
        // assertion before anything is started.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        // The screen is started with a copy, keeping the recorded intent to name the request in
        // answer.
        return intent to Screens.start(cls, Intent(intent))
    }

    /** Hands the result [child] finished with back to [from], as the system does. */
    private fun answer(from: Activity, request: Intent, child: Activity) {
        // The child must already have called finish; its result code and data are then delivered
        // to the opener.
        assertTrue(child.isFinishing)
        shadowOf(from).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Forwards through the select-chat screen to [target]. */
    private fun pickChat(from: Activity, target: TestUsers.User) {
        val (request, select) = launched(from, SelectChatActivity::class.java)
        // Searching by the target's id narrows the contact list to the one row the wait expects.
        select.findViewById<EditText>(R.id.etSearch).setText(target.id)
        val list = select.findViewById<RecyclerView>(R.id.rvContacts)
        Screens.waitUntil("the friend to forward to") { Screens.rows(list).size == 1 }
        Screens.rows(list)[0].performClick()
        select.findViewById<View>(R.id.btnSend).performClick()
        Screens.confirmDialog()
        answer(from, request, select)
    }

    @Test
    fun openedFromTheContactDetailShowsTheHistoryAndMarksItRead() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        // Both messages exist on the server before the chat opens, so they reach the chat only
        // through its history load.
        TestUsers.sendText(friend, me, "第一条")
        val last = TestUsers.sendText(friend, me, "第二条")

        // The contact detail is built directly from a ContactItem named "Test User", which the
        // chat title must then show.
        val contact = ContactsRepository.ContactItem(friend.id, "Test User", friend.address, "", "", "", "", "", "")
        val detail = Screens.start(FriendContactDetailActivity::class.java, FriendContactDetailActivity.createIntent(app, contact))
        detail.findViewById<View>(R.id.rowMessage).performClick()
        val chat = Screens.follow(detail, FriendChatActivity::class.java)

        Screens.waitUntil("the history") { bubbles(chat) == listOf("第一条", "第二条") }
        assertEquals("Test User", chat.findViewById<TextView>(R.id.tvTitle).text.toString())
        val conversationId = conversation(me, friend)
        // The read mark is checked on the server: the conversation's lastReadServerSeq must reach
        // the second message's sequence.
        Screens.waitUntil("the read mark") {
            serverItems(me, "/api/im/conversations").single { it.getString("conversationId") == conversationId }.getLong("lastReadServerSeq") == last.serverSeq
        }
    }

    @Test
    fun aMessageTheFriendSendsAppearsWhileTheChatIsOpen() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val chat = Screens.openChat(me, friend)
        var receipts = 0
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { receipts++ }
        }
        // The receiver counts list-changed broadcasts from the realtime service, which starts
        // right after.
        ContextCompat.registerReceiver(app, receiver, IntentFilter(FriendChatRealtimeService.ACTION_IM_CONVERSATION_LIST_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        FriendChatRealtimeService.start(app)
        try {
            // The friend's read receipts reach this device once its stream is open.
            val conversationId = conversation(friend, me)
            // Marking read again on every poll produces receipts until one arrives. That shows the
            // stream is open before the friend's message is sent.
            Screens.waitUntil("a receipt") {
                repo.markConversationRead(app, friend.token, friend.id, conversationId)
                receipts > 0
            }
            TestUsers.sendText(friend, me, "你在吗")
            Screens.waitUntil("the live message") { bubbles(chat) == listOf("你在吗") }
        } finally {
            // Stopped in finally, so the service does not keep running into later tests even when
            // an assertion fails.
            FriendChatRealtimeService.stop()
        }
    }

    @Test
    fun aQuotedReplyReachesTheFriendWithItsQuote() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val original = TestUsers.sendText(friend, me, "明天见")
        val chat = Screens.openChat(me, friend)
        Screens.waitUntil("the message") { bubbles(chat) == listOf("明天见") }

        // Choosing the quote entry fills the quote preview with the quoted text; sending then
        // clears the preview, and the friend's copy carries the original msgId as quote.
        menu(chat, bubble(chat, "明天见"), "引用")
        assertEquals("明天见", chat.findViewById<TextView>(R.id.tvQuotePreviewText).text.toString())
        type(chat, "好的")

        Screens.waitUntil("the reply at the friend") { synced(friend, me).any { !it.isOutgoing } }
        val reply = FriendChatTextContent.parse("text", synced(friend, me).last().text)
        assertEquals("好的", reply.bodyText)
        assertEquals(original.msgId, reply.quote?.messageId)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.quotePreviewContainer).visibility)
    }

    @Test
    fun aVoiceClipIsRecordedSentPlayedAndTurnedIntoText() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        // Record permission is granted first, so the recorder screen can start without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = Screens.openChat(me, friend)
        chat.findViewById<View>(R.id.btnVoice).performClick()
        val (request, recorder) = launched(chat, VoiceRecordActivity::class.java)
        // The main looper is advanced 2 s before send, so the reported duration must fall between
        // 2000 and 2999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        recorder.findViewById<View>(R.id.btnSend).performClick()
        // This machine has no microphone: the clip's bytes are put where the recorder wrote.
        val clip = File(shadowOf(recorder).resultIntent.getStringExtra(VoiceRecordActivity.EXTRA_FILE_PATH)!!)
        val durationMs = shadowOf(recorder).resultIntent.getLongExtra(VoiceRecordActivity.EXTRA_DURATION_MS, 0L).toInt()
        assertTrue(durationMs in 2000..2999)
        clip.writeBytes(ByteArray(3200) { it.toByte() })
        // Nor a decoder: the player is told the clip's length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        answer(chat, request, recorder)

        // The friend must receive a voice message whose payload keeps the recorded duration.
        Screens.waitUntil("the clip at the friend") { synced(friend, me).any { it.msgType == "voice" } }
        assertEquals(durationMs, FriendChatMediaModels.parseVoicePayload(synced(friend, me).single().text)!!.durationMs)
        Screens.waitUntil("the voice bubble") { rowWith(chat, R.id.voiceBubble) != null }
        val voice = rowWith(chat, R.id.voiceBubble)!!
        // The label rounds up to whole seconds: 2000 ms gives (2000 + 999) / 1000 = 2, and 2500 ms
        // gives 3.
        assertEquals("${(durationMs + 999) / 1000}″", voice.findViewById<TextView>(R.id.tvDuration).text.toString())

        voice.findViewById<View>(R.id.voiceBubble).performClick()
        // Tapping the bubble starts playback, shown by the waveform becoming visible.
        Screens.waitUntil("playback") { rowWith(chat, R.id.voiceBubble)!!.findViewById<View>(R.id.waveformView).visibility == View.VISIBLE }

        menu(chat, rowWith(chat, R.id.voiceBubble)!!.findViewById(R.id.voiceBubble), "转文字")
        Screens.waitUntil("the transcript") {
            // The expected transcript is built from the clip's length in seconds to one decimal
            // and its 3200 bytes; for example, 2000 ms formats as 2.0.
            rowWith(chat, R.id.voiceBubble)!!.findViewById<TextView>(R.id.tvTranscriptText).text.toString() == "一段%.1f秒的语音，共3200字节".format(durationMs / 1000.0)
        }
    }

    @Test
    fun aPickedFileShowsAsAFileBubbleAtTheFriend() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val chat = Screens.openChat(me, friend)
        val file = File(app.cacheDir, "report.txt").apply { writeText("季度报告") }

        chat.findViewById<View>(R.id.btnPlus).performClick()
        chat.findViewById<View>(R.id.actionFile).performClick()
        // The picker may be started after a delay, so the test waits until an intent is queued.
        Screens.waitUntil("the file picker") { shadowOf(chat).peekNextStartedActivity() != null }
        val (request, picker) = launched(chat, ChatFilePickerActivity::class.java)
        // The picker's dropdown entry is found by its label, and choosing it starts
        // ACTION_OPEN_DOCUMENT. The test answers that request with the file's Uri before returning
        // the picker's result to the chat.
        val menu = picker.findViewById<ViewGroup>(R.id.dropdownMenu)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvLabel)?.text?.toString() == "手机文件" }.performClick()
        val documents = shadowOf(picker).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.action)
        shadowOf(picker).receiveResult(documents, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        answer(chat, request, picker)

        Screens.waitUntil("the file at the friend") { synced(friend, me).any { it.msgType == "file" } }
        // The friend's own chat screen must show a file bubble with the picked file's name.
        val friendChat = Screens.openChat(friend, me)
        Screens.waitUntil("the file bubble") { rowWith(friendChat, R.id.fileBubble) != null }
        assertEquals("report.txt", rowWith(friendChat, R.id.fileBubble)!!.findViewById<TextView>(R.id.tvFileName).text.toString())
    }

    @Test
    fun aRevokeShowsOnBothSidesAndAForwardReachesASecondFriend() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val second = TestUsers.byPhone()
        TestUsers.befriend(me, second)
        TestUsers.sendText(me, friend, "说错了")
        TestUsers.sendText(friend, me, "转给别人")
        val chat = Screens.openChat(me, friend)
        Screens.waitUntil("the messages") { bubbles(chat) == listOf("说错了", "转给别人") }

        // After a revoke, the sender's row has a visible edit action, and tapping it puts the
        // revoked text back in the input.
        menu(chat, bubble(chat, "说错了"), "撤回")
        Screens.waitUntil("the revoke at the friend") { synced(friend, me).any { it.msgType == "revoked" } }
        val revoked = rowWith(chat, R.id.tvEdit)!!
        assertEquals(View.VISIBLE, revoked.findViewById<View>(R.id.tvEdit).visibility)
        revoked.findViewById<View>(R.id.tvEdit).performClick()
        assertEquals("说错了", chat.findViewById<EditText>(R.id.etMessage).text.toString())

        // The friend's message is forwarded through the picker to the second friend, who must hold
        // exactly that one text.
        menu(chat, bubble(chat, "转给别人"), "转发")
        pickChat(chat, second)
        Screens.waitUntil("the forward at the second friend") { synced(second, me).map { it.text } == listOf("转给别人") }

        val friendChat = Screens.openChat(friend, me)
        // On the friend's side the revoked row has no edit action, and only the other text remains
        // as a bubble.
        Screens.waitUntil("the revoked row at the friend") { rowWith(friendChat, R.id.tvHint) != null }
        assertEquals(View.GONE, rowWith(friendChat, R.id.tvHint)!!.findViewById<View>(R.id.tvEdit).visibility)
        assertEquals(listOf("转给别人"), bubbles(friendChat))
    }

    @Test
    fun twoMessagesForwardedAsOneRecordOpenAsARecordAtTheReceiver() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val second = TestUsers.byPhone()
        TestUsers.befriend(me, second)
        TestUsers.sendText(friend, me, "上午开会")
        TestUsers.sendText(friend, me, "下午出差")
        val chat = Screens.openChat(me, friend)
        Screens.waitUntil("the messages") { bubbles(chat).size == 2 }

        // Multi-select starts with the long-pressed message; tapping the second row adds it, and
        // the forward action sends both as one mergedForward message.
        menu(chat, bubble(chat, "上午开会"), "多选")
        rows(chat).first { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == "下午出差" }.performClick()
        chat.findViewById<View>(R.id.actionMultiForward).performClick()
        pickChat(chat, second)

        Screens.waitUntil("the record at the receiver") { synced(second, me).any { it.msgType == "mergedForward" } }
        // Multi-select must end after the forward, which the wait sees as the selection bar
        // hiding.
        Screens.waitUntil("the end of multi-select") { chat.findViewById<View>(R.id.multiSelectBar).visibility == View.GONE }
        val record = FriendChatMergedForwardContent.parse(synced(second, me).single().text)!!
        // The record keeps the two messages' summaries in the order they were sent. Opening it at
        // the receiver shows its title and both texts.
        assertEquals(listOf("上午开会", "下午出差"), record.records.map { it.summary })
        val receiverChat = Screens.openChat(second, me)
        Screens.waitUntil("the record bubble") { rowWith(receiverChat, R.id.mergedForwardBubble) != null }
        rowWith(receiverChat, R.id.mergedForwardBubble)!!.findViewById<View>(R.id.mergedForwardBubble).performClick()
        val detail = Screens.follow(receiverChat, MergedForwardDetailActivity::class.java)
        assertEquals(record.title, detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        Screens.waitUntil("the two records") {
            Screens.rows(detail.findViewById(R.id.rvRecords)).flatMap(::textViews).map { it.text.toString() }.containsAll(listOf("上午开会", "下午出差"))
        }
    }

    @Test
    fun aReminderIsCreatedAndItsAlarmReopensTheChat() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val message = TestUsers.sendText(friend, me, "记得交报告")
        // The device key is registered first, since creating a reminder is refused until it is.
        repo.ensureCurrentDeviceKeyRegistered(app, me.token, me.id)
        val chat = Screens.openChat(me, friend)
        Screens.waitUntil("the message") { bubbles(chat) == listOf("记得交报告") }

        menu(chat, bubble(chat, "记得交报告"), "提醒")
        // The reminder dialog is confirmed through its button labelled "确认".
        textViews(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString() == "确认" }.performClick()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        Screens.waitUntil("the alarm") { alarms.peekNextScheduledAlarm() != null }
        // The server's reminder list must hold exactly this message.
        assertEquals(listOf(message.msgId), serverItems(me, "/api/im/reminders").map { it.getString("messageId") })

        // Firing the alarm's PendingIntent and idling the main looper must post a single
        // notification naming the sender and the text; its content intent reopens the chat.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Test User：记得交报告", shadowOf(notification).contentText.toString())
        val reopened = Screens.start(FriendChatActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        Screens.waitUntil("the reopened chat") { bubbles(reopened) == listOf("记得交报告") }
    }

    @Test
    fun aBlankTextIsNotSentAndARefusedSendShowsAsFailed() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val conversationId = conversation(me, friend)
        val chat = Screens.openChat(me, friend)
        // Whitespace-only input is refused with a toast and adds no bubble.
        type(chat, "   ")
        assertEquals("不能发送空白消息", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), bubbles(chat))

        // A session the stand-in no longer knows: it refuses the send.
        AuthSessionStore.save(app, "r:expired", me.id)
        // The chat is started with the conversation id given explicitly, under the unknown session
        // saved just before.
        val refused = Screens.start(
            FriendChatActivity::class.java, FriendChatActivity.createIntent(app, friend.id, "Test User", null, conversationId),
        )
        type(refused, "发不出去")
        // The refused message stays in the timeline with the failure note appended to its text,
        // and the friend receives nothing.
        Screens.waitUntil("the failed state") { bubbles(refused) == listOf("发不出去\n（发送失败，长按重新发送）") }
        assertEquals(emptyList<FriendChatMessage>(), synced(friend, me))
    }

    /** The items of what the stand-in answers [user] at [path]. */
    private fun serverItems(user: TestUsers.User, path: String): List<JSONObject> {
        // A GET with the user's bearer token whose JSON answer has an items array. inputStream
        // throws on an error status, failing the caller's wait or assertion.
        val connection = URL("${TestUsers.baseUrl}$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${user.token}")
        val items = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }
    }
}
