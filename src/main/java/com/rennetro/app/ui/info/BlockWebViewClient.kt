/*
 * Handles every link load in a chat reply's WebView. Copy-table links pass the message and the
 * parsed table index to onCopyTable. Any other link goes to the holder's onReplyLinkTap. When a
 * page finishes loading, the holder measures the view's height again.
 */
package com.rennetro.app.ui.info

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class BlockWebViewClient(
    private val onCopyTable: ((ModelChatMessage, Int) -> Unit)?,
    private val message: ModelChatMessage,
    private val holder: ModelChatAdapter.IncomingViewHolder
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString().orEmpty()
        // Blank URLs are ignored, and no callback is invoked for them.
        if (url.isBlank()) return true
        if (url.startsWith("came-copy-table://")) {
            // A missing or non-numeric index falls back to 0, so "?index=abc" copies table 0.
            val index = Uri.parse(url).getQueryParameter("index")?.toIntOrNull() ?: 0
            onCopyTable?.invoke(message, index)
            return true
        }
        holder.onReplyLinkTap?.invoke(url)
        // Returning true for every URL stops the WebView from navigating on its own.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        view ?: return
        // Measure again after short delays, once the page layout has settled
        holder.updateMeasuredHeight(view)
        view.postDelayed({ holder.updateMeasuredHeight(view) }, 60)
        view.postDelayed({ holder.updateMeasuredHeight(view) }, 180)
    }
}
