package com.rennetro.app.ui.profile

import com.rennetro.app.RenneTroApp

/**
 * This truncates toward zero, so at density 1.5, 221 becomes 331, not 332.
 */
internal fun Int.getDp(): Int {
    return (this * RenneTroApp.getInstance().resources.displayMetrics.density).toInt()
}
