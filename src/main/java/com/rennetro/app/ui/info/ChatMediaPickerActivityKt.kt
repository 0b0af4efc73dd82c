package com.rennetro.app.ui.info

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import com.rennetro.app.RenneTroApp

/**
 * Truncates to whole seconds and clamps negatives to 0: 125999 ms gives "2:05".
 */
internal fun Long.toDurationText(): String {
    val totalSeconds = (this / 1000L).toInt().coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}

@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Parcelable> Intent.getParcelableArrayListExtraCompat(key: String): ArrayList<T>? {
    // API 33 added the type-checked overload; older versions use the untyped call, hence the
    // unchecked cast.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayListExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayListExtra(key)
    }
}

/**
 * Rounds to the nearest pixel: 3 dp at density 2.625 gives 8 px.
 */
private val Int.dp: Int
    get() {
        val density = RenneTroApp.instance.resources.displayMetrics.density
        return (this * density + 0.5f).toInt()
    }
