/*
 * Closes the picker's bottom sheet when run as its cancel callback.
 */
package com.rennetro.app.ui.assistant

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class PickerCancelAction(
    private val dialog: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
