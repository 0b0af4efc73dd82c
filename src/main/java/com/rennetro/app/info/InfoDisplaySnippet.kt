/*
 * Wraps a single piece of text as a value for display.
 */
package com.rennetro.app.info

data class InfoDisplaySnippet(
    val text: String
)
