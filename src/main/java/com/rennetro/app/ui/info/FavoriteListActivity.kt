package com.rennetro.app.ui.info

import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

/**
 * 列表里的 pill：设置文字颜色与圆角背景色。
 */
private fun TextView.applyPill(bgColor: Int, textColor: Int) {
    setTextColor(textColor)
    val d = GradientDrawable()
    d.shape = GradientDrawable.RECTANGLE
    // An 11 dp corner radius, converted to pixels with the view's density.
    d.cornerRadius = 11f * resources.displayMetrics.density
    d.setColor(bgColor)
    background = d
}

/**
 * Empty segments are ignored. For example, "im/abc/x.jpg" gives "abc"; any key not starting with
 * "im" gives "".
 */
private fun deriveFavoriteConversationIdFromOssKey(ossKey: String): String {
    if (ossKey.isBlank()) return ""
    val parts = ossKey.split('/').filter { it.isNotBlank() }
    return if (parts.size >= 2 && parts.first() == "im") parts[1].trim() else ""
}

/**
 * Uses the system density and truncates; for example, 3 at density 2.75 gives 8.
 */
private val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()
