/*
 * Tests what the launcher screen does depending on whether a session is stored. Without one it
 * stays as the welcome screen: its WeChat button only shows a toast, and its account button asks
 * for agreement through a dialog before opening password sign-in. With a session, restarting the
 * app starts the messaging service and announces the unread count, and the launcher finishes and
 * opens home.
 */
package com.rennetro.app.ui.intro

import android.view.View
import android.widget.Button
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.TestUsers
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.model.MessagingForegroundService
import com.rennetro.app.ui.info.FriendChatUnreadBadgeCoordinator
import com.rennetro.app.ui.info.Screens
import com.rennetro.app.ui.login.LoginSuccessPlaceholderActivity
import com.rennetro.app.ui.login.PasswordSignInActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class LauncherTest {
    private val app get() = RuntimeEnvironment.getApplication() as RenneTroApp

    /**
     * Stops the realtime stream after each test, since app.onCreate with a stored session can open
     * it.
     */
    @After
    fun stopStream() = FriendChatRealtimeService.stop()

    @Test
    fun withoutASessionTheLauncherShowsTheWelcomeScreen() {
        val intro = Screens.start(IntroActivity::class.java)
        // Without a session the launcher stays open.
        assertFalse(intro.isFinishing)
        assertEquals("账号登录", intro.findViewById<Button>(R.id.btnAccountLogin).text.toString())

        intro.findViewById<View>(R.id.btnWechatLogin).performClick()
        assertEquals(app.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast())

        // Login waits for the agreement, which the dialog asks for.
        intro.findViewById<View>(R.id.btnAccountLogin).performClick()
        Screens.confirmDialog()
        Screens.follow(intro, PasswordSignInActivity::class.java)
    }

    @Test
    fun withAStoredSessionTheAppStartsItsServicesAndTheLauncherOpensHome() {
        TestUsers.signIn()
        app.onCreate() // the process starts again with the stored session

        // The first service started is the messaging foreground service.
        assertEquals(MessagingForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == FriendChatUnreadBadgeCoordinator.ACTION_UNREAD_COUNT_CHANGED })
        val intro = Screens.start(IntroActivity::class.java)
        // With a session the launcher finishes itself and hands over to home.
        assertTrue(intro.isFinishing)
        Screens.follow(intro, LoginSuccessPlaceholderActivity::class.java)
    }
}
