/*
 * Function object that forwards an item and its anchor view to the activity's showFileActions,
 * matching the adapter's long-press callback type.
 */
package com.rennetro.app.ui.assistant

import android.view.View

private class EditFileActionsHandler(
    private val activity: EditFileActivity
) : (EditFileRepository.MyFileItem, View) -> Unit {
    override fun invoke(item: EditFileRepository.MyFileItem, anchor: View) {
        activity.showFileActions(item, anchor)
    }
}
