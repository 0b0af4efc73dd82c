package com.rennetro.app.ui.assistant

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that reports only the finished change, for callers that just re-read the text.
 */
class SimpleTextWatcher(private val onChanged: (Editable?) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        onChanged(s)
    }
}
