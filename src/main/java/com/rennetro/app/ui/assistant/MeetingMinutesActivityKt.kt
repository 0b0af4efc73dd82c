package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Rounds half up: 7 at density 1.5 is 10.5, giving 11.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
