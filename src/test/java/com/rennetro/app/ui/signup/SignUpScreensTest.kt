/*
 * Exercises the phone sign-up screen against the shared backend server. The form helper fills in
 * the name, phone and password. The first test requests a code, waits for the backend to record
 * it, enters it, ticks the agreement and submits. It then expects the signed-in screen and a
 * stored session for the user that a fresh login returns. The second test submits with the
 * agreement unticked and expects a toast, an enabled submit button, no navigation and no account.
 * The last test opens the user agreement and checks its title and opening text.
 */
package com.rennetro.app.ui.signup

import android.view.View
import android.widget.TextView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.LoginAuthRepository
import com.rennetro.app.model.FriendChatRealtimeService
import com.rennetro.app.ui.SignedInPlaceholderActivity
import com.rennetro.app.ui.info.Screens
import com.rennetro.app.ui.legal.LegalDocumentActivity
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
class SignUpScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read goes through startShared and uses the same server the app talks to.
     */
    private val accounts get() = BackendServer.startShared().accounts

    @After
    fun stopStream() = FriendChatRealtimeService.stop()

    /** The phone sign-up form with a name, the phone and a strong password typed in. */
    private fun form(phone: String): PhoneSignUpActivity {
        val screen = Screens.start(PhoneSignUpActivity::class.java)
        Screens.type(screen, R.id.etUsername, "New User")
        Screens.type(screen, R.id.etPhone, phone)
        // The tests log in with this same literal, so it must change with them.
        Screens.type(screen, R.id.etPassword, "Passw0rd!")
        return screen
    }

    @Test
    fun phoneSignUpLandsOnTheSignedInScreen() {
        // A fresh phone keeps accounts from other tests out of the way; the refusal test relies on
        // no account existing for it.
        val phone = TestUsers.uniquePhone()
        val screen = form(phone)
        Screens.tap(screen, R.id.btnGetCode)
        // The code request runs asynchronously, so the backend's record for this channel, phone
        // and purpose is polled until it appears.
        Screens.waitUntil("the sign-up code") { accounts.lastCode("sms", phone, "signup") != null }
        Screens.type(screen, R.id.etVerifyCode, accounts.lastCode("sms", phone, "signup"))
        Screens.tap(screen, R.id.ivCheckbox)
        Screens.tap(screen, R.id.btnSubmit)
        Screens.waitUntil("the signed-in screen") { shadowOf(screen).peekNextStartedActivity() != null }
        Screens.follow(screen, SignedInPlaceholderActivity::class.java)
        // A successful login with the form's password proves the account was created, and its user
        // id must be the one the session stored.
        val signedUp = LoginAuthRepository(TestUsers.baseUrl).loginWithPhonePassword(phone, "Passw0rd!").getOrThrow()
        assertEquals(signedUp.userId, AuthSessionStore.currentUserId(app))
    }

    @Test
    fun signUpWithoutTheAgreementTickedIsRefused() {
        val phone = TestUsers.uniquePhone()
        val screen = form(phone)
        // No code was ever requested; the toast below shows the agreement check answers first.
        Screens.type(screen, R.id.etVerifyCode, "123456")
        Screens.tap(screen, R.id.btnSubmit)
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        // The button stays enabled after the refusal.
        assertTrue(screen.findViewById<View>(R.id.btnSubmit).isEnabled)
        assertNull(shadowOf(screen).peekNextStartedActivity())
        // A failed login shows that no account was created for this phone.
        assertTrue(LoginAuthRepository(TestUsers.baseUrl).loginWithPhonePassword(phone, "Passw0rd!").isFailure)
    }

    @Test
    fun theUserAgreementOpensWithItsText() {
        val screen = Screens.start(PhoneSignUpActivity::class.java)
        Screens.tap(screen, R.id.tvUserAgreement)
        val legal = Screens.follow(screen, LegalDocumentActivity::class.java)
        assertEquals("用户协议", legal.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Only the start of the text is checked, so the rest of the document can change without
        // breaking the test.
        assertTrue(legal.findViewById<TextView>(R.id.tvContent).text.startsWith("用户协议（占位文本）"))
    }
}
