/*
 * Loads all reminder tasks on a background thread and brings the scheduled alarms in line with
 * them. Runs are throttled and never overlap. syncTaskReminders schedules a reminder for each task
 * that is open, has an id and is due in the future, cancels the rest, and then asks
 * TaskReminderScheduler to drop any tracked reminder that no longer matches a task.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.util.Log
import java.util.Date
import kotlin.concurrent.thread

object TaskReminderWarmupCoordinator {
    private const val THROTTLE_MS = 15_000L
    private val lock = Any()
    private var inFlight = false
    private var lastRunAt = 0L

    fun warmup(context: Context, reason: String = "startup") {
        val appContext = context.applicationContext
        val shouldRun = synchronized(lock) {
            val now = System.currentTimeMillis()
            // lastRunAt is set when a run starts. A run at 0 s blocks calls at 10 s, and a call at
            // 16 s runs only if the first has already cleared inFlight.
            if (inFlight || now - lastRunAt < THROTTLE_MS) {
                false
            } else {
                inFlight = true
                lastRunAt = now
                true
            }
        }
        if (!shouldRun) return

        // The repository fetch runs off the caller's thread. The finally block clears inFlight
        // even if the fetch or sync throws.
        thread(name = "task-reminder-warmup") {
            try {
                val result = ReminderTasksRepository(appContext).fetchAllReminderTasks()
                result.onSuccess { tasks ->
                    syncTaskReminders(appContext, tasks)
                    Log.d("TaskReminderWarmup", "sync complete reason=$reason count=${tasks.size}")
                }.onFailure { error ->
                    Log.w("TaskReminderWarmup", "fetchAllReminderTasks failed reason=$reason error=${error.message}")
                }
            } finally {
                synchronized(lock) {
                    inFlight = false
                }
            }
        }
    }

    fun syncTaskReminders(context: Context, tasks: List<ReminderTasksRepository.ReminderTaskItem>) {
        // Only ids returned by ensureTaskReminderIfNeeded are kept active. cancelMissing cancels
        // every other tracked reminder, including those for tasks that were done, past due or
        // undated.
        val activeReminderIds = linkedSetOf<String>()
        tasks.forEach { task ->
            val reminderId = ensureTaskReminderIfNeeded(context, task)
            if (reminderId != null) activeReminderIds.add(reminderId)
        }
        TaskReminderScheduler.cancelMissing(context, activeReminderIds)
    }

    /**
     * Returns the reminder id only when an alarm was scheduled. A blank task id returns null
     * without cancelling anything, while done, unparsable or past-due tasks cancel their reminder
     * first.
     */
    fun ensureTaskReminderIfNeeded(context: Context, task: ReminderTasksRepository.ReminderTaskItem): String? {
        val taskId = task.id?.trim().orEmpty()
        if (taskId.isBlank()) return null

        val reminderId = TaskReminderScheduler.reminderIdFor(task)
        val status = task.status?.trim().orEmpty().ifBlank { "todo" }
        if (status == "done") {
            TaskReminderScheduler.cancel(context, reminderId)
            return null
        }

        val dueAt = TaskDueAtFormatter.parseToDate(task.dueAt) ?: run {
            TaskReminderScheduler.cancel(context, reminderId)
            return null
        }
        if (dueAt.before(Date())) {
            TaskReminderScheduler.cancel(context, reminderId)
            return null
        }

        // The scope label becomes the notification title and the task title becomes its text.
        val scopeLabel = if (task.scope == "personal") "个人提醒" else "会议任务"
        val title = task.title.trim().ifBlank { "你有一个待处理的提醒任务" }
        TaskReminderScheduler.schedule(
            context,
            TaskReminderScheduler.Payload(
                reminderId = reminderId,
                fireTimeMs = dueAt.time,
                title = scopeLabel,
                content = title,
                taskId = taskId,
                taskScope = task.scope,
                meetingId = task.meetingId
            )
        )
        return reminderId
    }
}
