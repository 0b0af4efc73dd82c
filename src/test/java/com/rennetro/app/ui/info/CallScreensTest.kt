/*
 * Runs voice and video calls end to end: the caller's chat screen starts a call, the callee
 * receives it as a notification, and the tests check each screen's status text and the call record
 * each user keeps. Both users share this process, so the signed-in session decides whose device
 * the app is acting as. For that reason every helper signs in before it acts. listen must run for
 * whichever side should receive events before the other side acts. The realtime stream is stopped
 * after each test so that the next test opens it for its own user.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.FriendChatRealtimeService
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Voice and video calls between two users of the stand-ins. Both devices are this one process: the
 * realtime stream (one per process) listens for the side that the test is waiting on.
 */
@RunWith(AppTestRunner::class)
class CallScreensTest {
    /**
     * app and repo are getters, so each use reads the current test application and builds a
     * repository against TestUsers.baseUrl.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = FriendChatRepository(TestUsers.baseUrl)

    @After
    fun stopStream() = FriendChatRealtimeService.stop()

    /**
     * The last user saved here is the one the screens and repository calls act for, because both
     * devices share this process.
     */
    private fun signIn(user: TestUsers.User) = AuthSessionStore.save(app, user.token, user.id)

    /** [user]'s device listens on the realtime stream, open once a text from [other] arrives through it. */
    private fun listen(user: TestUsers.User, other: TestUsers.User) {
        signIn(user)
        FriendChatRealtimeService.start(app)
        // The conversation is ensured with other's token, so it exists for other and the probe
        // text can be sent into it.
        val conversationId = repo.ensureConversation(app, other.token, other.id, user.id).getOrThrow()
        // The probe carries other.id, so each pair of users polls for its own text.
        val probe = "在吗 ${other.id}"
        var polls = 0
        Screens.waitUntil("the realtime stream") {
            val arrived = repo.loadMessagesCached(app, user.id, conversationId).any { it.text == probe }
            // polls grows only while the text is missing, so the probe is sent on polls 0, 10, 20
            // and so on; resending covers a text that was sent before the stream opened.
            if (!arrived && polls++ % 10 == 0) repo.sendText(app, other.token, other.id, conversationId, user.id, probe).getOrThrow()
            arrived
        }
    }

    /** [caller] opens the chat with [callee] and taps a call action; returns the call screen. */
    private fun <T : android.app.Activity> call(caller: TestUsers.User, callee: TestUsers.User, action: Int, screen: Class<T>): T {
        signIn(caller)
        // "Callee" is only the display name the chat screen is given.
        val chat = Screens.start(FriendChatActivity::class.java, FriendChatActivity.createIntent(app, callee.id, "Callee"))
        chat.findViewById<View>(R.id.btnPlus).performClick()
        chat.findViewById<View>(action).performClick()
        // Waits until the chat has started some activity; follow then opens that intent as the
        // requested screen class.
        Screens.waitUntil("the call screen") { shadowOf(chat).peekNextStartedActivity() != null }
        return Screens.follow(chat, screen)
    }

    /** [caller] rings [callee], whose device listens; returns the caller's screen once it is in its channel. */
    private fun voiceCall(caller: TestUsers.User, callee: TestUsers.User): AudioCallActivity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // listen leaves the callee signed in with the stream open for the callee; call then
        // switches the session to the caller for the chat screen.
        listen(callee, caller)
        val outgoing = call(caller, callee, R.id.actionVoiceCall, AudioCallActivity::class.java)
        Screens.waitUntil("the caller in the channel") { text(outgoing, R.id.tvCallStatus) == "等待接听…" }
        return outgoing
    }

    /** The incoming-call notification on the callee's device, once it shows. */
    private fun ringing(): Notification {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Screens.waitUntil("the incoming-call notification") { notifications.allNotifications.isNotEmpty() }
        // single() fails unless exactly one notification is showing, so each test expects one
        // incoming call and nothing else.
        return notifications.allNotifications.single()
    }

    /** [callee] opens the ringing notification's full-screen screen. */
    private fun answerScreen(callee: TestUsers.User, notification: Notification): IncomingCallActivity {
        signIn(callee)
        // Robolectric keeps the intent behind the full-screen PendingIntent; starting it directly
        // opens what the notification would show.
        return Screens.start(IncomingCallActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent)
    }

    /** The call record [user] holds locally for the conversation with [peer]. */
    private fun callRecord(user: TestUsers.User, peer: TestUsers.User): JSONObject? {
        val conversationId = repo.ensureConversation(app, user.token, user.id, peer.id).getOrThrow()
        // The first message of type "call" holds the record as JSON text, which the tests read for
        // status, direction and mediaMode.
        return repo.loadMessagesCached(app, user.id, conversationId).firstOrNull { it.msgType == "call" }?.let { JSONObject(it.text) }
    }

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun voiceCallRingsThePeerIsAcceptedAndBothSidesStoreItsRecord() {
        val caller = TestUsers.byPhone()
        val callee = TestUsers.byPhone()
        val outgoing = voiceCall(caller, callee)

        val notification = ringing()
        assertEquals("语音来电", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val incoming = answerScreen(callee, notification)
        assertEquals("语音来电…", text(incoming, R.id.tvCallStatus))
        incoming.findViewById<View>(R.id.btnAccept).performClick()
        Screens.waitUntil("both ends connected") {
            // "00:00" on both screens means each call timer has started, which is how connection
            // is detected.
            text(outgoing, R.id.tvCallStatus) == "00:00" && text(incoming, R.id.tvCallStatus) == "00:00"
        }
        assertEquals(View.VISIBLE, incoming.findViewById<View>(R.id.layoutActiveCall).visibility)

        // The mute and speaker labels change on the click itself, so these asserts need no wait.
        outgoing.findViewById<View>(R.id.btnMic).performClick()
        assertEquals("已静音", text(outgoing, R.id.tvMicLabel))
        outgoing.findViewById<View>(R.id.btnSpeaker).performClick()
        assertEquals("免提", text(outgoing, R.id.tvSpeakerLabel))

        outgoing.findViewById<View>(R.id.btnHangup).performClick()
        Screens.waitUntil("the callee told") { text(incoming, R.id.tvCallStatus) == "对方已挂断" }
        // The callee's screen hangs up itself a moment later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The records are written after the hangup, so the test waits for both instead of reading
        // them at once.
        Screens.waitUntil("both call records") { callRecord(caller, callee) != null && callRecord(callee, caller) != null }
        // The same call is "outgoing" for the caller and "incoming" for the callee; both records
        // end as "ended" with mode "audio".
        assertEquals(listOf("ended", "outgoing", "audio"), callRecord(caller, callee)!!.let { listOf(it["status"], it["direction"], it["mediaMode"]) })
        assertEquals(listOf("ended", "incoming", "audio"), callRecord(callee, caller)!!.let { listOf(it["status"], it["direction"], it["mediaMode"]) })
    }

    @Test
    fun acceptedVideoCallIsHandedToTheVideoScreen() {
        val caller = TestUsers.byPhone()
        val callee = TestUsers.byPhone()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        listen(callee, caller)
        val outgoing = call(caller, callee, R.id.actionVideoCall, VideoCallActivity::class.java)
        // The video screen's waiting text differs from the audio screen's "等待接听…".
        Screens.waitUntil("the caller in the channel") { text(outgoing, R.id.tvCallStatus) == "等待对方加入…" }

        val incoming = answerScreen(callee, ringing())
        assertEquals("视频来电…", text(incoming, R.id.tvCallStatus))
        incoming.findViewById<View>(R.id.btnAccept).performClick()
        // Accepting a video call hands the call to a new VideoCallActivity and finishes the
        // incoming screen, as the next assert checks.
        val answered = Screens.follow(incoming, VideoCallActivity::class.java)
        assertTrue(incoming.isFinishing)
        Screens.waitUntil("both video screens connected") {
            outgoing.findViewById<View>(R.id.layoutBigVideo).visibility == View.VISIBLE &&
                answered.findViewById<View>(R.id.layoutBigVideo).visibility == View.VISIBLE
        }
        // The callee's timer starts at "00:00" once the big video layout shows.
        assertEquals("00:00", text(answered, R.id.tvCallTimer))

        outgoing.findViewById<View>(R.id.btnCamera).performClick()
        assertEquals("摄像头已关闭", text(outgoing, R.id.tvCameraStatus))
        // Once the camera is off, switching cameras is disabled.
        assertFalse(outgoing.findViewById<View>(R.id.btnSwitchCamera).isEnabled)
        // This time the callee hangs up, so the waiting side is the caller.
        answered.findViewById<View>(R.id.btnHangup).performClick()
        Screens.waitUntil("the caller told") { text(outgoing, R.id.tvCallStatus) == "对方已挂断" }
    }

    @Test
    fun declinedCallEndsAsRejectedForTheCaller() {
        val caller = TestUsers.byPhone()
        val callee = TestUsers.byPhone()
        val outgoing = voiceCall(caller, callee)
        val notification = ringing()

        // Now the caller's device listens; the callee taps 拒绝 on the notification.
        listen(caller, callee)
        signIn(callee)
        // single fails unless the notification has exactly one action titled "拒绝".
        val decline = notification.actions.single { it.title == "拒绝" }
        // Sending the PendingIntent does what tapping the action would, while the callee is the
        // signed-in user.
        decline.actionIntent.send()
        Screens.waitUntil("the caller told") { text(outgoing, R.id.tvCallStatus) == "对方已拒绝" }
        Screens.waitUntil("both call records") { callRecord(caller, callee) != null && callRecord(callee, caller) != null }
        // Both sides record the declined call as "rejected".
        assertEquals("rejected", callRecord(caller, callee)!!["status"])
        assertEquals("rejected", callRecord(callee, caller)!!["status"])
    }

    @Test
    fun secondCallWhileOneIsOpenIsRefused() {
        val caller = TestUsers.byPhone()
        val callee = TestUsers.byPhone()
        val other = TestUsers.byPhone()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The callee is already on a call with someone else.
        val busy = repo.ensureConversation(app, other.token, other.id, callee.id).getOrThrow()
        // Opens a call session from other to callee on the server directly, with no screen
        // involved, so the callee is already busy before the caller rings.
        val open = repo.createCallSessionRaw(other.token, other.id, busy, "audio").getString("sessionId")

        val outgoing = call(caller, callee, R.id.actionVoiceCall, AudioCallActivity::class.java)
        // The server refuses the second call, and the screen reports this in a toast before
        // finishing.
        Screens.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "呼叫失败: 已有进行中的通话" }
        assertTrue(outgoing.isFinishing)
        // The open call is left as it was.
        assertTrue(repo.fetchCallRtcAuth(callee.token, callee.id, open).isSuccess)
    }
}
