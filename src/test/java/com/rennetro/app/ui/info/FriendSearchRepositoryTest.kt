/*
 * Checks that FriendSearchRepository.lookupCandidate, called with the searcher's token, finds a
 * user by phone and by email and gives null for a number nobody registered.
 */
package com.rennetro.app.ui.info

import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class FriendSearchRepositoryTest {
    @Test
    fun lookupFindsUsersByPhoneAndByEmail() {
        val me = TestUsers.byPhone()
        val byPhone = TestUsers.byPhone()
        val byEmail = TestUsers.byEmail()
        val search = FriendSearchRepository(TestUsers.baseUrl)

        assertEquals(byPhone.id, search.lookupCandidate(me.token, byPhone.address).getOrThrow()?.id)
        // The address is upper-cased, so this lookup only passes if email matching ignores letter
        // case; the id and name are compared as one pair.
        val found = search.lookupCandidate(me.token, byEmail.address.uppercase()).getOrThrow()
        assertEquals(byEmail.id to "Mail User", found?.id to found?.name)
        assertNull(search.lookupCandidate(me.token, TestUsers.uniquePhone()).getOrThrow())
    }
}
