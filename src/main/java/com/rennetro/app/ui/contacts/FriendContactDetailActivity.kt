package com.rennetro.app.ui.contacts

import com.rennetro.app.RenneTroApp

/**
 * Truncates toward zero, so 10 at density 2.75 gives 27.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()
