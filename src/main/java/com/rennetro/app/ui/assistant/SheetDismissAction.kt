/*
 * Closes the given bottom sheet with no other effect when invoked.
 */
package com.rennetro.app.ui.assistant

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class SheetDismissAction(
    private val dialog: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
