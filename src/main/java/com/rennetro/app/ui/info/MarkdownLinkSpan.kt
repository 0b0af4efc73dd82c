/*
 * Clickable text span that reports its fixed URL to an optional callback when tapped; with no
 * callback, taps do nothing.
 */
package com.rennetro.app.ui.info

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

private class MarkdownLinkSpan(
    private val onLinkTap: ((String) -> Unit)?,
    private val url: String
) : ClickableSpan() {
    override fun onClick(widget: View) {
        onLinkTap?.invoke(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        // Super is not called, so the default underline is not applied; only the link color is
        // set.
        ds.color = ds.linkColor
    }
}
