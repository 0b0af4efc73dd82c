/*
 * Predicate that matches a task whose id equals tempId exactly; the scope is not compared.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.ui.assistant.ReminderTasksRepository.ReminderTaskItem

internal class TempIdTaskMatcher(private val tempId: String) : (ReminderTaskItem) -> Boolean {
    override fun invoke(it: ReminderTaskItem): Boolean {
        return it.id == tempId
    }
}
