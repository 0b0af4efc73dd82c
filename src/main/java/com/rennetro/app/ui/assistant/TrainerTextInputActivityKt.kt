@file:JvmName("TrainerTextInputActivityKt")

package com.rennetro.app.ui.assistant

import com.rennetro.app.RenneTroApp

/**
 * Rounds half up: 3 at density 1.5 gives 4.5 + 0.5 = 5 px.
 */
internal val Int.dp: Int
    get() = (this * RenneTroApp.getInstance().resources.displayMetrics.density + 0.5f).toInt()
