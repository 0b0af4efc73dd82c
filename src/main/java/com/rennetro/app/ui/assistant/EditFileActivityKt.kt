package com.rennetro.app.ui.assistant

import android.content.res.Resources

/**
 * Uses system display metrics. Truncates, so 3 at density 1.5 gives 4.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
