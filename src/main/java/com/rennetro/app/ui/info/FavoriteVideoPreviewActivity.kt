package com.rennetro.app.ui.info

import android.content.res.Resources

private val Int.dp: Int
    get() {
        // Uses system density, not the view's, and truncates: density 1.5 turns 3 into 4.
        return (this * Resources.getSystem().displayMetrics.density).toInt()
    }
