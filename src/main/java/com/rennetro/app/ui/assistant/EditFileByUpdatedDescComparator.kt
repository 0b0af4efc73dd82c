/*
 * Orders files newest first by comparing timestamp strings in reverse, using updatedAt, then
 * createdAt, then an empty string; comparison is lexicographic.
 */
package com.rennetro.app.ui.assistant

private class EditFileByUpdatedDescComparator : Comparator<EditFileRepository.MyFileItem> {
    override fun compare(a: EditFileRepository.MyFileItem, b: EditFileRepository.MyFileItem): Int {
        val bTime = b.updatedAt ?: b.createdAt ?: ""
        val aTime = a.updatedAt ?: a.createdAt ?: ""
        return compareValues(bTime, aTime)
    }
}
