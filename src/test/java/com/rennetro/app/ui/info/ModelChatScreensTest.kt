/*
 * Drives ModelChatActivity and ChatFilePreviewActivity in Robolectric as a signed-in user. It
 * checks both what the screens show and, through direct HTTP calls to TestUsers.baseUrl, what the
 * backend stored. Screens the chat starts, such as the file picker, voice input, export target and
 * friend selection, are faked by answering the last started intent. Replies stream asynchronously,
 * so tests poll through Screens.waitUntil, and ask returns only once a reply row shows its action
 * bar. Every test signs in first, and the helpers keep no state of their own beyond reading the
 * application.
 */
package com.rennetro.app.ui.info

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The model chat and the file preview, driven as a user would against the backend stand-in. */
@RunWith(AppTestRunner::class)
class ModelChatScreensTest {
    /**
     * A getter, so the application is read again on each access instead of once when the test
     * instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each call starts a new activity instance; tests call it a second time to check what survives
     * reopening the screen.
     */
    private fun open() = Screens.start(ModelChatActivity::class.java, ModelChatActivity.createIntent(app))

    /**
     * Only rows holding an R.id.actionBar view count as replies, so question rows and file bubbles
     * are not counted.
     */
    private fun replyRows(chat: Activity) =
        Screens.rows(chat.findViewById(R.id.rvMessages)).filter { it.findViewById<View>(R.id.actionBar) != null }

    /** Types [question], sends it and waits until its reply has finished streaming. */
    private fun ask(chat: Activity, question: String): View {
        // Counting first lets the wait below tell a new reply apart from the ones already
        // finished.
        val before = replyRows(chat).size
        chat.findViewById<EditText>(R.id.etComposer).setText(question)
        chat.findViewById<View>(R.id.btnSend).performClick()
        // A new row alone may still be streaming; the wait also needs the latest row's action bar
        // to be visible.
        Screens.waitUntil("the reply to $question") {
            replyRows(chat).let { it.size > before && it.last().findViewById<View>(R.id.actionBar).isVisible }
        }
        return replyRows(chat).last()
    }

    /**
     * Joins the text of the visible TextViews depth first, one per line; a hidden view and its
     * whole subtree add nothing. For example, a row with a visible title "A" and a hidden label
     * "B" yields "A\n".
     */
    private fun shown(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString() + "\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { shown(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * The copyable text of a reply without its spacing: the app's final spacing pattern is a
     * literal left empty in the given code, which puts blank lines between the characters.
     */
    private fun squeezed(text: CharSequence) = text.filterNot { it.isWhitespace() }.toString()

    /**
     * Depth-first search that includes the root itself; once a view matches, its own children are
     * not searched.
     */
    private fun <T : View> find(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Hands [data] back to [from] as the result of the screen it started last. */
    private fun answer(from: Activity, data: Intent, cls: Class<*>? = null): Intent {
        // nextStartedActivity takes the most recent request off Robolectric's queue. Checking its
        // class name makes sure the result goes to the intended screen, and the request is
        // returned so callers can inspect its action and extras.
        val request = shadowOf(from).nextStartedActivity
        if (cls != null) assertEquals(cls.name, request.component?.className)
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, data)
        return request
    }

    /** Taps the row titled [title] of the popup menu shown last. */
    private fun tapMenu(title: String) {
        // latestPopupWindow is the popup Robolectric saw last; rows are matched by their tvTitle
        // text, and first throws if no row has that title.
        val menu = shadowOf(app).latestPopupWindow.contentView.findViewById<LinearLayout>(R.id.menuContainer)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { Screens.text(it, R.id.tvTitle) == title }.performClick()
    }

    /**
     * Talks to the backend directly with the user's bearer token, so assertions see server state
     * independently of the app's own client. A body turns on output and sends it as JSON, and a
     * 4xx or 5xx status makes inputStream throw.
     */
    private fun call(token: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = URL(TestUsers.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    /**
     * The titles come from the data array in the order the server returns them.
     */
    private fun chatTitles(token: String) =
        call(token, "GET", "/api/chat/list").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }

    @Test
    fun questionStreamsStepsThenItsReplyAndSendAgainStopsALongOne() {
        TestUsers.signIn()
        val chat = open()
        // The reply quotes the question, which lets assertions locate it.
        val reply = ask(chat, "试用期最长多久")
        assertTrue(shown(reply), shown(reply).contains("关于「试用期最长多久」，整理如下"))
        val stored = ModelChatLocalStore.loadMessages(app, ModelChatLocalStore.currentChatId(app)).last()
        // The stored reply keeps exactly the one step that streamed before the answer.
        assertEquals(listOf("正在理解问题..."), stored.steps)

        // 1500 repetitions of a two-character word, 3000 characters in all; since the reply quotes
        // the question, it streams long enough to be interrupted.
        chat.findViewById<EditText>(R.id.etComposer).setText("租金".repeat(1500))
        chat.findViewById<View>(R.id.btnSend).performClick()
        // Waiting for streamed text makes sure the next tap lands mid-reply and not before the
        // request starts.
        Screens.waitUntil("the reply to start") {
            replyRows(chat).size == 2 && replyRows(chat).last().findViewById<TextView>(R.id.tvStreamingContent).text.isNotEmpty()
        }
        // A second tap on send while a reply streams stops it.
        chat.findViewById<View>(R.id.btnSend).performClick()
        Screens.waitUntil("the stopped reply") { replyRows(chat).last().findViewById<View>(R.id.actionBar).isVisible }
        // The full reply goes on to the knowledge-base line, as the switches test shows; a stopped
        // reply must not reach it.
        assertFalse(shown(replyRows(chat).last()).contains("私有知识库"))

        // A new chat opened while a reply streams: the reply still ends in the chat it belongs to.
        val first = ModelChatLocalStore.currentChatId(app)
        chat.findViewById<EditText>(R.id.etComposer).setText("租金".repeat(1500))
        chat.findViewById<View>(R.id.btnSend).performClick()
        Screens.waitUntil("the next reply to start") {
            // While text is arriving, the stored message's receiptType is "streaming".
            ModelChatLocalStore.loadMessages(app, first).last().let { it.receiptType == "streaming" && it.text.isNotEmpty() }
        }
        // Opening a new chat here moves the screen away from the chat whose reply is still
        // arriving.
        chat.findViewById<View>(R.id.cardNewChat).performClick()
        Screens.waitUntil("the reply ended in its chat") {
            // An empty receiptType marks the reply as finished, and its full text must land in the
            // first chat's stored history.
            ModelChatLocalStore.loadMessages(app, first).last().let { it.receiptType == "" && it.text.startsWith("关于「租金") }
        }
    }

    @Test
    fun attachedTextFileIsUploadedAndItsTextGoesWithTheQuestion() {
        val me = TestUsers.signIn()
        // Creates a real file so the picker result below can point at it through a file URI.
        val file = File(app.cacheDir, "租赁条款.txt").apply { writeText("押金为两个月租金，逾期付款每日加收千分之五。") }
        val chat = open()
        chat.findViewById<View>(R.id.btnPlus).performClick()
        chat.findViewById<View>(R.id.actionFile).performClick()
        // Fakes the picker's result: four parallel extras with one entry each, holding the name,
        // URI, MIME type and size.
        answer(chat, Intent()
            .putStringArrayListExtra("extra_selected_names", arrayListOf(file.name))
            .putStringArrayListExtra("extra_selected_uris", arrayListOf(Uri.fromFile(file).toString()))
            .putStringArrayListExtra("extra_selected_mime_types", arrayListOf("text/plain"))
            .putExtra("extra_selected_sizes", longArrayOf(file.length())), ChatFilePickerActivity::class.java)
        val cards = chat.findViewById<ViewGroup>(R.id.pendingFileContainer)
        // The card's meta text ends with the uploaded marker once the upload completes; sending
        // earlier would go without the file.
        Screens.waitUntil("the uploaded card") { cards.childCount == 1 && Screens.text(cards.getChildAt(0), R.id.tvFileMeta).endsWith("已上传") }
        assertEquals(file.name, Screens.text(cards.getChildAt(0), R.id.tvFileName))

        val reply = ask(chat, "这份条款有什么风险")
        // The file's text turns up in the reply, so its content went with the question.
        assertTrue(shown(reply), shown(reply).contains("押金为两个月租金，逾期付款每日加收千分之五。"))
        // Sending moves the pending card into the message, which empties the container.
        assertEquals(0, cards.childCount)
        // The server's first message in this chat lists the file by name, so the upload is
        // attached to the question on the backend too.
        val sent = call(me.token, "GET", "/api/chat/${ModelChatLocalStore.currentChatId(app)}").getJSONObject("data").getJSONArray("messages").getJSONObject(0)
        assertEquals(file.name, sent.getJSONArray("files").getJSONObject(0).getString("name"))

        // The sent file's bubble opens it in the preview.
        Screens.rows(chat.findViewById(R.id.rvMessages)).first { it.findViewById<View>(R.id.fileBubble) != null }
            .findViewById<View>(R.id.fileBubble).performClick()
        // Screens.follow opens the activity that the bubble tap started.
        val preview = Screens.follow(chat, ChatFilePreviewActivity::class.java)
        assertEquals(file.name, preview.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The editor WebView is added to the container asynchronously.
        Screens.waitUntil("the editor") { find(preview.findViewById(R.id.fileContainer), WebView::class.java).isNotEmpty() }
    }

    @Test
    fun voiceResultFillsTheComposer() {
        TestUsers.signIn()
        val chat = open()
        chat.findViewById<View>(R.id.btnPlus).performClick()
        chat.findViewById<View>(R.id.actionVoice).performClick()
        // The converted text is padded on purpose; the composer must receive it trimmed.
        val request = answer(chat, Intent().putExtra("extra_converted_text", "  帮我看看这份合同  "), VoiceRecordActivity::class.java)
        // The usage-mode extra tells the voice screen which caller it serves.
        assertEquals("model_chat", request.getStringExtra("extra_usage_mode"))
        assertEquals("帮我看看这份合同", chat.findViewById<EditText>(R.id.etComposer).text.toString())
    }

    @Test
    fun searchAndKnowledgeSwitchesAreKeptAndSentWithEveryQuestion() {
        TestUsers.signIn()
        val chat = open()
        chat.findViewById<View>(R.id.btnPlus).performClick()
        // Tapping the rows flips both switches, so both are on for the next question.
        chat.findViewById<View>(R.id.rowWebSearchSwitch).performClick()
        chat.findViewById<View>(R.id.rowPrivateKbSwitch).performClick()
        val reply = shown(ask(chat, "加班费怎么算"))
        // The reply echoes the state of each switch it was sent with.
        assertTrue(reply, reply.contains("联网搜索：已开启") && reply.contains("私有知识库：已开启"))

        // A second instance shows both switches already checked, so the choice outlives the
        // screen.
        val again = open()
        assertTrue(again.findViewById<MaterialSwitch>(R.id.switchWebSearch).isChecked)
        assertTrue(again.findViewById<MaterialSwitch>(R.id.switchPrivateKb).isChecked)
    }

    @Test
    fun drawerListsPastChatsFromTheServerAndOpeningOneRestoresIt() {
        TestUsers.signIn()
        val first = open()
        // Two chats with one question each, made in order.
        ask(first, "劳动合同试用期多久")
        first.findViewById<View>(R.id.cardNewChat).performClick()
        ask(first, "公司拖欠工资怎么办")
        // As on a fresh install: nothing of these chats is kept on the phone.
        app.getSharedPreferences("rennetro_model_chat", Context.MODE_PRIVATE).edit().clear().commit()

        // With the local copy cleared, the drawer can only list what the server returns.
        val chat = open()
        chat.findViewById<View>(R.id.btnDrawer).performClick()
        val history = chat.findViewById<RecyclerView>(R.id.rvDrawerHistory)
        fun titles() = Screens.rows(history).map { Screens.text(it, R.id.tvTitle) }
        Screens.waitUntil("the server's chats") { titles().size == 2 }
        // The newest chat is listed first.
        assertEquals(listOf("公司拖欠工资怎么办", "劳动合同试用期多久"), titles())
        chat.findViewById<EditText>(R.id.etDrawerSearch).setText("试用期")
        // The filter applies as the search text changes, with no wait.
        assertEquals(listOf("劳动合同试用期多久"), titles())

        // After the filter, row 0 is the only remaining chat.
        Screens.rows(history)[0].performClick()
        // Restoring loads the chat back from the server, so the rows appear asynchronously.
        Screens.waitUntil("the restored chat") { replyRows(chat).size == 1 }
        val restored = shown(chat.findViewById(R.id.rvMessages))
        assertTrue(restored, restored.contains("劳动合同试用期多久") && restored.contains("关于「劳动合同试用期多久」"))
    }

    @Test
    fun copyPutsTheReplyOnTheClipboardAndWordExportWritesADocx() {
        TestUsers.signIn()
        val chat = open()
        val reply = ask(chat, "请起草一份房屋租赁合同")
        reply.findViewById<View>(R.id.btnCopy).performClick()
        // The clipboard text is squeezed before matching, so spacing differences don't matter.
        val clip = squeezed((app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertTrue(clip, clip.startsWith("关于「请起草一份房屋租赁合同」") && clip.contains("第一条合同目的"))

        reply.findViewById<View>(R.id.btnExportWord).performClick()
        Screens.waitUntil("the export choices") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val target = Uri.parse("content://documents/合同草稿.docx")
        val written = ByteArrayOutputStream()
        // Writes to this content URI are captured in memory instead of going to a document
        // provider.
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        // The result of the create-document request hands the app the target URI.
        val request = answer(chat, Intent().setData(target))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        Screens.waitUntil("the saved file") { ShadowToast.getTextOfLatestToast() == "已保存到文件" }
        val zip = ZipInputStream(written.toByteArray().inputStream())
        // Advances the zip stream to word/document.xml, the body part of a .docx, so readBytes
        // reads only that entry.
        while (zip.nextEntry?.name != "word/document.xml") Unit
        val document = zip.readBytes().toString(Charsets.UTF_8)
        // Unlike the squeezed clipboard check, the document text keeps the space after the article
        // number.
        assertTrue(document, document.contains("房屋租赁合同") && document.contains("第一条 合同目的：请起草一份房屋租赁合同"))
    }

    @Test
    fun replyForwardedToAFriendArrivesInTheirConversation() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        val chat = open()
        ask(chat, "离职需要提前几天通知").findViewById<View>(R.id.btnForward).performClick()
        // The faked selection result lists the friend's id.
        answer(chat, Intent().putStringArrayListExtra("extra_selected_friend_ids", arrayListOf(friend.id)), SelectChatActivity::class.java)
        Screens.waitUntil("the forward") { ShadowToast.getTextOfLatestToast() == "转发成功" }

        val repo = FriendChatRepository(TestUsers.baseUrl)
        // The friend's side is read with the friend's own token: find the conversation, sync it
        // from the server, then read the cache; without the sync the cache would not hold the
        // forwarded message.
        val conversation = repo.ensureConversation(app, friend.token, friend.id, me.id).getOrThrow()
        repo.syncMessages(app, friend.token, friend.id, conversation, null, null, false).getOrThrow()
        // single fails unless exactly one message arrived.
        val received = repo.loadMessagesCached(app, friend.id, conversation).single()
        assertTrue(received.text, squeezed(received.text).startsWith("关于「离职需要提前几天通知」"))
    }

    @Test
    fun deleteRemovesTheChatFromTheDrawerAndTheServer() {
        val me = TestUsers.signIn()
        val chat = open()
        ask(chat, "借条怎么写")
        // Asking once creates the chat on the server under the question as its title.
        assertEquals(listOf("借条怎么写"), chatTitles(me.token))
        chat.findViewById<View>(R.id.btnMore).performClick()
        tapMenu("删除")
        // Deletion waits for the confirmation dialog.
        Screens.confirmDialog()
        Screens.waitUntil("the deletion") { ShadowToast.getTextOfLatestToast() == "已删除" }
        // Both the server's list and the drawer must be empty afterwards, and the message list
        // must be cleared.
        assertEquals(emptyList<String>(), chatTitles(me.token))
        assertTrue(chat.findViewById<View>(R.id.tvDrawerEmpty).isVisible)
        assertEquals(0, replyRows(chat).size)
    }

    @Test
    fun lawCitationOpensTheLawTextWithItsArticle() {
        val me = TestUsers.signIn()
        // Seeds the user's law library with one article so the reply can cite it as a link.
        call(me.token, "POST", "/api/user-law/ingest-text", JSONObject().put("title", "民法典")
            .put("text", "第五百七十七条 当事人一方不履行合同义务的，应当承担违约责任。"))
        val chat = open()
        val reply = ask(chat, "《民法典》第五百七十七条怎么理解")
        // Picks the first TextView whose text carries a ReplyLinkSpan; firstNotNullOf throws if no
        // citation became a link.
        val (view, link) = find(reply, TextView::class.java).firstNotNullOf { tv ->
            (tv.text as? Spanned)?.let { it.getSpans(0, it.length, ReplyLinkSpan::class.java).firstOrNull() }?.let { tv to it }
        }
        // Calls the span's click handler directly, as a tap on the link would.
        link.onClick(view)
        val law = Screens.follow(chat, ModelLawDetailActivity::class.java)
        assertEquals("民法典", law.findViewById<TextView>(R.id.tvTitle).text.toString())
        val web = law.findViewById<WebView>(R.id.webView)
        Screens.waitUntil("the law text") { web.isVisible }
        // Robolectric records the HTML handed to the WebView; its base URL must be the backend.
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals(TestUsers.baseUrl, page.baseUrl)
        // The article name appears inside double quotes in the page, which is how the page
        // receives the article to show.
        assertTrue(page.data, page.data.contains("当事人一方不履行合同义务的，应当承担违约责任。") && page.data.contains("\"第五百七十七条\""))
    }

    @Test
    fun chatFileOpensInTheEditorPageAndIsFavoritedWithATag() {
        val me = TestUsers.signIn()
        val file = File(app.filesDir, "会议纪要.txt").apply { writeText("周五前提交合同初稿。") }
        // As a sent file bubble of a friend chat opens it.
        val payload = FriendChatMediaModels.FilePayload(file.name, "30 B", file.length(), null, null, null, file.path, null, "text/plain", "txt")
        val preview = Screens.start(ChatFilePreviewActivity::class.java, ChatFilePreviewActivity.createIntent(app, "msg-1", payload))
        assertEquals(file.name, preview.findViewById<TextView>(R.id.tvTitle).text.toString())
        val container = preview.findViewById<ViewGroup>(R.id.fileContainer)
        Screens.waitUntil("the editor page") { find(container, WebView::class.java).isNotEmpty() }
        val editor = shadowOf(find(container, WebView::class.java).single())
        // The page embeds its settings as a JSON object assigned to __contractReviewNativeEnv__
        // and ending with a semicolon and a newline; cutting between those markers recovers the
        // JSON.
        val env = JSONObject(editor.lastLoadDataWithBaseURL.data.substringAfter("__contractReviewNativeEnv__ = ").substringBefore(";\n"))
        val docId = env.getString("docId")

        // The page asks the native side for the document, as its script does.
        val bridge = editor.getJavascriptInterface("contractReviewBridge")
        // Reflection calls postMessage the way the page's script would; setting it accessible lets
        // the call go through.
        val post = bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java).apply { isAccessible = true }
        post.invoke(bridge, "contractReviewRequest", JSONObject().put("requestId", "r1").put("method", "GET")
            .put("url", "${env.getString("appBaseURL")}/api/newfiles/$docId")
            .put("headers", JSONObject().put("Authorization", "Bearer ${env.getString("accessToken")}")).toString())
        // The native side answers by evaluating a resolve call carrying the request id and the
        // HTTP status, here 200.
        Screens.waitUntil("the document") { editor.lastEvaluatedJavascript.orEmpty().startsWith("window.__contractReviewNativeResolve(\"r1\", 200") }
        // The resolved payload contains the file's text, so the document came back through the
        // bridge.
        assertTrue(editor.lastEvaluatedJavascript.contains("周五前提交合同初稿。"))

        preview.findViewById<View>(R.id.btnMenu).performClick()
        tapMenu("收藏")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The favorite dialog has a single EditText, which takes the tag name.
        find(dialog.window!!.decorView, EditText::class.java).single().setText("会议")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitUntil("the favorite") { ShadowToast.getTextOfLatestToast() == "收藏成功" }
        // The new favorite must be the first item, holding the file kind, the file name, the tag
        // and the editor's docId.
        val favorite = call(me.token, "GET", "/api/favorites").getJSONArray("items").getJSONObject(0)
        assertEquals(listOf("file", file.name, "会议", docId), listOf(favorite.getString("kind"), favorite.getString("title"),
            favorite.getJSONArray("tags").getJSONObject(0).getString("name"), favorite.getJSONObject("payload").getString("docId")))
    }

    @Test
    fun emptyQuestionIsNotSentAndAFailedStreamShowsTheFailureText() {
        val me = TestUsers.signIn()
        val chat = open()
        chat.findViewById<EditText>(R.id.etComposer).setText("   ")
        chat.findViewById<View>(R.id.btnSend).performClick()
        // A blank question adds no row at all.
        assertEquals(0, Screens.rows(chat.findViewById(R.id.rvMessages)).size)
        // Nothing reaches the server for a blank question.
        assertEquals(emptyList<String>(), chatTitles(me.token))

        // A session the server no longer knows: the stream is refused.
        AuthSessionStore.save(app, "expired-${me.token}", me.id)
        // A new instance picks up the saved session that the server rejects.
        val stale = open()
        val reply = shown(ask(stale, "合同违约怎么办"))
        // The reply row shows the failure text instead of an answer.
        assertTrue(reply, reply.contains("请求失败，请稍后重试"))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("未登录"))
        // The refused question leaves no chat on the server.
        assertEquals(emptyList<String>(), chatTitles(me.token))
    }
}
