package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Converts dp to pixels, rounding to nearest. For example, 3 at density 1.5 gives 4.5 + 0.5, which
 * is 5.
 */
internal val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
