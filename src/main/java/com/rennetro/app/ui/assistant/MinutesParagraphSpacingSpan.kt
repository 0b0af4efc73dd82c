/*
 * A LineHeightSpan that adds vertical pixels to the lines it covers. spacingBeforePx goes above
 * the span's first line, lineSpacingPx below every covered line, and spacingAfterPx below its last
 * line.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan

class MinutesParagraphSpacingSpan(
    private val lineSpacingPx: Int = 0,
    private val spacingBeforePx: Int = 0,
    private val spacingAfterPx: Int = 0,
) : LineHeightSpan {
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        v: Int,
        fm: Paint.FontMetricsInt,
    ) {
        if (lineSpacingPx == 0 && spacingBeforePx == 0 && spacingAfterPx == 0) return
        val spanned = text as? Spanned ?: return
        // The span's own bounds identify the first and last lines. A span not attached to the text
        // reports -1 and changes nothing.
        val spanStart = spanned.getSpanStart(this)
        val spanEnd = spanned.getSpanEnd(this)
        if (spanStart == -1 || spanEnd == -1) return

        // Example: with spacingBeforePx = 12, ascent and top drop by 12, so the first line is 12px
        // taller at the top.
        if (start == spanStart && spacingBeforePx != 0) {
            fm.ascent -= spacingBeforePx
            fm.top -= spacingBeforePx
        }
        if (lineSpacingPx != 0) {
            fm.descent += lineSpacingPx
            fm.bottom += lineSpacingPx
        }
        if (end == spanEnd && spacingAfterPx != 0) {
            fm.descent += spacingAfterPx
            fm.bottom += spacingAfterPx
        }
    }
}
