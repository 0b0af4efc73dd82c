/*
 * Holds one card's text, icon references and two gradient colours as ARGB ints.
 */
package com.rennetro.app.ui.assistant

internal data class TrainingAssistantCard(
    val title: String,
    val subtitle: String,
    val sfSymbolName: String,
    val iconRawRes: Int,
    val gradientStartColor: Int,
    val gradientEndColor: Int
)
