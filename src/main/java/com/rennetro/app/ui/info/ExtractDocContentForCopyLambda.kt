/*
 * Uses the first capture group of a regex match as the replacement text.
 */
package com.rennetro.app.ui.info

import kotlin.text.MatchResult

internal object ExtractDocContentForCopyLambda : Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence = it.groupValues[1]
}
