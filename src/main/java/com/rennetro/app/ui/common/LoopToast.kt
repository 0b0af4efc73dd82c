/*
 * Shows a short or long toast using a custom inflated layout, anchored bottom-center and raised 96
 * dp from the bottom edge.
 */
package com.rennetro.app.ui.common

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.rennetro.app.R

object LoopToast {

    fun show(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        val toast = Toast(context.applicationContext)
        val view = LayoutInflater.from(context).inflate(R.layout.view_loop_toast, null)
        view.findViewById<TextView>(R.id.tvToastMessage).text = message
        toast.view = view
        toast.duration = duration
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(context, 96))
        toast.show()
    }

    private fun dp(context: Context, value: Int): Int {
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels and truncates toward zero, e.g. 96 dp at density 2.625 gives 252
        // px.
        return (value * density).toInt()
    }
}
