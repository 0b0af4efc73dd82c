/*
 * Turns a row of cells into tab-separated text, normalizing each cell first.
 */
package com.rennetro.app.ui.info

internal object MakeCopyableRowLambda : Function1<List<String>, CharSequence> {
    override fun invoke(it: List<String>): CharSequence = it.joinToString(separator = "\t", transform = MakeCopyableCellLambda)
}
