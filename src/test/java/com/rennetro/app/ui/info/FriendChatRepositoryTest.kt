/*
 * Exercises FriendChatRepository end to end with users created through TestUsers against the
 * server at AuthBackendConfig.baseUrl. One side calls the repository to send, the other syncs into
 * its local cache, and assertions read the cached messages, conversation previews and unread
 * counts. Alongside text it covers quotes, media upload, revoke, read marks, local removal,
 * search, call sessions and reminders. Each test starts from pair(), which also checks that both
 * users resolve the same conversation id.
 */
package com.rennetro.app.ui.info

import android.net.Uri
import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Two users of the sign-in stand-in talk through the repository and the IM stand-in. */
@RunWith(AppTestRunner::class)
class FriendChatRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds a new repository from the configured base URL.
     */
    private val repo get() = FriendChatRepository(AuthBackendConfig.baseUrl(context))

    private fun signUp() = TestUsers.byPhone()

    /** Two users and their conversation id, which both sides must agree on. */
    private fun pair(): Triple<TestUsers.User, TestUsers.User, String> {
        // Each test gets two newly created users, so no test sees another test's messages.
        val a = signUp()
        val b = signUp()
        val conversationId = repo.ensureConversation(context, a.token, a.id, b.id).getOrThrow()
        assertEquals(conversationId, repo.ensureConversation(context, b.token, b.id, a.id).getOrThrow())
        return Triple(a, b, conversationId)
    }

    private fun send(from: TestUsers.User, to: TestUsers.User, conversationId: String, text: String) =
        repo.sendText(context, from.token, from.id, conversationId, to.id, text).getOrThrow()

    /**
     * afterSeq null syncs from the start of the conversation; the peer id is passed as null here.
     */
    private fun sync(user: TestUsers.User, conversationId: String, afterSeq: Long? = null) =
        repo.syncMessages(context, user.token, user.id, conversationId, null, afterSeq, false).getOrThrow()

    /**
     * The receiver's cached copy must keep the sender's msgId, be incoming and name the sender as
     * peer, while the sender's own cached copy is outgoing.
     */
    @Test
    fun textSentByOneSideReachesTheOtherAfterSync() {
        val (a, b, conversationId) = pair()
        val sent = send(a, b, conversationId, "你好")

        sync(b, conversationId)
        val received = repo.loadMessagesCached(context, b.id, conversationId).single()
        assertEquals(sent.msgId, received.msgId)
        assertEquals("你好", received.text)
        assertFalse(received.isOutgoing)
        assertEquals(a.id, received.peerUserId)
        assertTrue(repo.loadMessagesCached(context, a.id, conversationId).single().isOutgoing)
    }

    /**
     * build folds the quote into the message text and parse on the receiving side must recover
     * both the body and the equal Quote, while the conversation preview shows only the body.
     */
    @Test
    fun quotedTextKeepsItsQuoteAndPreviewsItsBody() {
        val (a, b, conversationId) = pair()
        val quote = FriendChatTextContent.Quote("m1", "Alice", "明天见")
        send(a, b, conversationId, FriendChatTextContent.build("好的", quote))

        sync(b, conversationId)
        val message = repo.loadMessagesCached(context, b.id, conversationId).single()
        val parsed = FriendChatTextContent.parse(message.msgType, message.text)
        assertEquals("好的", parsed.bodyText)
        assertEquals(quote, parsed.quote)
        assertEquals("好的", repo.cachedConversationPreviews(context, b.id, 50).single { it.conversationId == conversationId }.summary.previewText)
    }

    @Test
    fun imageAndFileAreStoredLocallyFirstThenUploadedForThePeer() {
        val (a, b, conversationId) = pair()
        // Values cycle through 0 to 250, so the 2048 bytes are not a plain repeat of 0 to 255.
        val bytes = ByteArray(2048) { (it % 251).toByte() }
        val source = File(context.cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        var localRow: FriendChatMessage? = null
        // clientMsgId carries System.nanoTime so each run uses a distinct id. onLocalInserted
        // captures the sender's cached row as soon as it is inserted.
        val image = repo.sendImage(
            context, a.token, a.id, conversationId, b.id, Uri.fromFile(source), clientMsgId = "img-${System.nanoTime()}",
            onLocalInserted = { localRow = repo.loadMessagesCached(context, a.id, conversationId).single() },
        ).getOrThrow()
        // The captured row is a local draft with serverSeq 0, while the returned message has a
        // positive serverSeq once upload and send are done.
        assertTrue(localRow!!.isLocalDraft)
        assertEquals(0L, localRow!!.serverSeq)
        assertTrue(image.serverSeq > 0)
        val own = FriendChatMediaModels.parseImagePayload(image.text)!!
        // The sender's own payload keeps both the local copy's path and the uploaded URL.
        assertNotNull(own.localPath)
        assertNotNull(own.fileUrl)

        // The same source bytes are sent again as a file with an explicit name and MIME type.
        val file = repo.sendFile(context, a.token, a.id, conversationId, b.id, Uri.fromFile(source), "报告.pdf", "application/pdf").getOrThrow()

        sync(b, conversationId)
        val received = repo.loadMessagesCached(context, b.id, conversationId)
        val peerImage = FriendChatMediaModels.parseImagePayload(received.single { it.msgId == image.msgId }.text)!!
        // The peer's payload has no local path; downloading its fileUrl must return the original
        // bytes, and the file payload reports its name and all 2048 bytes.
        assertNull(peerImage.localPath)
        assertArrayEquals(bytes, URL(peerImage.fileUrl).readBytes())
        val peerFile = FriendChatMediaModels.parseFilePayload(received.single { it.msgId == file.msgId }.text)!!
        assertEquals("报告.pdf", peerFile.fileName)
        assertEquals(2048L, peerFile.fileBytes)
        assertArrayEquals(bytes, URL(peerFile.fileUrl).readBytes())
    }

    @Test
    fun onlyTheSenderRevokesAndThePeerSeesTheRevokedRow() {
        val (a, b, conversationId) = pair()
        val sent = send(a, b, conversationId, "发错了")
        sync(b, conversationId)

        // The peer's attempt fails with this error message. The sender's attempt returns the
        // message with msgType revoked.
        assertEquals("只能撤回自己的消息", repo.revokeMessage(context, b.token, b.id, conversationId, sent.msgId).exceptionOrNull()?.message)
        assertEquals("revoked", repo.revokeMessage(context, a.token, a.id, conversationId, sent.msgId).getOrThrow().msgType)
        // As the realtime service does on im_message: sync from just below the announced sequence.
        sync(b, conversationId, afterSeq = sent.serverSeq - 1)
        // The row the peer already had is replaced rather than duplicated: single() requires one
        // row, now revoked.
        assertEquals("revoked", repo.loadMessagesCached(context, b.id, conversationId).single().msgType)
    }

    @Test
    fun unreadCountFollowsIncomingMessagesUntilMarkedRead() {
        val (a, b, conversationId) = pair()
        // The count is taken relative to before, so unread from elsewhere does not matter. The
        // message b itself sends does not count, leaving before + 2.
        val before = repo.totalUnreadCount(context, b.id)
        send(a, b, conversationId, "一")
        send(a, b, conversationId, "二")
        send(b, a, conversationId, "三")
        sync(b, conversationId)
        assertEquals(before + 2, repo.totalUnreadCount(context, b.id))

        // markConversationRead answers 2 here, matching the two incoming messages it marks read,
        // and the total falls back to before.
        assertEquals(2L, repo.markConversationRead(context, b.token, b.id, conversationId).getOrThrow())
        assertEquals(before, repo.totalUnreadCount(context, b.id))
    }

    @Test
    fun removeLocalMessageDropsItFromCacheAndPreview() {
        val (a, b, conversationId) = pair()
        send(a, b, conversationId, "第一条")
        val last = send(a, b, conversationId, "第二条")
        assertEquals(2, repo.loadMessagesCached(context, a.id, conversationId).size)

        // After the last message is removed, the cache and the conversation preview both fall back
        // to the first message. A blank message id makes the call throw.
        repo.removeLocalMessage(context, a.id, conversationId, last.msgId, null)
        assertEquals(listOf("第一条"), repo.loadMessagesCached(context, a.id, conversationId).map { it.text })
        assertEquals("第一条", repo.cachedConversationPreviews(context, a.id, 50).single { it.conversationId == conversationId }.summary.previewText)
        assertTrue(runCatching { repo.removeLocalMessage(context, a.id, conversationId, " ", null) }.isFailure)
    }

    @Test
    fun searchFindsTextBodiesNewestFirst() {
        // The short sleeps keep the messages' times distinct, so the newest-first order is well
        // defined.
        val (a, b, conversationId) = pair()
        send(a, b, conversationId, "apple pie")
        Thread.sleep(5)
        send(a, b, conversationId, "banana")
        Thread.sleep(5)
        send(a, b, conversationId, FriendChatTextContent.build("Apple juice", FriendChatTextContent.Quote("x", "Bob", "banana")))

        // The match ignores case: "apple" finds both Apple entries and not "banana". The quoted
        // message comes back with its body alone as text, not its quote.
        val found = repo.searchTextMessages(context, a.id, conversationId, b.id, "apple")
        assertEquals(listOf("Apple juice", "apple pie"), found.map { it.text })
    }

    @Test
    fun secondCallIsRefusedWhileOneIsActiveAndTheEndedCallLeavesOneRecord() {
        val (a, b, conversationId) = pair()
        // createCallSessionRaw returns the server's JSON. A second session in the same
        // conversation is refused with code CALL_ALREADY_ACTIVE and the active session's id.
        val created = repo.createCallSessionRaw(a.token, a.id, conversationId, "audio")
        val sessionId = created.getString("sessionId")
        val refused = repo.createCallSessionRaw(b.token, b.id, conversationId, "video")
        assertEquals("CALL_ALREADY_ACTIVE", refused.optString("code"))
        assertEquals(sessionId, refused.optString("sessionId"))

        // After b answers, b's RTC credentials use the session id as channel and b's id as user.
        repo.answerCallSession(b.token, b.id, sessionId).getOrThrow()
        val auth = repo.fetchCallRtcAuth(b.token, b.id, sessionId).getOrThrow().getJSONObject("data")
        assertEquals(sessionId, auth.getString("channelId"))
        assertEquals(b.id, auth.getString("userId"))
        // Once the session ends its credentials are refused, and a new session in the same
        // conversation is accepted.
        repo.endCallSession(a.token, a.id, sessionId)
        assertTrue(repo.fetchCallRtcAuth(a.token, a.id, sessionId).isFailure)
        assertTrue(repo.createCallSessionRaw(a.token, a.id, conversationId, "audio").optBoolean("ok"))

        // Inserting the same call record twice leaves one cached message of type call with
        // duration 65.
        repeat(2) { repo.insertCallRecord(context, a.id, conversationId, b.id, sessionId, "ended", "outgoing", 65, "audio") }
        val record = repo.loadMessagesCached(context, a.id, conversationId).single()
        assertEquals("call", record.msgType)
        assertEquals(65, org.json.JSONObject(record.text).getInt("duration"))
    }

    @Test
    fun messageReminderNeedsThisDeviceRegisteredFirst() {
        val (a, b, conversationId) = pair()
        val sent = send(a, b, conversationId, "记得开会")
        // create receives only the context and params, so a's session is saved first for it to act
        // under.
        AuthSessionStore.save(context, a.token, a.id)
        val params = FriendChatReminderRemoteRepository.CreateParams(
            conversationId, sent.msgId, sent.serverSeq, sent.serverTimeMs, a.id, b.id, "text", "记得开会",
            System.currentTimeMillis() + 600_000,
        )
        // The reminder is set 600000 ms ahead. It is refused with this message until
        // ensureCurrentDeviceKeyRegistered has run for a, and scheduled afterwards.
        assertEquals("当前设备推送尚未完成注册，请稍后重试", FriendChatReminderRemoteRepository.create(context, params).exceptionOrNull()?.message)

        repo.ensureCurrentDeviceKeyRegistered(context, a.token, a.id)
        assertTrue(FriendChatReminderRemoteRepository.create(context, params).getOrThrow().scheduled)
    }
}
