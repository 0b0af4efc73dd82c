package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

// MARK: - Extensions

private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
