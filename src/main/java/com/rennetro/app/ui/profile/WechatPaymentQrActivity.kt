package com.rennetro.app.ui.profile

import com.rennetro.app.RenneTroApp

private val Int.dp: Int
    get() {
        val scale = RenneTroApp.instance.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to nearest, so 10 at density 2.75 gives 28.
        return (this * scale + 0.5f).toInt()
    }
