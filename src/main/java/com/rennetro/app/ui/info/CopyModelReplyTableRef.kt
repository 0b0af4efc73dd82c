package com.rennetro.app.ui.info

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 消息列表的回调。
 *
 * 真实动作委托给 activity 里的对应方法执行。
 */
internal class CopyModelReplyTableRef(receiver: Any?) : FunctionReferenceImpl(2, receiver, ModelChatActivity::class.java, "copyModelReplyTable", "copyModelReplyTable(Lcom/rennetro/app/ui/info/ModelChatMessage;I)V", 0), (ModelChatMessage, Int) -> Unit {
    /** 按表格序号复制回复中的表格。 */
    override fun invoke(p0: ModelChatMessage, tableIndex: Int) {
        (receiver as ModelChatActivity).copyModelReplyTable(p0, tableIndex)
    }
}
