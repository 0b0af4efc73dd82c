package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Adding 0.5 rounds to the nearest pixel, using the app's density: 3 at density 1.5 gives 5.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
