/*
 * Checks the app's push handling against the push SDK classes and the shared backend server. The
 * first test clears the manager's registration flag, runs the application's onCreate again and
 * polls until the backend stores the device id that the push service holds. It then signs in a
 * second user and expects the home screen to register the device for them as well. The second test
 * broadcasts a notification push, idles the main looper so the receiver posts it, and fires the
 * notification's tap intent. It then follows the router activity to the chat screen it starts.
 */
package com.rennetro.app.ui.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.TestUsers
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.model.push.AliyunAndroidPushManager
import com.rennetro.app.ui.info.FriendChatActivity
import com.rennetro.app.ui.info.Screens
import com.rennetro.app.ui.login.LoginSuccessPlaceholderActivity
import com.rennetro.stub.BackendServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication() as RenneTroApp

    @After
    fun stopStream() = FriendChatRealtimeService.stop()

    /** The stand-in's record of the user, read as text: the stand-in's org.json is not the sandbox's. */
    private fun storedUser(id: String) =
        JSONObject((BackendServer.startShared().accounts.users as Map<*, *>)[id].toString())

    @Test
    fun registrationAtStartPostsTheDeviceIdToTheBackend() {
        val me = TestUsers.signIn()
        // Registration happens once per process; each test stands for a fresh install.
        AliyunAndroidPushManager::class.java.getDeclaredField("registerSucceeded").apply { isAccessible = true }
            .setBoolean(null, false)
        // With the flag cleared, onCreate repeats the start-up registration;
        // CloudPushService.register answers on its own thread, so the device id is polled for
        // below rather than read at once.
        app.onCreate()
        Screens.waitUntil("the device on the backend") { storedUser(me.id).has("pushDeviceId") }
        // The device id is made once and kept in preferences, so the backend value must equal what
        // the service reports for this install.
        assertEquals(PushServiceFactory.getCloudPushService().deviceId, storedUser(me.id).getString("pushDeviceId"))

        // Another user signs in on the same running app: the home screen ties the device to them too.
        val next = TestUsers.signIn()
        // Only the home screen is started here, with no second onCreate, so any id on the next
        // user's record comes from that screen.
        Screens.start(LoginSuccessPlaceholderActivity::class.java)
        Screens.waitUntil("the device on the next user") { storedUser(next.id).has("pushDeviceId") }
    }

    @Test
    fun aTappedChatMessagePushOpensThatChat() {
        TestUsers.signIn()
        // These keys travel as the JSON string in "extraMap", which MessageReceiver parses into a
        // string map before onNotification.
        val extras = JSONObject().put("type", "im_message").put("senderId", "u-ann").put("senderName", "Ann")
            .put("conversationId", "c-ann")
        // Type "notification" sends the broadcast down the onNotification branch, which posts a
        // system notification only when showNotificationNow returns true.
        app.sendBroadcast(
            Intent(MessageReceiver.ACTION_RECEIVE).setPackage(app.packageName)
                .putExtra("type", "notification").putExtra("msgId", "m-1").putExtra("title", "Ann")
                .putExtra("summary", "你好").putExtra("extraMap", extras.toString())
                .putExtra("channelId", app.getString(R.string.aliyun_push_android_notification_channel_id))
        )
        // Idling the main looper delivers the broadcast, so the notification is posted before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // single fails if no notification, or more than one, has the title "Ann".
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "Ann" }

        // The content intent is a broadcast of ACTION_NOTIFICATION_OPENED carrying every extra of
        // the push, so idling again hands it to the app's receiver.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val router = shadowOf(app).nextStartedActivity
        // The router is started with the recorded intent, so it receives the push extras it routes
        // on.
        val routed = Screens.start(AliyunPushRouterActivity::class.java, router)
        val chat = shadowOf(routed).nextStartedActivity
        assertEquals(FriendChatActivity::class.java.name, chat.component?.className)
        // The chat intent must carry senderId as the friend id and conversationId as the
        // conversation id.
        assertEquals("u-ann", chat.getStringExtra("extra_friend_id"))
        assertEquals("c-ann", chat.getStringExtra("extra_conversation_id"))
    }
}
