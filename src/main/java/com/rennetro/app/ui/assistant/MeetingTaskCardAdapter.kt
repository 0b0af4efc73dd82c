package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Rounds to the nearest pixel for positive values: 3 at density 2.625 gives 7.875 + 0.5, which
 * truncates to 8.
 */
private val Int.dp: Int get() = (this * RenneTroApp.getInstance().resources.displayMetrics.density + 0.5f).toInt()
