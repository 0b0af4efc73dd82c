package com.rennetro.app.ui.info

import android.view.View
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 消息列表的回调。
 *
 * 真实动作委托给 activity 里的对应方法执行。
 */
internal class OpenModelChatFilePreviewRef(receiver: Any?) : FunctionReferenceImpl(2, receiver, ModelChatActivity::class.java, "openModelChatFilePreview", "openModelChatFilePreview(Lcom/rennetro/app/ui/info/ModelChatMessage;Landroid/view/View;)V", 0), (ModelChatMessage, View) -> Unit {
    /** 打开消息附件的预览。 */
    override fun invoke(p0: ModelChatMessage, p1: View) {
        (receiver as ModelChatActivity).openModelChatFilePreview(p0, p1)
    }
}
