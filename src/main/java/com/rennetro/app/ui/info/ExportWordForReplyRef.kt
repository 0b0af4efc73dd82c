package com.rennetro.app.ui.info

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 消息列表的回调。
 *
 * 真实动作委托给 activity 里的对应方法执行。
 */
internal class ExportWordForReplyRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, ModelChatActivity::class.java, "exportWordForReply", "exportWordForReply(Lcom/rennetro/app/ui/info/ModelChatMessage;)V", 0), (ModelChatMessage) -> Unit {
    /** 把回复导出为 Word。 */
    override fun invoke(p0: ModelChatMessage) {
        (receiver as ModelChatActivity).exportWordForReply(p0)
    }
}
