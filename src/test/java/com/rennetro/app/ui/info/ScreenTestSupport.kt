package com.rennetro.app.ui.info

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives screens as a user would: waits for background work, taps dialogs, reads lists. */
internal object Screens {
    /** Runs the main looper until [done] holds, for at most 10 s; fails naming [what] otherwise. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().get()

    /** [me]'s device opens the chat with [peer], as the contact detail's message row does. */
    fun openChat(me: TestUsers.User, peer: TestUsers.User): FriendChatActivity {
        AuthSessionStore.save(org.robolectric.RuntimeEnvironment.getApplication(), me.token, me.id)
        return start(FriendChatActivity::class.java, FriendChatActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), peer.id, "Test User"))
    }

    /** The intent the screen started last, started in its turn. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertNotNull("no screen started from ${from.javaClass.simpleName}", next)
        check(next.component?.className == cls.name) { "started ${next.component?.className}, not ${cls.name}" }
        return start(cls, next)
    }

    /** Taps the positive button of the dialog shown last, once one is showing, and returns that dialog. */
    fun confirmDialog(): AlertDialog {
        waitUntil("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /** The message of the next dialog shown after [previous]. */
    fun dialogAfter(previous: AlertDialog): String {
        waitUntil("a dialog after ${previous.javaClass.simpleName}") {
            val latest = ShadowDialog.getLatestDialog()
            latest !== previous && latest is AlertDialog && latest.isShowing
        }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /** Lays [list] out on a phone-sized screen and returns its rows' views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    fun tap(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick()

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()
}
