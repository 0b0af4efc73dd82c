/*
 * An EditText whose scrollbars stay disabled and are never awakened. The foreground draw runs with
 * scrollbars temporarily off, and a NullPointerException from the superclass draw is logged
 * instead of propagated.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatEditText

class MinutesEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        isScrollbarFadingEnabled = false
    }

    /**
     * Returning false from both overloads stops scrolling or focus changes from showing
     * scrollbars.
     */
    override fun awakenScrollBars(): Boolean = false

    override fun awakenScrollBars(startDelay: Int, invalidate: Boolean): Boolean = false

    override fun onDrawForeground(canvas: Canvas) {
        // Scrollbars are switched off while drawing the foreground to avoid a crash in the scrollbar drawable.
        val previousVertical = isVerticalScrollBarEnabled
        val previousHorizontal = isHorizontalScrollBarEnabled
        if (previousVertical) isVerticalScrollBarEnabled = false
        if (previousHorizontal) isHorizontalScrollBarEnabled = false
        try {
            super.onDrawForeground(canvas)
        } catch (error: NullPointerException) {
            Log.w("MinutesEditText", "Skipped foreground draw after scrollbar drawable crash", error)
        }
        // Flags are restored only if they were on before the draw, and this also happens after a
        // caught exception because the catch does not rethrow. Any other exception type propagates
        // and skips the restore.
        if (previousVertical) isVerticalScrollBarEnabled = true
        if (previousHorizontal) isHorizontalScrollBarEnabled = true
    }
}
