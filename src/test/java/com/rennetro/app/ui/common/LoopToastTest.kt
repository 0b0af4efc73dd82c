/*
 * Checks that LoopToast.show puts the message into its own custom toast view, in the
 * tvToastMessage text, instead of a plain toast.
 */
package com.rennetro.app.ui.common

import android.widget.TextView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class LoopToastTest {
    @Test
    fun showsTheMessageInItsOwnView() {
        LoopToast.show(RuntimeEnvironment.getApplication(), "已保存")
        val toast = ShadowToast.getLatestToast()
        // The `!!` relies on the toast having a custom view set.
        val text = toast.view!!.findViewById<TextView>(R.id.tvToastMessage)
        assertEquals("已保存", text.text.toString())
    }
}
