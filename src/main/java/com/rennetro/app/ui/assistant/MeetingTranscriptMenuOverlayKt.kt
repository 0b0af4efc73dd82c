package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Rounds to the nearest pixel using application density: 14 at density 2.75 gives 38.5 + 0.5,
 * which truncates to 39.
 */
internal val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
