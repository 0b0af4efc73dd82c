/*
 * Tests ContactsRepository against the backend with two fresh users created by phone. The befriend
 * helper sends a request from `a`, has `b` fetch and accept it, and returns the request. One test
 * checks that acceptance links the users both ways and clears the pending list. The other test
 * checks that remark, mute and pin are stored for one side only.
 */
package com.rennetro.app.ui.contacts

import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.info.FriendSearchRepository
import com.rennetro.app.ui.info.ScanResultRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ContactsRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val repository get() = ContactsRepository(TestUsers.baseUrl)

    /** A asks B by B's phone; B accepts. */
    private fun befriend(a: TestUsers.User, b: TestUsers.User): ContactsRepository.FriendRequestItem {
        FriendSearchRepository(TestUsers.baseUrl).sendFriendRequest(a.token, b.address, null, "你好").getOrThrow()
        // `single()` requires `b` to have exactly one pending request, the one just sent.
        val request = repository.fetchIncomingRequests(b.token, b.id).getOrThrow().single()
        repository.acceptRequest(context, b.token, b.id, request.id).getOrThrow()
        return request
    }

    @Test
    fun acceptedRequestPutsEachUserInTheOthersList() {
        val a = TestUsers.byPhone()
        val b = TestUsers.byPhone()
        val scan = ScanResultRepository(TestUsers.baseUrl)
        // Before the request the two users are not friends.
        assertFalse(scan.checkFriendRelationship(a.token, b.id).getOrThrow())

        val request = befriend(a, b)
        assertEquals(a.id, request.requesterId)

        assertEquals(listOf(b.id), repository.fetchContacts(a.token, a.id).getOrThrow().map { it.id })
        assertEquals(listOf(a.id), repository.fetchContacts(b.token, b.id).getOrThrow().map { it.id })
        assertTrue(repository.fetchIncomingRequests(b.token, b.id).getOrThrow().isEmpty())
        assertTrue(scan.checkFriendRelationship(a.token, b.id).getOrThrow())
        // A request already answered can't be accepted again.
        assertEquals("该申请已处理", repository.acceptRequest(b.token, b.id, request.id).exceptionOrNull()?.message)
    }

    @Test
    fun remarkMuteAndPinAreSavedOnTheServer() {
        val a = TestUsers.byPhone()
        val b = TestUsers.byPhone()
        befriend(a, b)

        // The remark's surrounding spaces are trimmed before it is stored and returned.
        assertEquals("老板", repository.updateFriendRemark(context, a.token, a.id, b.id, " 老板 ").getOrThrow().name)
        assertTrue(repository.updateFriendMuted(a.token, a.id, b.id, true).getOrThrow().isMuted)
        assertTrue(repository.updateFriendPinned(a.token, a.id, b.id, true).getOrThrow().isPinned)

        val setting = repository.fetchFriendSetting(a.token, a.id, b.id).getOrThrow()
        assertEquals(Triple("老板", true, true), Triple(setting.remark, setting.isMuted, setting.isPinned))
        val contact = repository.fetchContacts(a.token, a.id).getOrThrow().single()
        // The contact list shows the remark in place of the friend's own name.
        assertEquals("老板", contact.name)
        // B's own view of A is untouched.
        assertFalse(repository.fetchContacts(b.token, b.id).getOrThrow().single().isMuted)
    }
}
