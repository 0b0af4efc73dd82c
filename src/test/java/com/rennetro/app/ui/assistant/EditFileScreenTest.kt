/*
 * Drives EditFileActivity for a signed-in user through uploading a file from the picker, opening
 * it, renaming it and deleting it. After each action it waits for the list row to change and
 * checks the server's list through a separate EditFileRepository. Opening the file is checked
 * through the intent that the screen starts, not through a launched screen.
 */
package com.rennetro.app.ui.assistant

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.info.ChatFilePreviewActivity
import com.rennetro.app.ui.info.Screens
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class EditFileScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun uploadedFileIsListedOpenedRenamedAndDeleted() {
        TestUsers.signIn()
        val files = EditFileRepository(app)
        val screen = Screens.start(EditFileActivity::class.java)
        // The add button opens the file picker, which pick answers with a new text file.
        screen.findViewById<View>(R.id.btnAdd).performClick()
        AssistantViews.pick(screen, File(app.cacheDir, "合同草案.txt").apply { writeText("第一条 付款方式") })
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitUntil("the uploaded file") { Screens.rows(list).size == 1 }
        assertEquals("合同草案.txt", Screens.text(Screens.rows(list)[0], R.id.tvTitle))
        // single() also checks that the server holds exactly one file.
        val stored = files.fetchMyFiles().getOrThrow().single()

        Screens.rows(list)[0].findViewById<View>(R.id.cardSurface).performClick()
        // peekNextStartedActivity waits without consuming the intent, and nextStartedActivity then
        // takes it off the queue.
        Screens.waitUntil("the editor") { shadowOf(screen).peekNextStartedActivity() != null }
        val editor = shadowOf(screen).nextStartedActivity
        assertEquals(ChatFilePreviewActivity::class.java.name, editor.component?.className)
        // The editor receives the stored document's id in the "extra_doc_id" extra.
        assertEquals(stored.id, editor.getStringExtra("extra_doc_id"))

        // The buttons a swipe to the left reveals.
        Screens.rows(list)[0].findViewById<View>(R.id.btnRename).performClick()
        AssistantViews.input(AssistantViews.latestDialog()).setText("合同终稿.txt")
        // Confirming the dialog sends the rename, and the row updates only after the server
        // answers.
        Screens.confirmDialog()
        Screens.waitUntil("the renamed file") { Screens.rows(list).firstOrNull()?.let { Screens.text(it, R.id.tvTitle) } == "合同终稿.txt" }
        // The server's copy has the new name too.
        assertEquals("合同终稿.txt", files.fetchMyFiles().getOrThrow().single().name)

        Screens.rows(list)[0].findViewById<View>(R.id.btnDelete).performClick()
        Screens.confirmDialog()
        // The row disappears after the delete is confirmed, and the server list is then empty.
        Screens.waitUntil("the deleted file") { Screens.rows(list).isEmpty() }
        assertTrue(files.fetchMyFiles().getOrThrow().isEmpty())
    }
}
