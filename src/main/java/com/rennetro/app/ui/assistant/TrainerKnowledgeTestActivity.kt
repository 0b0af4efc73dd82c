package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Private to this file, so it is declared again here; it rounds to the nearest pixel.
 */
private val Int.dp: Int get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
