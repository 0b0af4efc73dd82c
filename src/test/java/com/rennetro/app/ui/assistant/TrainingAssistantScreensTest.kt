/*
 * Drives the training assistant hub through its cards, with Screens.follow picking up each
 * activity a click starts. The first test types a text, lets its draft autosave, and submits it.
 * It then opens the resulting knowledge item, edits and saves it, and asks the knowledge test chat
 * a question whose answer must quote the edited sentence. The second test checks that a URL with
 * no host is refused with an alert and that nothing reaches the URL history.
 */
package com.rennetro.app.ui.assistant

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.info.Screens
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class TrainingAssistantScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Finds the hub row showing `title` and clicks it, which starts that card's screen.
     */
    private fun openCard(hub: Activity, title: String) =
        AssistantViews.row(hub.findViewById(R.id.recyclerView), title).performClick()

    @Test
    fun typedTextIsInTheKnowledgeBaseEditedThereAndQuotedByTheKnowledgeTest() {
        TestUsers.signIn()
        val texts = TrainerTextUploadRepository(app)
        val hub = Screens.start(TrainingAssistantActivity::class.java)
        openCard(hub, "上传文本")
        val upload = Screens.follow(hub, TrainerTextUploadActivity::class.java)
        upload.findViewById<View>(R.id.btnAdd).performClick()
        val input = Screens.follow(upload, TrainerTextInputActivity::class.java)
        input.findViewById<EditText>(R.id.editTitle).setText("差旅制度")
        input.findViewById<EditText>(R.id.editContent).setText("出差住宿每晚不超过五百元。报销需在十日内提交。")
        // The draft is saved two seconds after typing stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Screens.waitUntil("the draft") { texts.loadDraft().getOrThrow().text == "出差住宿每晚不超过五百元。报销需在十日内提交。" }
        input.findViewById<View>(R.id.btnSubmit).performClick()
        // Robolectric does not pass an activity's result back by itself. This hands the input
        // screen's result code and intent to the upload screen, as a finish would on a device.
        shadowOf(upload).receiveResult(input.intent, shadowOf(input).resultCode, shadowOf(input).resultIntent)
        Screens.waitUntil("the ingested text") { texts.fetchTextHistory().getOrThrow().map { it.title } == listOf("差旅制度") }
        // After a successful submit, the saved draft is removed.
        Screens.waitUntil("the dropped draft") { !texts.loadDraft().getOrThrow().exists }

        openCard(hub, "我的知识库")
        val base = Screens.follow(hub, TrainerKnowledgeBaseActivity::class.java)
        val items = base.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitUntil("the knowledge item") { Screens.rows(items).size == 1 }
        AssistantViews.row(items, "差旅制度").performClick()
        val detail = Screens.follow(base, TrainerKnowledgeDetailActivity::class.java)
        val editor = detail.findViewById<EditText>(R.id.contentEditor)
        // The preview loads asynchronously into the editor.
        Screens.waitUntil("the preview") { editor.text.contains("五百元") }
        // Edit mode is entered before the text is replaced.
        detail.findViewById<View>(R.id.btnEdit).performClick()
        editor.setText("出差住宿每晚不超过六百元。报销需在十日内提交。")
        detail.findViewById<View>(R.id.btnSave).performClick()
        // A RESULT_OK result marks the save as finished.
        Screens.waitUntil("the saved edit") { shadowOf(detail).resultCode == Activity.RESULT_OK }
        val knowledge = TrainerKnowledgeBaseRepository(app)
        val id = knowledge.fetchKnowledgeList().getOrThrow().single().id
        // Confirms the edit reached the server and not just the screen.
        assertTrue(knowledge.fetchKnowledgePreview(id).getOrThrow()!!.plainText!!.contains("六百元"))

        openCard(hub, "知识库测试")
        val chat = Screens.follow(hub, TrainerKnowledgeTestActivity::class.java)
        chat.findViewById<EditText>(R.id.etInput).setText("住宿每晚多少钱？")
        chat.findViewById<View>(R.id.btnSend).performClick()
        val messages = chat.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitUntil("the answer") {
            // The answer must quote the edited wording. This shows the test chat searches the
            // updated content, not the original text.
            Screens.rows(messages).any { Screens.text(it, R.id.tvMessage).contains("出差住宿每晚不超过六百元") }
        }
    }

    @Test
    fun urlWithoutAHostIsRefused() {
        TestUsers.signIn()
        val hub = Screens.start(TrainingAssistantActivity::class.java)
        openCard(hub, "上传网址")
        val screen = Screens.follow(hub, TrainerUrlUploadActivity::class.java)
        screen.findViewById<EditText>(R.id.etUrl).setText("http://")
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("网址格式不正确", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The history stays empty, so the URL was refused before anything was recorded.
        assertTrue(TrainerUrlUploadRepository(app).fetchUrlHistory().getOrThrow().isEmpty())
    }
}
