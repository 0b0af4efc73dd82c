package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.RenneTroApp

private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()

/**
 * Rounds like dp, but reads the density from the given context.
 */
private fun Int.dp(context: Context): Int =
    (this * context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * Keeps fractions without rounding: 0.5 at density 3 gives 1.5.
 */
private fun Float.dpPx(context: Context): Float =
    this * context.resources.displayMetrics.density
