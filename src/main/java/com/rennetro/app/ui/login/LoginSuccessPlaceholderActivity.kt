package com.rennetro.app.ui.login

import com.rennetro.app.RenneTroApp

internal val Int.dp: Int
    get() {
        val density = RenneTroApp.instance.resources.displayMetrics.density
        // Truncates rather than rounds, so at density 2.625, 10.dp is 26.
        return (this * density).toInt()
    }
