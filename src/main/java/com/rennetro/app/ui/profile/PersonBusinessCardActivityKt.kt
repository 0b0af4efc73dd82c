@file:JvmName("PersonBusinessCardActivityKt")

package com.rennetro.app.ui.profile

import com.rennetro.app.RenneTroApp

// Converts dp to pixels using the application's display density
internal fun Int.getDp(): Int {
    // toInt drops the fraction, so 3 at density 1.75 gives 5.
    return (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()
}
