/*
 * Converts a dp count to whole pixels, truncating the density product toward zero.
 */
package com.rennetro.app.ui.profile

import android.content.Context

internal fun Int.getDp(context: Context): Int {
    return (this * context.resources.displayMetrics.density).toInt()
}
