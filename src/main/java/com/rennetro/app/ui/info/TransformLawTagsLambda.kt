/*
 * Converts a law tag match into a Markdown link. Group 1 holds the attributes and group 2 holds
 * the inner text. The URL is built from the name and article attributes.
 */
package com.rennetro.app.ui.info

import kotlin.text.MatchResult

internal object TransformLawTagsLambda : Function1<MatchResult, CharSequence> {
    override fun invoke(match: MatchResult): CharSequence {
                val attrs = match.groupValues[1]
                val inline = match.groupValues[2].trim()
                val name = ModelChatAdapter.attributeValue(attrs, "name").orEmpty()
                val article = ModelChatAdapter.attributeValue(attrs, "article").orEmpty()
                // Without inner text, the label joins the non-blank name and article, so "X" and
                // "5" give "X 5".
                val label = inline.ifBlank {
                    listOf(name, article).filter { it.isNotBlank() }.joinToString(" ")
                }
                // When there is no label at all, the original tag text stays unchanged.
                if (label.isBlank()) return match.value
                val url = ModelChatAdapter.makeLawLinkUrl(name, article)
                return "[${label}](${url})"
            }
}
