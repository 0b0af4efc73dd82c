/*
 * Wraps a list of ChatMediaSelectionResult entries in one value.
 */
package com.rennetro.app.ui.info

data class ChatMediaPickerResult(
    val items: List<ChatMediaSelectionResult>
)
