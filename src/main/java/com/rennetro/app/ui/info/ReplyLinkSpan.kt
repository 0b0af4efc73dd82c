/*
 * A clickable span that passes its URL to the tap callback, if one is set. It draws in the paint's
 * link color without the default underline.
 */
package com.rennetro.app.ui.info

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ReplyLinkSpan(
    private val onReplyLinkTap: ((String) -> Unit)?,
    private val url: String
) : ClickableSpan() {
    override fun onClick(widget: View) {
        onReplyLinkTap?.invoke(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = ds.linkColor
    }
}
