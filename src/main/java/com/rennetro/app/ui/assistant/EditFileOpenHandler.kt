/*
 * Function object that hands a tapped item to the activity's openFile.
 */
package com.rennetro.app.ui.assistant

private class EditFileOpenHandler(
    private val activity: EditFileActivity
) : (EditFileRepository.MyFileItem) -> Unit {
    override fun invoke(item: EditFileRepository.MyFileItem) {
        activity.openFile(item)
    }
}
