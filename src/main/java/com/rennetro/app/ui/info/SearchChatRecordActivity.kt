package com.rennetro.app.ui.info

import com.rennetro.app.RenneTroApp

/**
 * The result is truncated, not rounded. For example, 3 at density 2.75 gives 8.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()
