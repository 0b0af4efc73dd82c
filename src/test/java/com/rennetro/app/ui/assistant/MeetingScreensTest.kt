/*
 * Drives the meeting screens of a signed-in user: recording from the microphone through the
 * floating recorder, transcription, minutes, task editing, the minimum recording length, and
 * importing, searching, renaming and deleting in the history. Robolectric's recorder writes
 * nothing, so the test writes an M4A clip into the recorder's output file and registers the clip's
 * duration with the metadata retriever's shadow before stopping. AssistantViews is shared by the
 * assistant screen tests: it walks view trees to find texts, inputs and rows, and answers the file
 * picker with a local file. Before each test the recorder is bound to the test's own Application,
 * and after each test any session is cancelled.
 */
package com.rennetro.app.ui.assistant

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.info.Screens
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

/** Finds what the assistant screens show inside lists, sheets and dialogs, and answers their file picker. */
internal object AssistantViews {
    /**
     * Walks the tree depth first, listing each group before its children, so the root comes first.
     */
    fun all(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)

    fun texts(root: View): List<String> = all(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Clicks the first TextView whose text matches exactly, and fails with an exception if there
     * is none.
     */
    fun tap(dialog: Dialog, text: String) =
        all(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

    /**
     * Without a hint this returns the dialog's first EditText.
     */
    fun input(dialog: Dialog, hint: String? = null): EditText =
        all(dialog.window!!.decorView).filterIsInstance<EditText>().first { hint == null || it.hint?.toString() == hint }

    /** The row of [list] that shows [text]. */
    fun row(list: RecyclerView, text: String): View = Screens.rows(list).first { text in texts(it) }

    /** Answers the file picker [from] opened with [file], as its list of local files does. */
    fun pick(from: Activity, file: File) {
        // nextStartedActivity removes the picker intent from the queue, and receiveResult returns
        // RESULT_OK to the activity with the file's name and absolute path in the two extras it
        // reads.
        val picker = shadowOf(from).nextStartedActivity
        shadowOf(from).receiveResult(
            picker, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("extra_selected_names", arrayListOf(file.name))
                .putStringArrayListExtra("extra_selected_uris", arrayListOf(file.absolutePath))
        )
    }
}

@RunWith(AppTestRunner::class)
class MeetingScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val meetings get() = MeetingDetailRepository(app)

    /**
     * The recorder is one object per process, bound at the app's start to its Application. Robolectric
     * makes a new Application for each test, so each test binds it anew, as that start does.
     */
    @Before
    fun bindRecorderToThisApp() {
        // The backing field of an object's property is static, so set(null, null) clears it and
        // initialize then binds the recorder to this test's application.
        MeetingRecorderManager::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        MeetingRecorderManager.initialize(app)
    }

    @After
    fun endRecording() = MeetingRecorderManager.cancelSession()

    private fun startMicMeeting(): MeetingDetailActivity {
        // With the permission granted, tapping the mic card starts recording without asking for
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val history = Screens.start(MeetingMinutesActivity::class.java)
        history.findViewById<View>(R.id.cardMic).performClick()
        val detail = Screens.follow(history, MeetingDetailActivity::class.java)
        // A status starting with 录音中 shows that recording began as soon as the detail screen
        // opened.
        assertTrue(detail.findViewById<TextView>(R.id.tvStatus).text.startsWith("录音中"))
        return detail
    }

    private fun meetingId(detail: Activity) = detail.intent.getStringExtra("extra_meeting_id")!!

    /** An M4A clip of the given length: its header tells the length, as a recorder writes it. */
    private fun m4a(seconds: Int): ByteArray {
        // An ftyp box of 16 bytes with brand "M4A ", then a moov box whose declared size of 40
        // covers its own 8-byte header plus a 32-byte mvhd. In the mvhd the timescale is 1000
        // units a second and the duration is seconds × 1000 units, so 4 seconds is written as
        // 4000.
        val ftyp = ByteBuffer.allocate(16).putInt(16).put("ftypM4A ".toByteArray()).putInt(0).array()
        val moov = ByteBuffer.allocate(8).putInt(40).put("moov".toByteArray()).array()
        val mvhd = ByteBuffer.allocate(32).putInt(32).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0)
            .putInt(1000).putInt(seconds * 1000).putInt(0x00010000).array()
        return ftyp + moov + mvhd
    }

    /**
     * Robolectric's recorder writes nothing: the test puts into its output file what a device's
     * recorder writes, and tells the retriever the clip's length as a device's would read it.
     */
    private fun recordedClip(seconds: Int) {
        // recordingFile is a private static field on the recorder object, so it is read by
        // reflection.
        val file = MeetingRecorderManager::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(null) as File
        file.writeBytes(m4a(seconds))
        // The retriever's shadow answers for this path with the duration in milliseconds, written
        // as a string.
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
    }

    private fun record(detail: Activity, seconds: Int, finish: View = detail.findViewById(R.id.btnStop)) {
        // Advancing the main looper's clock lets the screen's recording timer count the seconds
        // before the clip is written and the finish is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds.toLong()))
        recordedClip(seconds)
        finish.performClick()
    }

    /** The floating recorder's cancel, pause-or-resume and finish buttons, over the screen shown. */
    private fun floatingRecorderButtons(screen: Activity): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one visible floating recorder must be on screen. Its CircleIconButtons come in
        // tree order, which is the order the destructuring at each call site relies on.
        val widget = AssistantViews.all(screen.findViewById(android.R.id.content)).single { it is MeetingFloatingRecorderView && it.visibility == View.VISIBLE }
        return AssistantViews.all(widget).filter { it.javaClass.simpleName == "CircleIconButton" }
    }

    @Test
    fun micMeetingIsUploadedTranscribedSummarisedAndItsTaskEdited() {
        TestUsers.signIn()
        val detail = startMicMeeting()
        val id = meetingId(detail)
        val status = detail.findViewById<TextView>(R.id.tvStatus)
        val (_, pauseOrResume, finish) = floatingRecorderButtons(detail)
        // One tap pauses and shows 已暂停, and the second tap resumes before the recording is
        // finished.
        pauseOrResume.performClick()
        assertEquals("已暂停", status.text.toString())
        pauseOrResume.performClick()
        record(detail, 4, finish)
        Screens.waitUntil("the saved recording") { status.text.toString() == "已录制" }
        // The saved duration of 4 comes from the clip's metadata.
        assertEquals(4, meetings.fetchMeetingRecording(id).getOrThrow()!!.duration)

        detail.findViewById<View>(R.id.tabTranscript).performClick()
        detail.findViewById<View>(R.id.btnTranscribe).performClick()
        val transcript = detail.findViewById<RecyclerView>(R.id.rvTranscript)
        Screens.waitUntil("the transcript") { Screens.rows(transcript).size == 1 }
        // The segment text contains ".m4a".
        assertTrue(Screens.text(Screens.rows(transcript)[0], R.id.tvContent).contains(".m4a"))
        assertEquals(1, meetings.fetchMeetingDetail(id).getOrThrow().transcript.size)

        detail.findViewById<View>(R.id.tabMinutes).performClick()
        detail.findViewById<View>(R.id.btnMinutesRefresh).performClick()
        val minutes = detail.findViewById<TextView>(R.id.editMinutes)
        // The generated minutes include the ## 发言要点 heading, and the test waits until the editor
        // shows them.
        Screens.waitUntil("the minutes") { minutes.text.contains("## 发言要点") }
        assertEquals(minutes.text.toString(), meetings.fetchMeetingDetail(id).getOrThrow().minutes?.minutesMarkdown)

        detail.findViewById<View>(R.id.tabTasks).performClick()
        detail.findViewById<View>(R.id.btnTasksRefresh).performClick()
        val tasks = detail.findViewById<RecyclerView>(R.id.rvTasks)
        Screens.waitUntil("the tasks") { Screens.rows(tasks).size == 1 }
        // The button a swipe to the left reveals.
        Screens.rows(tasks)[0].findViewById<View>(R.id.btnTaskEdit).performClick()
        // The edit sheet's input is found by its hint, and 保存 is the button text that is tapped.
        val sheet = AssistantViews.latestDialog()
        AssistantViews.input(sheet, "任务内容").setText("整理会议录音")
        AssistantViews.tap(sheet, "保存")
        Screens.waitUntil("the edited task") { meetings.fetchMeetingDetail(id).getOrThrow().tasks.single().title == "整理会议录音" }
        assertEquals("整理会议录音", Screens.text(Screens.rows(tasks)[0], R.id.tvTaskTitle))

        // A task added, the one above it deleted: the moved row edits its own task.
        detail.findViewById<View>(R.id.btnTasksAdd).performClick()
        // Adding a task brings the count to two. The delete below then removes the first row, so
        // the remaining task moves up to row 0.
        AssistantViews.latestDialog().let { AssistantViews.input(it, "任务内容").setText("复核纪要"); AssistantViews.tap(it, "保存") }
        Screens.waitUntil("the added task") { meetings.fetchMeetingDetail(id).getOrThrow().tasks.size == 2 }
        Screens.rows(tasks)[0].findViewById<View>(R.id.btnTaskDelete).performClick()
        Screens.confirmDialog()
        Screens.waitUntil("the deleted task") { meetings.fetchMeetingDetail(id).getOrThrow().tasks.size == 1 && Screens.rows(tasks).size == 1 }
        // The edit must reach the id of the task that moved, not the id of the task that used to
        // be in that row.
        Screens.rows(tasks)[0].findViewById<View>(R.id.btnTaskEdit).performClick()
        AssistantViews.latestDialog().let { AssistantViews.input(it, "任务内容").setText("复核会议纪要"); AssistantViews.tap(it, "保存") }
        Screens.waitUntil("the moved task edited") { meetings.fetchMeetingDetail(id).getOrThrow().tasks.single().title == "复核会议纪要" }

        // The task deleted elsewhere: the edit fails, and the row shows the task as it was.
        meetings.deleteMeetingTask(id, meetings.fetchMeetingDetail(id).getOrThrow().tasks.single().id!!).getOrThrow()
        // The server no longer has this task, so the save fails.
        Screens.rows(tasks)[0].findViewById<View>(R.id.btnTaskEdit).performClick()
        AssistantViews.latestDialog().let { AssistantViews.input(it, "任务内容").setText("作废"); AssistantViews.tap(it, "保存") }
        Screens.waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "任务不存在" }
        // After the failure the row still shows the last title that was saved.
        assertEquals("复核会议纪要", Screens.text(Screens.rows(tasks)[0], R.id.tvTaskTitle))
    }

    @Test
    fun recordingShorterThanTheMinimumIsNotUploaded() {
        TestUsers.signIn()
        val detail = startMicMeeting()
        // Stopped at once: the timer's minimum keeps the recording going.
        detail.findViewById<View>(R.id.btnStop).performClick()
        // The first stop is refused with the minimum-length toast, and the recording keeps going.
        assertEquals("录音时长太短，至少 3 秒", ShadowToast.getTextOfLatestToast())
        // The timer passed, but the clip itself is too short.
        record(detail, 2)
        // This stop fails: the toast reports that nothing could be saved, the server has no
        // recording, and the status reads 未录制.
        assertEquals("录音结束失败，未能保存已录内容", ShadowToast.getTextOfLatestToast())
        assertNull(meetings.fetchMeetingRecording(meetingId(detail)).getOrThrow())
        assertEquals("未录制", detail.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun importedRecordingIsListedInTheHistoryFoundRenamedAndDeleted() {
        TestUsers.signIn()
        // Formats a time as the list's "今天 HH:mm", so 9:05 becomes "今天 09:05".
        val minute = { c: Calendar -> "今天 %02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) }
        // The time is taken before the import and again at the check, so the test still passes if
        // the clock moves to the next minute between them.
        val before = minute(Calendar.getInstance())
        val home = Screens.start(MeetingMinutesActivity::class.java)
        home.findViewById<View>(R.id.cardUpload).performClick()
        AssistantViews.pick(home, File(app.cacheDir, "周例会_录音.m4a").apply { writeBytes(m4a(5)) })
        val detail = Screens.follow(home, MeetingDetailActivity::class.java)
        Screens.waitUntil("the imported recording") { detail.findViewById<TextView>(R.id.tvStatus).text.toString() == "已录制" }
        val recording = meetings.fetchMeetingRecording(meetingId(detail)).getOrThrow()!!
        assertEquals(5, recording.duration)
        // The server keeps the picked name with a prefix added in front of "_周例会_录音.m4a".
        assertTrue(recording.fileName!!, recording.fileName!!.endsWith("_周例会_录音.m4a"))
        Screens.type(detail, R.id.editNote, "议程")
        // Advancing the clock by two seconds gives the note, typed just before, time to be saved,
        // as the status then shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Screens.waitUntil("the saved note") { detail.findViewById<TextView>(R.id.tvNoteStatus).text.toString() == "已保存" }

        // A new history screen is started, so the meeting's list is loaded fresh.
        val history = Screens.start(MeetingMinutesActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitUntil("the meeting") { Screens.rows(list).size == 1 }
        // A meeting with no title is listed as 未命名会议.
        assertEquals("未命名会议", Screens.text(Screens.rows(list)[0], R.id.tvTitle))
        // The part after the "·  " separator is the listed time.
        val listed = Screens.text(Screens.rows(list)[0], R.id.tvSubtitle).substringAfter("·  ")
        assertTrue(listed, listed in setOf(before, minute(Calendar.getInstance())))
        // A search that matches nothing empties the list and shows the no-match text. Clearing the
        // search brings the full list back.
        history.findViewById<EditText>(R.id.etSearch).setText("月会")
        Screens.waitUntil("the search") { Screens.rows(list).isEmpty() }
        assertEquals("未找到匹配的会议记录", history.findViewById<TextView>(R.id.tvEmpty).text.toString())
        history.findViewById<EditText>(R.id.etSearch).setText("")

        Screens.waitUntil("the full list") { Screens.rows(list).size == 1 }
        Screens.rows(list)[0].findViewById<View>(R.id.btnRename).performClick()
        AssistantViews.input(AssistantViews.latestDialog()).setText("项目周会")
        Screens.confirmDialog()
        Screens.waitUntil("the renamed meeting") { Screens.rows(list).firstOrNull()?.let { Screens.text(it, R.id.tvTitle) } == "项目周会" }
        val stored = MeetingMinutesRepository(app)
        assertEquals(listOf("项目周会"), stored.fetchMeetingHistory().getOrThrow().items.map { it.displayTitle })
        // Opening the renamed meeting shows the new title on its detail screen.
        Screens.rows(list)[0].findViewById<View>(R.id.contentContainer).performClick()
        val renamed = Screens.follow(history, MeetingDetailActivity::class.java)
        Screens.waitUntil("the renamed detail") { renamed.findViewById<TextView>(R.id.tvCardTitle).text.toString() == "项目周会" }

        Screens.rows(list)[0].findViewById<View>(R.id.btnDelete).performClick()
        Screens.confirmDialog()
        Screens.waitUntil("the deleted meeting") { Screens.rows(list).isEmpty() }
        // Deleting from the screen also removes the meeting from the server's history.
        assertTrue(stored.fetchMeetingHistory().getOrThrow().items.isEmpty())
    }
}
