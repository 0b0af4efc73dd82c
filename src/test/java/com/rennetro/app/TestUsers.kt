package com.rennetro.app

import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.EmailAuthRepository
import com.rennetro.app.auth.PhoneAuthRepository
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.info.FriendSearchRepository
import com.rennetro.stub.BackendServer
import org.robolectric.RuntimeEnvironment

/** Users signed up through the app's own auth repositories, with unique phones and emails. */
internal object TestUsers {
    data class User(val token: String, val id: String, val address: String)

    val baseUrl: String get() = AuthBackendConfig.baseUrl(RuntimeEnvironment.getApplication())
    private val accounts get() = BackendServer.startShared().accounts

    fun uniquePhone() = "137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    fun byPhone(phone: String = uniquePhone()): User {
        val repo = PhoneAuthRepository(baseUrl)
        repo.sendSignupCode(phone).getOrThrow()
        val ticket = repo.verifySignupCode(phone, accounts.lastCode("sms", phone, "signup")).getOrThrow()
        val result = repo.signUpByPhone(ticket, "Passw0rd!", "Test User").getOrThrow()
        return User(result.accessToken, result.userId, phone)
    }

    fun byEmail(): User {
        val email = "friend${System.nanoTime()}@example.com"
        val repo = EmailAuthRepository(baseUrl)
        repo.sendSignupCode(email).getOrThrow()
        val ticket = repo.verifySignupCode(email, accounts.lastCode("email", email, "signup")).getOrThrow()
        val result = repo.signUpByEmail(ticket, "Passw0rd!", "Mail User").getOrThrow()
        return User(result.accessToken, result.userId, email)
    }

    /** Makes [a] and [b] friends: [a] asks by [b]'s phone or e-mail and [b] accepts. */
    fun befriend(a: User, b: User) {
        FriendSearchRepository(baseUrl).sendFriendRequest(a.token, b.address, null, null).getOrThrow()
        val contacts = ContactsRepository(baseUrl)
        val request = contacts.fetchIncomingRequests(b.token, b.id).getOrThrow().first { it.requesterId == a.id }
        contacts.acceptRequest(b.token, b.id, request.id).getOrThrow()
    }

    /** [from] writes [text] to [to] from their own device, through the app's chat repository. */
    fun sendText(from: User, to: User, text: String) = FriendChatRepository(baseUrl).let { chat ->
        val app = RuntimeEnvironment.getApplication()
        chat.sendText(app, from.token, from.id, chat.ensureConversation(app, from.token, from.id, to.id).getOrThrow(), to.id, text).getOrThrow()
    }

    /** A new phone user whose session is stored, as sign-up leaves it. */
    fun signIn(phone: String = uniquePhone()): User =
        byPhone(phone).also { AuthSessionStore.save(RuntimeEnvironment.getApplication(), it.token, it.id) }
}
