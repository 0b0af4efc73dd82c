/*
 * Normalizes one table cell's text through ModelChatAdapter.normalizedTableCellText.
 */
package com.rennetro.app.ui.info

internal object ExtractTableCopiesCellLambda : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence = ModelChatAdapter.normalizedTableCellText(it)
}
