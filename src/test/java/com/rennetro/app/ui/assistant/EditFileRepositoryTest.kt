/*
 * Checks EditFileRepository's own-file calls for a signed-in user: two uploads, the newest-first
 * listing, a rename and a delete. After each change the list is fetched again from the server.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.assistant.EditFileRepository.DatabaseAssetKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class EditFileRepositoryTest {
    @Test
    fun uploadedFilesAreListedNewestFirstRenamedAndDeleted() {
        TestUsers.signIn()
        val repo = EditFileRepository(RuntimeEnvironment.getApplication())
        val first = repo.uploadMyFile("draft".toByteArray(), "a.docx", repo.mimeTypeFor("docx")).getOrThrow()
        val second = repo.uploadMyFile("notes".toByteArray(), "b.txt", repo.mimeTypeFor("txt")).getOrThrow()
        // The second upload is listed first.
        assertEquals(listOf(second.docId, first.docId), repo.fetchMyFiles().getOrThrow().map { it.id })

        // docId is nullable, so !! fails the test if the upload came back without one.
        repo.renameDatabaseItem(DatabaseAssetKind.DOCUMENT, first.docId!!, "合同.docx").getOrThrow()
        val renamed = repo.fetchMyFiles().getOrThrow()
        // Renaming keeps the order the files are listed in.
        assertEquals(listOf("合同.docx", "b.txt"), renamed.map { it.displayName })

        repo.deleteDatabaseItem(DatabaseAssetKind.DOCUMENT, second.docId!!).getOrThrow()
        // Only the first file remains.
        assertEquals(listOf(first.docId), repo.fetchMyFiles().getOrThrow().map { it.id })
    }
}
