/*
 * Drives the home screen, LoginSuccessPlaceholderActivity, with users created on the test backend.
 * One test follows a friend's messages over the realtime stream into a conversation row and the
 * info tab badge, including a message missed while the stream was down. It then pins, mutes and
 * removes that row through its long-press menu and checks the friend setting on the backend. The
 * other tests check that each assistant and profile row starts its screen, that help opens a chat
 * the support account receives, and that a new avatar is uploaded byte for byte.
 */
package com.rennetro.app.ui.login

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.ResetPasswordRepository
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.ui.assistant.ContractReviewActivity
import com.rennetro.app.ui.assistant.EditFileActivity
import com.rennetro.app.ui.assistant.MeetingMinutesActivity
import com.rennetro.app.ui.assistant.ReminderTasksActivity
import com.rennetro.app.ui.assistant.TrainingAssistantActivity
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.info.FavoriteListActivity
import com.rennetro.app.ui.info.FriendChatActivity
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.info.Screens
import com.rennetro.app.ui.profile.AvatarCaptureActivity
import com.rennetro.app.ui.profile.BillingCenterActivity
import com.rennetro.app.ui.profile.CurrentProfileRepository
import com.rennetro.app.ui.profile.MyQrActivity
import com.rennetro.app.ui.profile.PersonBusinessCardActivity
import com.rennetro.app.ui.profile.SettingsActivity
import com.rennetro.stub.BackendServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class HomeScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as RenneTroApp
    private val baseUrl get() = TestUsers.baseUrl

    /**
     * Stops the realtime stream that app.onCreate opens, so it does not keep running after the
     * test.
     */
    @After
    fun stopStream() = FriendChatRealtimeService.stop()

    private fun home() = Screens.start(LoginSuccessPlaceholderActivity::class.java)

    /** Long-presses the conversation row at [index] and picks [label] from its menu. */
    private fun choose(list: RecyclerView, index: Int, label: String) {
        Screens.rows(list)[index].performLongClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Menu items are matched by toString(); first() throws if no item has the label, so a
        // renamed menu entry fails here.
        val item = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == label }
        // performItemClick with a null view runs the list's item listener for that position, as a
        // tap would.
        menu.performItemClick(null, item, 0)
    }

    @Test
    fun aFriendsMessageMakesARowWithItsUnreadCountThatPinMuteAndRemoveActOn() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        TestUsers.befriend(friend, me)
        app.onCreate() // the process starts with the session, which opens the realtime stream
        val home = home()
        val contacts = home.findViewById<RecyclerView>(R.id.rvContactsList)
        Screens.waitUntil("the contacts") { Screens.rows(contacts).size == 3 } // new friends, "T", the friend
        val list = home.findViewById<RecyclerView>(R.id.rvInfoList)
        // Before any message the list holds one row, titled Mool, which stays first; the friend's
        // row later appears below it at index 1.
        assertEquals(listOf("Mool"), Screens.rows(list).map { Screens.text(it, R.id.tvTitle) })

        val repo = FriendChatRepository(baseUrl)
        // The conversation is created from the friend's side, as the sender.
        val conversationId = repo.ensureConversation(app, friend.token, friend.id, me.id).getOrThrow()
        // The friend's read receipts reach this device once its stream is open.
        var changes = 0
        // Counts the conversation-list broadcasts raised by the stream, to tell when the stream is
        // up.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { changes++ }
        }
        ContextCompat.registerReceiver(app, receiver, IntentFilter(FriendChatRealtimeService.ACTION_IM_CONVERSATION_LIST_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Each poll marks the conversation read again, about every 20 ms, until a read receipt is
        // broadcast; only then is the stream known to be open, so the message sent next is not
        // missed.
        Screens.waitUntil("the stream") { repo.markConversationRead(app, friend.token, friend.id, conversationId); changes > 0 }
        repo.sendText(app, friend.token, friend.id, conversationId, me.id, "晚上好").getOrThrow()
        Screens.waitUntil("the friend's row") { Screens.rows(list).size == 2 && Screens.text(Screens.rows(list)[1], R.id.tvPreview) == "晚上好" }
        val row = Screens.rows(list)[1]
        assertEquals("Test User", Screens.text(row, R.id.tvTitle))
        assertEquals("晚上好", Screens.text(row, R.id.tvPreview))
        // One unread message shows as 1, both on the row and on the info tab badge.
        assertEquals("1", Screens.text(row, R.id.unreadDot))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.infoTabBadgeWrap).visibility)
        assertEquals("1", home.findViewById<TextView>(R.id.tvInfoTabBadge).text.toString())

        // A message sent while the stream is down comes with the next one announced.
        FriendChatRealtimeService.stop()
        repo.sendText(app, friend.token, friend.id, conversationId, me.id, "在吗").getOrThrow()
        FriendChatRealtimeService.start(app)
        // The counter is reset so the wait below sees a receipt from the new stream, not one
        // counted before the stop.
        changes = 0
        Screens.waitUntil("the stream again") { repo.markConversationRead(app, friend.token, friend.id, conversationId); changes > 0 }
        repo.sendText(app, friend.token, friend.id, conversationId, me.id, "看到请回").getOrThrow()
        Screens.waitUntil("the next message") { Screens.text(Screens.rows(list)[1], R.id.tvPreview) == "看到请回" }
        // Three unread: the first message, the one sent while the stream was down, and this one,
        // so the missed message was counted too.
        assertEquals("3", Screens.text(Screens.rows(list)[1], R.id.unreadDot))

        choose(list, 1, "置顶")
        // A pinned row shows as an activated card.
        Screens.waitUntil("the pin") { Screens.rows(list)[1].findViewById<View>(R.id.cardContainer).isActivated }
        choose(list, 1, "开启免打扰")
        // A muted row's dot shows no count.
        Screens.waitUntil("the muted dot") { Screens.text(Screens.rows(list)[1], R.id.unreadDot).isEmpty() }
        val setting = ContactsRepository(baseUrl).fetchFriendSetting(me.token, me.id, friend.id).getOrThrow()
        // Both choices reach the backend as this user's setting for the friend.
        assertTrue(setting.isPinned && setting.isMuted)

        choose(list, 1, "删除会话")
        // Removing the conversation leaves only the first row.
        Screens.waitUntil("the removal") { Screens.rows(list).size == 1 }
    }

    @Test
    fun eachAssistantAndProfileRowOpensItsScreen() {
        TestUsers.signIn()
        val home = home()
        // Each map pairs a row's view id with the screen its tap must start; mapOf keeps this
        // order.
        val assistantRows = mapOf(
            R.id.aiAssistantContractReviewRow to ContractReviewActivity::class.java,
            R.id.aiAssistantEditFileRow to EditFileActivity::class.java,
            R.id.aiAssistantMeetingMinutesRow to MeetingMinutesActivity::class.java,
            R.id.aiAssistantReminderRow to ReminderTasksActivity::class.java,
            R.id.aiAssistantTrainingAssistantRow to TrainingAssistantActivity::class.java,
        )
        val profileRows = mapOf(
            R.id.itemProfileMyQr to MyQrActivity::class.java,
            R.id.itemProfileBusinessCard to PersonBusinessCardActivity::class.java,
            R.id.itemProfileFavorites to FavoriteListActivity::class.java,
            R.id.itemProfileBilling to BillingCenterActivity::class.java,
            R.id.itemProfileSettings to SettingsActivity::class.java,
        )
        // Each tab is opened before its rows are tapped, as a user would do.
        for ((tab, rows) in listOf(R.id.tabAi to assistantRows, R.id.tabProfile to profileRows)) {
            home.findViewById<View>(tab).performClick()
            for ((row, screen) in rows) {
                home.findViewById<View>(row).performClick()
                // Only the started class is checked; the target screens are not created.
                assertEquals(screen.name, shadowOf(home).nextStartedActivity?.component?.className)
            }
        }
    }

    @Test
    fun helpAndSupportOpensTheChatWithTheSupportAccountWhichGetsWhatIsTyped() {
        val me = TestUsers.signIn()
        val home = home()
        home.findViewById<View>(R.id.tabProfile).performClick()
        shadowOf(home).clearNextStartedActivities() // the home's own start asks for permissions
        home.findViewById<View>(R.id.itemProfileHelp).performClick()
        // The support chat opens only after background work, so the test waits for a start instead
        // of reading it at once.
        Screens.waitUntil("the support chat") { shadowOf(home).peekNextStartedActivity() != null }
        val chat = Screens.follow(home, FriendChatActivity::class.java)
        assertEquals("RenneTro 客服", chat.findViewById<TextView>(R.id.tvTitle).text.toString())
        chat.findViewById<EditText>(R.id.etMessage).setText("你好，我需要帮助")
        chat.findViewById<View>(R.id.btnSend).performClick()

        // Support signs in as its password is first set: by a reset with an e-mail code.
        val email = BackendServer.SUPPORT_EMAIL
        val reset = ResetPasswordRepository(baseUrl)
        reset.sendEmailResetCode(email).getOrThrow()
        // The code is read from the backend's account records, where it was logged when the code
        // was sent.
        val ticket = reset.verifyEmailCode(email, BackendServer.startShared().accounts.lastCode("email", email, "reset")).getOrThrow()
        val signedIn = reset.resetPasswordByEmail(ticket, "Supp0rt-Passw0rd").getOrThrow()
        // The reset returns a session, which becomes the support user for the repository calls
        // below.
        val support = TestUsers.User(signedIn.accessToken!!, signedIn.userId, email)
        val repo = FriendChatRepository(baseUrl)
        val conversationId = repo.ensureConversation(app, support.token, support.id, me.id).getOrThrow()
        // Each poll syncs the support account's messages from the backend into its cache and then
        // looks for the typed text, so the wait ends once the send has reached the backend.
        Screens.waitUntil("the message at support") {
            repo.syncMessages(app, support.token, support.id, conversationId, me.id, null, false).getOrThrow()
            repo.loadMessagesCached(app, support.id, conversationId).any { it.text == "你好，我需要帮助" }
        }
    }

    @Test
    fun aNewAvatarIsStoredOnTheBackendAndShown() {
        val me = TestUsers.signIn()
        val home = home()
        home.findViewById<View>(R.id.tabProfile).performClick()
        val initial = home.findViewById<TextView>(R.id.tvProfileAvatarInitial)
        Screens.waitUntil("the profile") { home.findViewById<TextView>(R.id.tvProfileName).text.toString() == "Test User" }
        assertEquals(View.VISIBLE, initial.visibility)

        home.findViewById<View>(R.id.profileAvatarWrap).performClick()
        // The avatar row starts the capture screen for a result; its request intent is kept so the
        // test can answer it.
        val capture = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(AvatarCaptureActivity::class.java.name, capture.component?.className)
        // The capture screen hands back the path of the photo it took.
        val bytes = ByteArrayOutputStream().also {
            // A 64 by 64 image filled with one colour and saved as PNG; these exact bytes are
            // compared with what the backend stores.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val photo = File(app.cacheDir, "avatar_capture.jpg").apply { writeBytes(bytes) }
        // Hands back the result the capture screen would give, with the photo's path in the extra.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra(AvatarCaptureActivity.EXTRA_PHOTO_PATH, photo.path))

        // Once an image is shown, the initial letter is hidden.
        Screens.waitUntil("the new avatar") { initial.visibility == View.GONE }
        val avatarUrl = CurrentProfileRepository(baseUrl).fetchCurrentUserProfile(me.token).getOrThrow().avatarUrl
        // The avatar URL is relative, so it is joined to the base URL; the session goes in the
        // lc_session cookie.
        val stored = URL(baseUrl + avatarUrl).openConnection().apply { setRequestProperty("Cookie", "lc_session=${me.token}") }
        // Equal bytes show that the photo was uploaded exactly as written.
        assertArrayEquals(bytes, stored.getInputStream().use { it.readBytes() })
    }
}
