/*
 * Rebuilds a Markdown link from a match, using group 1 as the label and group 2 as the URL.
 */
package com.rennetro.app.ui.info

import kotlin.text.MatchResult

internal object FixOrphanedCameLawLinksLambda : Function1<MatchResult, CharSequence> {
    override fun invoke(it: MatchResult): CharSequence = "[${it.groupValues[1]}](${it.groupValues[2]})"
}
