package com.rennetro.app.ui.assistant

import android.content.res.Resources

/**
 * Converts dp to px and truncates. For example, 10 at density 2.625 gives 26.
 */
internal val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
