package com.rennetro.app.ui.assistant

// Replaces a hexadecimal numeric character reference with its character; unparsable matches stay as they are.
internal object HexEntityDecoder : Function1<MatchResult, CharSequence> {
    override fun invoke(match: MatchResult): CharSequence {
        // Hex digits that overflow Int fall back to the original match text.
        val code = match.groupValues[1].toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) } ?: return match.value
        return String(Character.toChars(code))
    }
}
