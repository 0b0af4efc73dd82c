/*
 * Removes a leading data: prefix, then leading whitespace: "data:  x" gives "x".
 */
package com.rennetro.app.ui.assistant

private object StreamingDataRawTrim : (String) -> CharSequence {

    override fun invoke(it: String): CharSequence {
        return it.removePrefix("data:").trimStart()
    }
}
