/*
 * Drives the phone sign-up, e-mail sign-up, login and password-reset repositories against the
 * shared backend server, reading each verification code from the server's account records instead
 * of from a real SMS or mail. Sign-up goes through three calls in a fixed order: send a code,
 * exchange the code for a ticket, then sign up with that ticket. Each test first creates a fresh
 * account with signUpPhone or signUpEmail and then checks logins, refusal messages or resets
 * against it. Phone numbers and addresses built from System.nanoTime keep tests from clashing over
 * accounts on the shared server.
 */
package com.rennetro.app.auth

import com.rennetro.app.AppTestRunner
import com.rennetro.stub.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AuthRepositoriesTest {
    /**
     * Both are getters, so they are evaluated on every use: baseUrl follows whichever Robolectric
     * application the current test has, and startShared is called again each time a code is read.
     */
    private val baseUrl get() = AuthBackendConfig.baseUrl(RuntimeEnvironment.getApplication())
    private val server get() = BackendServer.startShared().accounts

    /**
     * The remainder has at most eight digits and padStart fills in leading zeros, so a remainder
     * of 4321 gives "13900004321".
     */
    private fun uniquePhone() = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    /**
     * Each step needs the one before it: the code must have been sent before it can be verified,
     * and only the verified ticket allows the sign-up. getOrThrow fails the test at the first step
     * that fails.
     */
    private fun signUpPhone(phone: String, password: String): PhoneSignupResult {
        val repo = PhoneAuthRepository(baseUrl)
        repo.sendSignupCode(phone).getOrThrow()
        val ticket = repo.verifySignupCode(phone, server.lastCode("sms", phone, "signup")).getOrThrow()
        return repo.signUpByPhone(ticket, password, "Phone User").getOrThrow()
    }

    private fun signUpEmail(email: String, password: String): EmailSignupResult {
        val repo = EmailAuthRepository(baseUrl)
        repo.sendSignupCode(email).getOrThrow()
        val ticket = repo.verifySignupCode(email, server.lastCode("email", email, "signup")).getOrThrow()
        return repo.signUpByEmail(ticket, password, "Mail User").getOrThrow()
    }

    @Test
    fun phoneSignUpThenPasswordLoginReachesTheSameUser() {
        val phone = uniquePhone()
        val signup = signUpPhone(phone, "Passw0rd!")
        val login = LoginAuthRepository(baseUrl).loginWithPhonePassword(phone, "Passw0rd!").getOrThrow()
        assertEquals(signup.userId, login.userId)
        assertNotNull(login.accessToken)

        val refused = LoginAuthRepository(baseUrl).loginWithPhonePassword(phone, "wrong")
        // The message is compared exactly, so any change to the server's wording breaks this
        // assertion.
        assertEquals("账号或密码错误", refused.exceptionOrNull()?.message)
    }

    @Test
    fun wrongSignupCodeIsRefused() {
        val phone = uniquePhone()
        val repo = PhoneAuthRepository(baseUrl)
        repo.sendSignupCode(phone).getOrThrow()
        // Picks a code that cannot equal the real one: if the real code is "000000" the guess is
        // "111111", and otherwise it is "000000".
        val wrong = if (server.lastCode("sms", phone, "signup") == "000000") "111111" else "000000"
        assertEquals("验证码错误", repo.verifySignupCode(phone, wrong).exceptionOrNull()?.message)
    }

    @Test
    fun emailSignUpThenEmailLogin() {
        val email = "user${System.nanoTime()}@example.com"
        val signup = signUpEmail(email, "Passw0rd!")
        val login = LoginAuthRepository(baseUrl).loginWithEmail(email, "Passw0rd!").getOrThrow()
        assertEquals(signup.userId, login.userId)

        val again = EmailAuthRepository(baseUrl).sendSignupCode(email)
        // Once the address is registered, asking for another sign-up code fails with the server's
        // already-registered message.
        assertEquals("该账号已注册", again.exceptionOrNull()?.message)
    }

    @Test
    fun smsCodeLoginNeedsTheCodeJustSent() {
        val phone = uniquePhone()
        val signup = signUpPhone(phone, "Passw0rd!")
        val repo = LoginAuthRepository(baseUrl)
        repo.sendLoginSmsCode(phone).getOrThrow()
        val code = server.lastCode("sms", phone, "login")
        val wrong = if (code == "000000") "111111" else "000000"
        assertTrue(repo.loginWithPhoneCode(phone, wrong).isFailure)
        assertEquals(signup.userId, repo.loginWithPhoneCode(phone, code).getOrThrow().userId)

        // A new unique phone has no account, so sending a login code to it is refused.
        assertEquals("账号不存在", repo.sendLoginSmsCode(uniquePhone()).exceptionOrNull()?.message)
    }

    @Test
    fun phoneResetChangesThePassword() {
        val phone = uniquePhone()
        signUpPhone(phone, "Passw0rd!")
        val reset = ResetPasswordRepository(baseUrl)
        reset.sendPhoneResetCode(phone).getOrThrow()
        // A wrong code fails, and the real code still works on the next line, so a failed attempt
        // does not use up the code.
        assertTrue(reset.resetPasswordByPhone(phone, "bad", "N3w-Passw0rd").isFailure)
        reset.resetPasswordByPhone(phone, server.lastCode("sms", phone, "reset"), "N3w-Passw0rd").getOrThrow()

        val login = LoginAuthRepository(baseUrl)
        // After the reset the old password is refused and the new one is accepted.
        assertTrue(login.loginWithPhonePassword(phone, "Passw0rd!").isFailure)
        assertTrue(login.loginWithPhonePassword(phone, "N3w-Passw0rd").isSuccess)
    }

    @Test
    fun emailResetGoesThroughATicket() {
        val email = "reset${System.nanoTime()}@example.com"
        val signup = signUpEmail(email, "Passw0rd!")
        val reset = ResetPasswordRepository(baseUrl)
        reset.sendEmailResetCode(email).getOrThrow()
        // Unlike the phone reset, which takes the code together with the new password, the e-mail
        // reset first trades the code for a ticket.
        val ticket = reset.verifyEmailCode(email, server.lastCode("email", email, "reset")).getOrThrow()
        val result = reset.resetPasswordByEmail(ticket, "N3w-Passw0rd").getOrThrow()
        assertEquals(signup.userId, result.userId)
        assertTrue(LoginAuthRepository(baseUrl).loginWithEmail(email, "N3w-Passw0rd").isSuccess)
        // A ticket is used once.
        assertTrue(reset.resetPasswordByEmail(ticket, "Other-Passw0rd1").isFailure)
    }
}
