/*
 * Normalizes one cell's text, exactly as the table-copy cell transform does.
 */
package com.rennetro.app.ui.info

internal object MakeCopyableCellLambda : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence = ModelChatAdapter.normalizedTableCellText(it)
}
