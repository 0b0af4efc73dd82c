/*
 * Holds one media Uri together with a video flag and MIME type.
 */
package com.rennetro.app.ui.info

import android.net.Uri

data class ChatMediaSelectionResult(
    val uri: Uri,
    val isVideo: Boolean,
    val mimeType: String,
)
