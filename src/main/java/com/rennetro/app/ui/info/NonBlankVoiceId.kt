/*
 * Predicate that keeps only strings containing at least one non-whitespace character.
 */
package com.rennetro.app.ui.info

import kotlin.jvm.internal.Lambda

internal object NonBlankVoiceId : Lambda<Boolean>(1), (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
