/*
 * Opens ContractReviewGuidanceSheet over a bare AppCompatActivity for a signed-in user. It checks
 * that a saved rule shows up in the list, and that tapping the rule's row and saving again changes
 * that rule instead of adding a second one. awaitRequests waits while the sheet's loading overlay
 * is visible, and previews lays the list out so its row views can be read.
 */
package com.rennetro.app.ui.assistant

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import com.rennetro.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ContractReviewGuidanceSheetTest {
    @Test
    fun savedRuleIsCreatedThenUpdatedInPlace() {
        TestUsers.signIn()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ContractReviewGuidanceSheet.show(activity.supportFragmentManager)
        // Idling the main looper lets the sheet's fragment transaction run, so that
        // fragments.single() finds it.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.fragments.single() as ContractReviewGuidanceSheet
        val view = sheet.requireView()
        val input = view.requireViewById<EditText>(R.id.etGuidanceContent)
        val save = view.requireViewById<TextView>(R.id.btnSaveGuidance)
        val list = view.requireViewById<RecyclerView>(R.id.rvGuidances)
        awaitRequests(view)
        // A new user starts with no saved rules.
        assertEquals(emptyList<String>(), previews(list))

        input.setText("付款条款须经财务审批")
        save.performClick()
        awaitRequests(view)
        assertEquals(listOf("付款条款须经财务审批"), previews(list))

        // Tapping the row loads that rule for editing. The next save replaces it, so the list
        // still holds one entry.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        input.setText("付款与违约条款须经财务审批")
        save.performClick()
        awaitRequests(view)
        assertEquals(listOf("付款与违约条款须经财务审批"), previews(list))
    }

    /** Runs the main looper until the sheet's loading overlay, shown while a request runs, is gone. */
    private fun awaitRequests(view: View) {
        val overlay = view.requireViewById<View>(R.id.guidanceLoadingOverlay)
        val deadline = System.currentTimeMillis() + 10_000
        // The do-while idles at least once even if the overlay has not appeared yet. After 10
        // seconds it returns without failing, and the next assertion then reports the problem.
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (overlay.isVisible && System.currentTimeMillis() < deadline)
    }

    private fun previews(list: RecyclerView): List<String> {
        // The list is measured 1080 pixels wide with an unspecified height, so it lays out every
        // row and childCount covers all the items.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.tvGuidancePreview).text.toString() }
    }
}
