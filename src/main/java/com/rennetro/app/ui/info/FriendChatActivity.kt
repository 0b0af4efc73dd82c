package com.rennetro.app.ui.info

import com.rennetro.app.RenneTroApp

/**Dp 值转换为像素 */
private val Int.dp: Int get() = (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()
