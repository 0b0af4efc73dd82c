package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Converts dp to px and truncates. For example, 10 at density 2.75 gives 27, not 27.5.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()
