/*
 * Drives the profile settings screen from the signed-in home screen under Robolectric. The test
 * signs a user in, opens settings through the profile tab and checks the row titles and their
 * order. It then taps the first row and expects the reset-password screen to start. It taps the
 * second row, confirms the dialog, and expects no stored session, a stop of the messaging
 * foreground service and a task-clearing start of the intro screen while settings finishes.
 */
package com.rennetro.app.ui.profile

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.model.MessagingForegroundService
import com.rennetro.app.ui.info.Screens
import com.rennetro.app.ui.intro.IntroActivity
import com.rennetro.app.ui.login.LoginSuccessPlaceholderActivity
import com.rennetro.app.ui.login.ResetPasswordPlaceholderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SettingsScreenTest {
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopStream() = FriendChatRealtimeService.stop()

    @Test
    fun changePasswordOpensTheResetScreenAndLogOutReturnsToTheWelcomeScreenWithNoSession() {
        // A session must exist here, because the logout step below asserts that it is gone
        // afterwards.
        TestUsers.signIn()
        val home = Screens.start(LoginSuccessPlaceholderActivity::class.java)
        home.findViewById<View>(R.id.tabProfile).performClick()
        home.findViewById<View>(R.id.itemProfileSettings).performClick()
        val settings = Screens.follow(home, SettingsActivity::class.java)
        val rows = Screens.rows(settings.findViewById<RecyclerView>(R.id.rvSettings))
        // The taps below pick rows by index, so this list also fixes which row each tap hits.
        assertEquals(listOf("修改密码", "退出登录"), rows.map { Screens.text(it, R.id.tvTitle) })

        rows[0].performClick()
        // nextStartedActivity takes the recorded intent off the queue, so the later peek sees only
        // the intent started by logout.
        assertEquals(ResetPasswordPlaceholderActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        rows[1].performClick()
        // Logout waits on this confirmation; without it none of the session, service or intro
        // checks would hold.
        Screens.confirmDialog()
        assertFalse(AuthSessionStore.hasActiveSession(app))
        assertEquals(MessagingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val next = shadowOf(settings).peekNextStartedActivity()
        // peekNextStartedActivity leaves the intent queued for the follow below, and CLEAR_TASK
        // means the home screen is not kept beneath the intro screen.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val intro = Screens.follow(settings, IntroActivity::class.java)
        assertFalse(intro.isFinishing) // the welcome screen, not home
        assertTrue(settings.isFinishing)
    }
}
