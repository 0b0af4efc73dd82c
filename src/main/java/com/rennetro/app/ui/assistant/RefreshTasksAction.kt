/*
 * Stores a new list of AI tasks for the meeting with replaceAiOnly. Then, on the UI thread, it
 * removes the loading HUD and re-enables the refresh button whatever the outcome. On success the
 * saved tasks are merged with the manual tasks already in memory and the task tab is rebound if it
 * is showing. On failure the error is shown as a toast.
 */
package com.rennetro.app.ui.assistant

import android.view.View
import android.widget.Toast

internal class RefreshTasksAction(
    private val activity: MeetingDetailActivity,
    private val mid: String,
    private val aiTasks: List<MeetingDetailRepository.MeetingTaskItem>,
    private val hud: View
) : () -> Unit {
    override fun invoke() {
        // replaceAiOnly replaces the stored AI tasks with the new list; manual tasks held in memory
        // are merged back below.
        val result = activity.repository.saveMeetingTasks(mid, aiTasks, replaceAiOnly = true)
        activity.runOnUiThread {
            activity.removeLoadingHud(hud)
            activity.binding.btnTasksRefresh.isEnabled = true
            result.onSuccess { savedTasks ->
                val manualTasks = activity.taskItems.filter {
                    it.source.orEmpty().lowercase() == "manual"
                }
                activity.taskItems = activity.mergeTasksPreservingManual(savedTasks, manualTasks).toMutableList()
                if (activity.selectedTab == 3) {
                    activity.bindSelectedTabContent()
                }
            }
            result.onFailure { error ->
                Toast.makeText(activity, error.message ?: "刷新失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
