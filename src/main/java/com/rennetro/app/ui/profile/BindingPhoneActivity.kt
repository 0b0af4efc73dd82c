package com.rennetro.app.ui.profile

import com.rennetro.app.RenneTroApp

/**
 * Truncates instead of rounding, unlike the shared dp; being private, it applies only in this
 * file.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()
