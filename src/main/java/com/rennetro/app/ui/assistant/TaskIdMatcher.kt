/*
 * Predicate that matches any task whose id equals the given task's id, as used with indexOfFirst.
 */
package com.rennetro.app.ui.assistant

internal class TaskIdMatcher(private val optimisticTask: MeetingDetailRepository.MeetingTaskItem) : Function1<MeetingDetailRepository.MeetingTaskItem, Boolean> {
    override fun invoke(task: MeetingDetailRepository.MeetingTaskItem): Boolean {
        return task.id == optimisticTask.id
    }
}
