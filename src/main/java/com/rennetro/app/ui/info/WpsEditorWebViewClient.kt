/*
 * Lets a WebView load every link itself. Once a page finishes, it logs the URL and runs a script
 * that reports the document's ready state and whether certain page globals exist, then logs the
 * JSON result.
 */
package com.rennetro.app.ui.info

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WpsEditorWebViewClient : WebViewClient() {
    /**
     * Returning false keeps every navigation inside this WebView rather than handing it to another
     * app.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("ChatFilePreview", "WPS page finished url=$url")
        view?.evaluateJavascript(
            """
            (function() {
              return JSON.stringify({
                readyState: document.readyState,
                hasInitDocument: typeof window.initDocument === 'function',
                hasWpsApi: !!window.wpsApi,
                hasNativeEnv: !!window.__contractReviewNativeEnv__,
                nativeDocId: window.__contractReviewNativeEnv__ ? window.__contractReviewNativeEnv__.docId : null
              });
            })();
            """.trimIndent()
        ) { result ->
            Log.d("ChatFilePreview", "WPS inspect page result=$result")
        }
    }

}
