package com.rennetro.app.ui.assistant

// Replaces a decimal numeric character reference with its character; unparsable matches stay as they are.
internal object DecimalEntityDecoder : Function1<MatchResult, CharSequence> {
    override fun invoke(match: MatchResult): CharSequence {
        // Digits that overflow Int fall back to the original match text.
        val code = match.groupValues[1].toIntOrNull() ?: return match.value
        return if (Character.isValidCodePoint(code)) String(Character.toChars(code)) else match.value
    }
}
