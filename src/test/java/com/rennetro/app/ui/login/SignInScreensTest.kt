/*
 * Signs in through the real sign-in screens against the shared test backend: password by e-mail,
 * SMS code, a password reset, and a refused account and password. Codes are read from the
 * backend's account records instead of a phone. Each success is judged by home being started and
 * the stored session naming the user.
 */
package com.rennetro.app.ui.login

import android.app.Activity
import android.view.View
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.LoginAuthRepository
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.ui.info.Screens
import com.rennetro.stub.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SignInScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shared backend's account records, where sent codes are looked up by channel, address and
     * scene.
     */
    private val accounts get() = BackendServer.startShared().accounts

    @After
    fun stopStream() = FriendChatRealtimeService.stop()

    /** Taps "get code" and returns the code the stand-in sent for the scene. */
    private fun requestCode(screen: Activity, channel: String, address: String, scene: String): String {
        Screens.tap(screen, R.id.btnGetCode)
        // Sending runs in the background, so the code is read only once the backend has recorded
        // one for this address and scene.
        Screens.waitUntil("the $scene code") { accounts.lastCode(channel, address, scene) != null }
        return accounts.lastCode(channel, address, scene)
    }

    /** Waits for home to be opened and checks that the user's session is the one stored. */
    private fun awaitHome(from: Activity, user: TestUsers.User) {
        // Sign-in finishes in the background; any started screen ends the wait, and follow then
        // fails unless that screen is home.
        Screens.waitUntil("home") { shadowOf(from).peekNextStartedActivity() != null }
        Screens.follow(from, LoginSuccessPlaceholderActivity::class.java)
        assertEquals(user.id, AuthSessionStore.currentUserId(app))
    }

    @Test
    fun passwordSignInByEmailReachesHome() {
        val user = TestUsers.byEmail()
        val screen = Screens.start(PasswordSignInActivity::class.java)
        Screens.type(screen, R.id.etAccount, user.address)
        Screens.type(screen, R.id.etPassword, "Passw0rd!")
        Screens.tap(screen, R.id.btnLogin)
        awaitHome(screen, user)
    }

    @Test
    fun smsCodeSignInReachesHome() {
        val user = TestUsers.byPhone()
        val screen = Screens.start(PasswordSignInActivity::class.java)
        // Switches the screen to code sign-in before the code field is used.
        Screens.tap(screen, R.id.tvSmsMode)
        Screens.type(screen, R.id.etAccount, user.address)
        Screens.type(screen, R.id.etSmsCode, requestCode(screen, "sms", user.address, "login"))
        Screens.tap(screen, R.id.btnLogin)
        awaitHome(screen, user)
    }

    @Test
    fun resetChangesThePasswordSoOnlyTheNewOneWorks() {
        val user = TestUsers.byPhone()
        val signIn = Screens.start(PasswordSignInActivity::class.java)
        Screens.tap(signIn, R.id.tvForgotPassword)
        val reset = Screens.follow(signIn, ResetPasswordPlaceholderActivity::class.java)
        Screens.type(reset, R.id.etAccount, user.address)
        // The reset code is requested under the reset scene, separate from login codes.
        Screens.type(reset, R.id.etVerifyCode, requestCode(reset, "sms", user.address, "reset"))
        Screens.type(reset, R.id.etNewPassword, "N3w-Passw0rd")
        Screens.type(reset, R.id.etConfirmPassword, "N3w-Passw0rd")
        Screens.tap(reset, R.id.btnSubmit)
        // A successful reset signs the user in and goes straight home.
        awaitHome(reset, user)

        val login = LoginAuthRepository(TestUsers.baseUrl)
        // After the reset the old password is refused with the backend's message, and the new one
        // signs in as the same user.
        assertEquals("账号或密码错误", login.loginWithPhonePassword(user.address, "Passw0rd!").exceptionOrNull()?.message)
        assertEquals(user.id, login.loginWithPhonePassword(user.address, "N3w-Passw0rd").getOrThrow().userId)
    }

    @Test
    fun malformedAccountIsRefusedBeforeAnyRequestAndAWrongPasswordShowsTheRefusal() {
        val user = TestUsers.byEmail()
        val screen = Screens.start(PasswordSignInActivity::class.java)
        Screens.type(screen, R.id.etAccount, "not an account")
        Screens.type(screen, R.id.etPassword, "Passw0rd!")
        Screens.tap(screen, R.id.btnLogin)
        // The account is neither an e-mail address nor a phone number, so a toast refuses it at
        // once, with no wait.
        assertEquals("请输入有效的邮箱地址或手机号码", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(R.id.btnLogin).isEnabled) // nothing was sent

        Screens.type(screen, R.id.etAccount, user.address)
        Screens.type(screen, R.id.etPassword, "Wr0ng-pass")
        Screens.tap(screen, R.id.btnLogin)
        // A well-formed account with a wrong password reaches the backend, and the toast reports
        // its refusal after the login-failure prefix.
        Screens.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "登录失败：账号或密码错误" }
        // No screen is started and the stored user id stays empty.
        assertNull(shadowOf(screen).peekNextStartedActivity())
        assertEquals("", AuthSessionStore.currentUserId(app))
    }
}
