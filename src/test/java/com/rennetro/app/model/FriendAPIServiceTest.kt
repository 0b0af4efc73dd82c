/*
 * Calls FriendAPIService's callback-based profile, avatar, contact-change and payment methods
 * against the shared backend for a user signed in through TestUsers.signIn. Every call goes
 * through await, which turns a completion posted to the main looper into a Result by sleeping and
 * idling Robolectric's main looper until the callback runs. The tests check both the server's
 * answers and the local copies the service writes: the SQLite profile store, the session's display
 * name and the avatar byte cache.
 */
package com.rennetro.app.model

import android.os.Looper
import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.profile.AvatarDataCacheStore
import com.rennetro.app.ui.profile.CurrentUserProfileSQLiteStore
import com.rennetro.stub.BackendServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class FriendAPIServiceTest {
    /**
     * These are getters, so each use builds a new FriendAPIService against the current
     * application's base URL.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val service get() = FriendAPIService(AuthBackendConfig.baseUrl(context))
    private val accounts get() = BackendServer.startShared().accounts

    /** Runs a call whose completion is posted to the main thread and returns the first result. */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        // Only the first delivery is kept, and any later callback for the same call is ignored.
        var result: Result<T>? = null
        call { if (result == null) result = it }
        // The loop gives the request up to 20 seconds. Each pass sleeps so that background work
        // can progress, then idles the main looper, because Robolectric runs tasks posted to the
        // main looper only when the test idles it. If nothing has arrived by the deadline,
        // error("no result") fails the test.
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result ?: error("no result")
    }

    /**
     * Returns a code that is sure to differ from the given one.
     */
    private fun otherCode(code: String) = if (code == "000000") "111111" else "000000"

    @Test
    fun profileIsFetchedCachedThenAFieldUpdated() {
        val user = TestUsers.signIn()
        val fetched = await { service.fetchCurrentUserProfileCached(context, user.token, user.id, it) }
            .getOrThrow()
        // The fetched profile is also stored in the SQLite store under the user's id.
        assertEquals(fetched, CurrentUserProfileSQLiteStore.getInstance(context).fetch(user.id))
        // "Test User" is the name that TestUsers.byPhone signs up with, and the session store now
        // reports it.
        assertEquals("Test User", AuthSessionStore.currentDisplayName(context))

        // The value is sent with surrounding spaces, and the assertion shows that it comes back
        // trimmed.
        val updated = await { service.updateCurrentUserProfileField(context, user.token, mapOf("company" to " Rennetro "), it) }
            .getOrThrow()
        assertEquals("Rennetro", updated.company)
        // Without a token the cached copy answers.
        val cached = await { service.fetchCurrentUserProfileCached(context, "", user.id, it) }.getOrThrow()
        assertEquals(updated, cached)
    }

    @Test
    fun uploadedAvatarIsServedBack() {
        val user = TestUsers.signIn()
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10)
        val profile = await { service.updateCurrentUserAvatar(context, user.token, png, it) }.getOrThrow()
        // Clears any cached copy of this URL so that the fetch below has to download the bytes
        // from the server.
        AvatarDataCacheStore.remove(context, profile.avatarUrl)
        val fetched = await { service.fetchAvatarData(context, user.token, profile.avatarUrl, it) }.getOrThrow()
        // The bytes are compared exactly, so the server must return the upload unchanged.
        assertArrayEquals(png, fetched)
    }

    @Test
    fun phoneChangeNeedsBothCodesAndRefusesAWrongOne() {
        val oldPhone = TestUsers.uniquePhone()
        val user = TestUsers.signIn(oldPhone)
        val token = user.token
        // The old phone is confirmed first: sending its code and then verifying it produces
        // oldTicket.
        await { service.sendContactChangeCode(token, "phone", oldPhone, "change_phone_old", it) }.getOrThrow()
        val oldCode = accounts.lastCode("sms", oldPhone, "change_phone_old")
        // A wrong code is refused with the exact message, and the real code is then still accepted
        // on the next line.
        val refused = await { service.verifyContactCode(token, "phone", oldPhone, otherCode(oldCode), "change_phone_old", it) }
        assertEquals("验证码错误", refused.exceptionOrNull()?.message)
        val oldTicket = await { service.verifyContactCode(token, "phone", oldPhone, oldCode, "change_phone_old", it) }.getOrThrow()

        val newPhone = TestUsers.uniquePhone()
        await { service.sendContactChangeCode(token, "phone", newPhone, "change_phone_new", it) }.getOrThrow()
        val newCode = accounts.lastCode("sms", newPhone, "change_phone_new")
        val newTicket = await { service.verifyContactCode(token, "phone", newPhone, newCode, "change_phone_new", it) }.getOrThrow()
        // Committing the change needs both tickets, the one for the old number and the one for the
        // new number, and it returns the updated profile.
        val profile = await {
            service.commitCurrentUserContactChange(context, token, user.id, "phone", newPhone, oldTicket, newTicket, it)
        }.getOrThrow()
        assertEquals(newPhone, profile.phone)
    }

    @Test
    fun nativePaymentOrderIsCreatedAndStaysUnpaid() {
        val token = TestUsers.signIn().token
        val order = await { service.createWechatNativePayment(token, 200, " ", it) }.getOrThrow()
        assertTrue(order.codeUrl.startsWith("weixin://"))
        // Nothing pays the order, so its status is still "pending".
        assertEquals("pending", await { service.queryWechatPayment(token, order.outTradeNo, it) }.getOrThrow().status)

        // A new user's first billing page has a zero balance and exactly one transaction, the
        // unpaid order.
        val billing = await { service.fetchBillingInfo(token, 1, it) }.getOrThrow()
        assertEquals(0, billing.balance)
        assertEquals(listOf(order.outTradeNo to "pending"), billing.transactions.map { it.id to it.status })
    }
}
