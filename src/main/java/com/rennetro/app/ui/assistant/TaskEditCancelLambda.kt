/*
 * Dismisses the given bottom sheet dialog without saving or changing any task.
 */
package com.rennetro.app.ui.assistant

import com.google.android.material.bottomsheet.BottomSheetDialog

// 生成的匿名对象/lambda 类，用于取消编辑任务弹窗
internal class TaskEditCancelLambda(private val dialog: BottomSheetDialog) : Function0<Unit> {
    override fun invoke() = dialog.dismiss()
}
