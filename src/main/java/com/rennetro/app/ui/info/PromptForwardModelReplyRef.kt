package com.rennetro.app.ui.info

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 消息列表的回调。
 *
 * 真实动作委托给 activity 里的对应方法执行。
 */
internal class PromptForwardModelReplyRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, ModelChatActivity::class.java, "promptForwardModelReply", "promptForwardModelReply(Lcom/rennetro/app/ui/info/ModelChatMessage;)V", 0), (ModelChatMessage) -> Unit {
    /** 提示选择转发对象并转发模型回复。 */
    override fun invoke(p0: ModelChatMessage) {
        (receiver as ModelChatActivity).promptForwardModelReply(p0)
    }
}
