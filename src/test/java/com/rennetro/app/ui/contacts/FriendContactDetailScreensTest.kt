/*
 * Drives the contacts tab of the home screen for a user who already has one friend. The test sets
 * a remark from the friend's detail screen and sees it on that screen and, after the home screen
 * resumes, in the list. It then deletes the friend from a new detail screen and sees both the list
 * and the server's contact list empty.
 */
package com.rennetro.app.ui.contacts

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.info.Screens
import com.rennetro.app.ui.login.LoginSuccessPlaceholderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class FriendContactDetailScreensTest {
    /**
     * Only contact rows have a tvPhone view, so rows without one are skipped and only contact
     * names are collected.
     */
    private fun contactNames(list: RecyclerView) =
        Screens.rows(list).mapNotNull { row -> row.findViewById<View>(R.id.tvPhone)?.let { Screens.text(row, R.id.tvName) } }

    @Test
    fun remarkSetOnTheDetailShowsInTheListAndADeletedFriendDisappears() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        TestUsers.befriend(me, friend)
        // Built with a controller, so the test can later pause and resume the home screen.
        val home = Robolectric.buildActivity(LoginSuccessPlaceholderActivity::class.java).setup()
        home.get().findViewById<View>(R.id.tabContacts).performClick()
        val list = home.get().findViewById<RecyclerView>(R.id.rvContactsList)
        // A new test user's name defaults to "Test User".
        Screens.waitUntil("the friend") { contactNames(list) == listOf("Test User") }

        fun openDetail(): FriendContactDetailActivity {
            Screens.rows(list).first { it.findViewById<View>(R.id.tvPhone) != null }.performClick()
            return Screens.follow(home.get(), FriendContactDetailActivity::class.java)
        }
        val detail = openDetail()
        detail.findViewById<View>(R.id.rowRemark).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth-first and returns the first EditText, the remark
        // field, found without knowing its id.
        fun find(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText("老王")
        Screens.confirmDialog()
        Screens.waitUntil("the remark") { Screens.text(detail.window.decorView, R.id.tvRemark) == "老王" }
        // The detail's name line also switches to the remark.
        assertEquals("老王", Screens.text(detail.window.decorView, R.id.tvName))
        // Pausing and resuming the home screen makes it reload the contact list.
        home.pause().resume()
        Screens.waitUntil("the remark in the list") { contactNames(list) == listOf("老王") }

        val again = openDetail()
        again.findViewById<View>(R.id.rowDelete).performClick()
        Screens.confirmDialog()
        // The detail screen finishes once the delete has gone through.
        Screens.waitUntil("the delete") { again.isFinishing }
        home.pause().resume()
        Screens.waitUntil("the friend gone") { contactNames(list).isEmpty() }
        assertTrue(ContactsRepository(TestUsers.baseUrl).fetchContacts(me.token, me.id).getOrThrow().isEmpty())
    }
}
