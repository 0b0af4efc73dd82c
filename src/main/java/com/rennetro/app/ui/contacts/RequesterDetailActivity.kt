package com.rennetro.app.ui.contacts

import com.rennetro.app.RenneTroApp

/**
 * Same truncating dp-to-pixel conversion, private to this file.
 */
private fun getDp(dp: Int): Int {
    return (dp * RenneTroApp.getInstance().resources.displayMetrics.density).toInt()
}
