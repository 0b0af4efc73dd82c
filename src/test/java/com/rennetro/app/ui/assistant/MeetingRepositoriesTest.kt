/*
 * Calls the meeting repositories directly for a signed-in user: MeetingDetailRepository for
 * recordings, transcripts, minutes and tasks, ReminderTasksRepository for personal tasks, and
 * MeetingMinutesRepository for the meeting history. The tests build their inputs here, either as a
 * WAV file whose header gives its length or as transcript segments made with segment. The server's
 * answers are checked by reading them back through the same repositories.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class MeetingRepositoriesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new repository.
     */
    private val meetings get() = MeetingDetailRepository(context)
    /**
     * JUnit makes a new test instance for each test, so each test gets its own random meeting id.
     */
    private val meetingId = UUID.randomUUID().toString()

    @Before
    fun signIn() {
        TestUsers.signIn()
    }

    /** A mono 8-bit WAV of the given length: its header tells the server the duration. */
    private fun wavFile(seconds: Int): File {
        // A WAV header with 8000 samples a second, one channel and 8 bits per sample holds 8000
        // bytes of audio a second. For 2 seconds the buffer is 44 + 16000 = 16044 bytes, the RIFF
        // size is 36 + 16000, and the byte rate equals the sample rate. The audio data is left as
        // zeros.
        val rate = 8000
        val bytes = ByteBuffer.allocate(44 + rate * seconds).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + rate * seconds).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(rate * seconds).array()
        return File.createTempFile("meeting", ".wav").apply { writeBytes(bytes) }
    }

    private fun segment(key: String, name: String, text: String) =
        MeetingDetailRepository.TranscriptSegmentItem(null, null, key, name, 0, 1000, text)

    @Test
    fun recordingIsUploadedTranscribedAndASpeakerRenamed() {
        val file = wavFile(2)
        // The upload only stores the bytes. The save then records the returned url, the size and a
        // duration of 2 against the meeting.
        val upload = meetings.uploadMeetingRecording(meetingId, file, "audio/wav").getOrThrow()
        meetings.saveMeetingRecording(meetingId, upload.url!!, upload.size!!, "audio/wav", "mic", 2).getOrThrow()
        assertEquals(2, meetings.fetchMeetingRecording(meetingId).getOrThrow()!!.duration)
        val signed = meetings.fetchMeetingRecordingSignedUrl(meetingId).getOrThrow()!!
        // Reading the signed URL directly has to return exactly the bytes that were uploaded.
        assertArrayEquals(file.readBytes(), URL(signed).readBytes())

        val segments = meetings.startTranscription(meetingId).getOrThrow()
        // The 2-second file becomes one segment that runs from 0 to 2000 milliseconds.
        assertEquals(listOf(0 to 2000), segments.map { it.startMs to it.endMs })
        meetings.saveMeetingTranscript(meetingId, segments).getOrThrow()
        // The call returns how many segments were renamed, which is one here.
        assertEquals(1, meetings.updateTranscriptSpeaker(meetingId, segments[0].speakerKey!!, "王经理").getOrThrow())
        val transcript = meetings.fetchMeetingDetail(meetingId).getOrThrow().transcript
        assertEquals(listOf("王经理"), transcript.map { it.speakerName })
    }

    @Test
    fun minutesAreGeneratedFromTheTranscriptAndSaved() {
        val segments = listOf(segment("a", "张三", "预算下周定稿"))
        val minutes = meetings.generateMeetingMinutes(meetingId, "", segments).getOrThrow()
        assertTrue(minutes, minutes.contains("张三") && minutes.contains("预算下周定稿"))
        meetings.saveMeetingMinutes(meetingId, minutes).getOrThrow()
        assertEquals(minutes, meetings.fetchMeetingDetail(meetingId).getOrThrow().minutes?.minutesMarkdown)

        // An error event in the stream fails the call with its message.
        val empty = meetings.generateMeetingMinutes(UUID.randomUUID().toString(), "", emptyList())
        // The exact message is compared.
        assertEquals("没有可生成纪要的内容", empty.exceptionOrNull()?.message)
    }

    @Test
    fun meetingTaskIsCreatedUpdatedAndDeleted() {
        val task = meetings.createMeetingTask(meetingId, "写周报", "李四", null, null, null).getOrThrow()
        // The named argument changes only the status.
        meetings.updateMeetingTask(meetingId, task.id!!, status = "done").getOrThrow()
        assertEquals("done", meetings.fetchMeetingDetail(meetingId).getOrThrow().tasks.single().status)

        // Regenerated AI tasks replace only AI tasks: the manual one stays.
        val generated = meetings.generateMeetingTasks(meetingId, "", listOf(segment("a", "张三", "整理需求。联系客户"))).getOrThrow()
        val saved = meetings.saveMeetingTasks(meetingId, generated).getOrThrow()
        // The AI text is split at its full stop into two tasks, and the manual task stays first.
        assertEquals(listOf("写周报", "整理需求", "联系客户"), saved.map { it.title })

        meetings.deleteMeetingTask(meetingId, task.id!!).getOrThrow()
        val again = meetings.updateMeetingTask(meetingId, task.id!!, title = "x")
        // Updating a task after it has been deleted fails with the server's message.
        assertEquals("任务不存在", again.exceptionOrNull()?.message)
    }

    @Test
    fun personalTasksAreListedWithDueTimesFormatted() {
        val reminders = ReminderTasksRepository(context)
        meetings.createMeetingTask(meetingId, "会议任务", null, null, null, null).getOrThrow()
        // The due time is set to 09:30 on 4 March 2031, which the display format renders as
        // "2031-03-04 09:30".
        val due = Calendar.getInstance().apply { set(2031, Calendar.MARCH, 4, 9, 30) }
        val created = reminders.createPersonalReminderTask("交材料", null, null, TaskDueAtFormatter.formatForApi(due), null).getOrThrow()
        reminders.updatePersonalReminderTask(created.id, status = "doing").getOrThrow()

        val all = reminders.fetchAllReminderTasks().getOrThrow()
        assertEquals(listOf("personal" to "doing", "meeting" to "todo"), all.map { it.scope to it.status })
        // The meeting task has no due time, so it is shown as "待定".
        assertEquals(listOf("2031-03-04 09:30", "待定"), all.map { TaskDueAtFormatter.formatForDisplay(it.dueAt) })

        reminders.deletePersonalReminderTask(created.id).getOrThrow()
        assertEquals(listOf("meeting"), reminders.fetchAllReminderTasks().getOrThrow().map { it.scope })
    }

    @Test
    fun meetingHistoryIsPagedRenamedAndDeleted() {
        val ids = (1..3).map { UUID.randomUUID().toString() }
        // Three notes are created one after another, and the history lists the newest first.
        ids.forEach { meetings.upsertMeetingNote(null, it, "会议$it", "<p>记录</p>").getOrThrow() }
        val history = MeetingMinutesRepository(context)
        val first = history.fetchMeetingHistory(take = 2).getOrThrow()
        val second = history.fetchMeetingHistory(first.nextCursor, take = 2).getOrThrow()
        assertEquals(ids.reversed(), (first.items + second.items).map { it.meetingId })
        // The first page of two reports more to come, and the second page, holding the last item,
        // reports none.
        assertEquals(true to false, first.hasMore to second.hasMore)

        assertEquals("周会", history.renameMeetingHistory(ids[0], "周会").getOrThrow().displayTitle)
        history.deleteMeetingHistory(ids[1]).getOrThrow()
        // With the middle id deleted, the two that remain keep their newest-first order.
        assertEquals(listOf(ids[2], ids[0]), history.fetchMeetingHistory().getOrThrow().items.map { it.meetingId })
    }
}
