/*
 * Dismisses the status bottom sheet dialog; no task status is applied or changed.
 */
package com.rennetro.app.ui.assistant

import com.google.android.material.bottomsheet.BottomSheetDialog

// 生成的匿名对象/lambda 类，用于取消状态弹窗
internal class TaskStatusCancelLambda(private val dialog: BottomSheetDialog) : Function0<Unit> {
    override fun invoke() = dialog.dismiss()
}
