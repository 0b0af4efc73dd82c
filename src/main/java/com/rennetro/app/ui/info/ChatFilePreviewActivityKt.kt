package com.rennetro.app.ui.info

import android.content.res.Resources

/**
 * Uses system density and truncates: 3 dp at density 2.625 gives 7 px.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
