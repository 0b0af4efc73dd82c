/*
 * Pairs a File with a display name and MIME type string.
 */
package com.rennetro.app.ui.info

import java.io.File

internal data class PendingForwardFileSelection(
    val file: File,
    val displayName: String,
    val mimeType: String
)
