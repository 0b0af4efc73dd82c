package com.rennetro.app.ui.assistant

/**
 * One row of the reminder list: a personal or meeting task, or a chat message reminder. stableKey
 * is unique across both kinds, so a task and a chat reminder with the same id never collide.
 */
sealed class ReminderListItem {
    abstract val stableKey: String

    data class Task(val task: ReminderTasksRepository.ReminderTaskItem) : ReminderListItem() {
        override val stableKey: String
            get() = "task:${task.scope.orEmpty()}:${task.id}"
    }

    data class Chat(val reminder: ReminderTasksRepository.ChatReminderItem) : ReminderListItem() {
        override val stableKey: String
            get() = "chat:${reminder.id}"
    }
}
