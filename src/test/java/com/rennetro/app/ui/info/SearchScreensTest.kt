/*
 * Tests two search screens against the test backend: the chat-record search reached from a
 * contact's detail screen, and the home search over cached conversations. Each test builds real
 * users and messages through TestUsers and drives the screen with Screens. It then checks the rows
 * shown and the intent a tapped row starts, including the extras that pick the friend and, for
 * record search, the message.
 */
package com.rennetro.app.ui.info

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.contacts.FriendContactDetailActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SearchScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use builds a new repository against TestUsers.baseUrl.
     */
    private val chat get() = FriendChatRepository(TestUsers.baseUrl)
    private val contacts get() = ContactsRepository(TestUsers.baseUrl)

    /** Types into [field] and lets the screen's search delay pass. */
    private fun type(field: EditText, text: String) {
        field.setText(text)
        // idleFor moves the main looper's clock forward, which a plain idle() would not do, so
        // delayed work posted by the search can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun chatRecordSearchFindsAWordAndOpensTheChatAtThatMessage() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        TestUsers.befriend(me, friend)
        val meeting = TestUsers.sendText(me, friend, "明天下午三点开会")
        TestUsers.sendText(me, friend, "收到")
        // single() throws unless exactly one contact comes back, here the friend just added.
        val contact = contacts.fetchContacts(me.token, me.id).getOrThrow().single()
        val detail = Screens.start(FriendContactDetailActivity::class.java, FriendContactDetailActivity.createIntent(app, contact))

        detail.findViewById<View>(R.id.rowSearchChat).performClick()
        val search = Screens.follow(detail, SearchChatRecordActivity::class.java)
        val results = search.findViewById<RecyclerView>(R.id.rvResults)
        type(search.findViewById(R.id.etSearch), "三点")
        Screens.waitUntil("the match") { Screens.rows(results).size == 1 }
        // The row previews the whole message, not just the matched word.
        assertEquals("明天下午三点开会", Screens.text(Screens.rows(results)[0], R.id.tvPreview))

        type(search.findViewById(R.id.etSearch), "周末")
        // With no match the empty view is shown, and the list is laid out again to prove that it
        // holds no rows.
        Screens.waitUntil("no match") { search.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(0, Screens.rows(results).size)
        assertEquals("没有找到相关聊天记录", search.findViewById<TextView>(R.id.tvEmpty).text.toString())

        // Searching the first word again shows that results come back after an empty state.
        type(search.findViewById(R.id.etSearch), "三点")
        Screens.waitUntil("the match again") { Screens.rows(results).size == 1 }
        Screens.rows(results)[0].performClick()
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(FriendChatActivity::class.java.name, opened.component?.className)
        assertEquals(friend.id, opened.getStringExtra("extra_friend_id"))
        // The chat opens at the matched message: its id travels with the friend's id, and it is
        // the first message sent, not the later reply.
        assertEquals(meeting.msgId, opened.getStringExtra("extra_message_id"))
    }

    @Test
    fun homeSearchFindsAConversationByNameAndOpensIt() {
        val me = TestUsers.signIn()
        val phoneFriend = TestUsers.byPhone()
        val mailFriend = TestUsers.byEmail()
        // Both friends message me, so each has a conversation for the search to find.
        listOf(phoneFriend, mailFriend).forEach { TestUsers.befriend(me, it); TestUsers.sendText(it, me, "你好") }
        // What the home screen does on entering: the friends and the conversation list are fetched and cached.
        contacts.persistContacts(app, me.id, contacts.fetchContacts(me.token, me.id).getOrThrow())
        chat.catchUpConversationsOnForeground(app, me.token, me.id, "home_enter")

        val search = Screens.start(InfoSearchActivity::class.java, InfoSearchActivity.createIntent(app))
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Before anything is typed, every cached conversation is listed, here two.
        assertEquals(2, Screens.rows(list).size)
        type(search.findViewById(R.id.etSearch), "mail")
        // Typing mail leaves only the e-mail friend's row, titled by name and previewing the last
        // message.
        Screens.waitUntil("the match") { Screens.rows(list).size == 1 }
        assertEquals("Mail User", Screens.text(Screens.rows(list)[0], R.id.tvTitle))
        assertEquals("你好", Screens.text(Screens.rows(list)[0], R.id.tvPreview))

        Screens.rows(list)[0].performClick()
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(FriendChatActivity::class.java.name, opened.component?.className)
        assertEquals(mailFriend.id, opened.getStringExtra("extra_friend_id"))

        type(search.findViewById(R.id.etSearch), "nobody")
        Screens.waitUntil("no match") {
            // Here the empty view and an empty list must hold together before the wait ends.
            search.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE && Screens.rows(list).isEmpty()
        }
    }
}
