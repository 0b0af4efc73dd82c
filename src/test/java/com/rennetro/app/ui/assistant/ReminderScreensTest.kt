/*
 * Tests the reminder tasks screen as a signed-in test user. The first test lists a personal task
 * and a chat reminder together, marks the task done from its row and deletes the chat reminder.
 * The second test creates a task through the add sheet and checks that an alarm is armed at the
 * task's due time. It then fires that alarm, opens the screen from the notification's intent, and
 * deletes the task to clear the alarm. The screen works asynchronously, so each step polls with
 * Screens.waitUntil and then checks the outcome through ReminderTasksRepository.
 */
package com.rennetro.app.ui.assistant

import android.app.AlarmManager
import android.app.NotificationManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.info.FriendChatReminderRemoteRepository
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.info.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ReminderScreensTest {
    /**
     * Getters, so each use reads the application again and `reminders` builds a new repository on
     * every access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val reminders get() = ReminderTasksRepository(app)

    /** A reminder on a message [me] sent in a chat, set the way the chat screen sets it. */
    private fun chatReminder(me: TestUsers.User, text: String, sender: String? = me.id) {
        // A second user, found by phone, is the other side of the chat and the reminder's peer.
        val peer = TestUsers.byPhone()
        val chat = FriendChatRepository(TestUsers.baseUrl)
        val conversationId = chat.ensureConversation(app, me.token, me.id, peer.id).getOrThrow()
        val message = chat.sendText(app, me.token, me.id, conversationId, peer.id, text).getOrThrow()
        // Runs after the message is sent and before the reminder is created, in the same order the
        // helper follows for the chat screen.
        chat.ensureCurrentDeviceKeyRegistered(app, me.token, me.id)
        FriendChatReminderRemoteRepository.create(
            app,
            FriendChatReminderRemoteRepository.CreateParams(
                conversationId, message.msgId, null, null, sender, peer.id, "text", text, System.currentTimeMillis() + 3_600_000
            )
        ).getOrThrow()
    }

    @Test
    fun personalTaskAndChatReminderAreListedOneMarkedDoneTheOtherDeleted() {
        val me = TestUsers.signIn()
        reminders.createPersonalReminderTask("交周报", null, null, null, "todo").getOrThrow()
        // An unknown sender is sent, and comes back, as JSON null.
        chatReminder(me, "明天十点开会", sender = null)
        val screen = Screens.start(ReminderTasksActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills in asynchronously, so the test waits for both rows, the task and the chat
        // reminder.
        Screens.waitUntil("both reminders") { Screens.rows(list).size == 2 }
        // The reminder created with a null sender shows this placeholder in its assignee pill.
        assertEquals("未指定", Screens.text(AssistantViews.row(list, "明天十点开会"), R.id.tvTaskAssigneePill))

        // The button a swipe to the right reveals.
        AssistantViews.row(list, "交周报").findViewById<View>(R.id.btnTaskToggle).performClick()
        // `single()` also checks that fetchAllReminderTasks holds only the personal task, since
        // chat reminders are read through fetchChatReminders.
        Screens.waitUntil("the done task") { reminders.fetchAllReminderTasks().getOrThrow().single().status == "done" }

        // The button a swipe to the left reveals.
        AssistantViews.row(list, "明天十点开会").findViewById<View>(R.id.btnTaskDelete).performClick()
        // Deleting asks for confirmation, and nothing is removed until the dialog is accepted.
        Screens.confirmDialog()
        Screens.waitUntil("the deleted reminder") { reminders.fetchChatReminders().getOrThrow().isEmpty() }
        // Only the personal task's row is left, and it is still listed after being marked done.
        assertEquals(listOf("交周报"), Screens.rows(list).map { Screens.text(it, R.id.tvTaskTitle) })
    }

    @Test
    fun taskWithADueTimeArmsAnAlarmWhoseNotificationOpensItAndItsDeletionCancelsIt() {
        TestUsers.signIn()
        val screen = Screens.start(ReminderTasksActivity::class.java)
        // Waits for the first refresh to end before the add sheet is opened.
        Screens.waitUntil("the first load") { !screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        screen.findViewById<View>(R.id.btnAdd).performClick()
        val sheet = AssistantViews.latestDialog()
        // A blank title is refused: the sheet stays and nothing is created.
        AssistantViews.tap(sheet, "保存")
        // The sheet is still open after the refused save.
        assertTrue(sheet.isShowing)
        assertTrue(reminders.fetchAllReminderTasks().getOrThrow().isEmpty())

        // The sheet's due time is an hour ahead.
        AssistantViews.input(sheet, "任务内容").setText("续签合同")
        AssistantViews.tap(sheet, "保存")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        Screens.waitUntil("the alarm") { alarms.scheduledAlarms.isNotEmpty() }
        val task = reminders.fetchAllReminderTasks().getOrThrow().single()
        // The alarm's trigger time equals the stored dueAt parsed to epoch milliseconds, so the
        // alarm is armed exactly at the due time.
        assertEquals(TaskDueAtFormatter.parseToDate(task.dueAt)!!.time, alarms.scheduledAlarms.single().triggerAtTime)

        // Firing the alarm delivers its intent, and a notification is expected as the result.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Screens.waitUntil("the notification") { notifications.allNotifications.isNotEmpty() }
        // savedIntent is the intent that the notification's content PendingIntent would launch. It
        // names the task to focus.
        val opened = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(task.id, opened.getStringExtra("focus_task_id"))
        // Starting the screen with that intent reproduces a tap on the notification.
        val focused = Screens.start(ReminderTasksActivity::class.java, opened)
        val list = focused.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitUntil("the task") { Screens.rows(list).size == 1 }

        AssistantViews.row(list, "续签合同").findViewById<View>(R.id.btnTaskDelete).performClick()
        Screens.confirmDialog()
        // Deleting the task cancels its alarm, so the scheduled list empties.
        Screens.waitUntil("the cancelled alarm") { alarms.scheduledAlarms.isEmpty() }
        assertTrue(reminders.fetchAllReminderTasks().getOrThrow().isEmpty())
    }
}
