package com.rennetro.app.ui.info

import com.rennetro.app.AppTestRunner
import com.rennetro.app.ui.contacts.FriendTestUsers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class FriendSearchRepositoryTest {
    @Test
    fun lookupFindsUsersByPhoneAndByEmail() {
        val me = FriendTestUsers.byPhone()
        val byPhone = FriendTestUsers.byPhone()
        val byEmail = FriendTestUsers.byEmail()
        val search = FriendSearchRepository(FriendTestUsers.baseUrl)

        assertEquals(byPhone.id, search.lookupCandidate(me.token, byPhone.address).getOrThrow()?.id)
        val found = search.lookupCandidate(me.token, byEmail.address.uppercase()).getOrThrow()
        assertEquals(byEmail.id to "Mail Friend", found?.id to found?.name)
        assertNull(search.lookupCandidate(me.token, FriendTestUsers.uniquePhone()).getOrThrow())
    }
}
