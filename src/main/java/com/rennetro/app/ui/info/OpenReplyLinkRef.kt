package com.rennetro.app.ui.info

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 消息列表的回调。
 *
 * 真实动作委托给 activity 里的对应方法执行。
 */
internal class OpenReplyLinkRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, ModelChatActivity::class.java, "openReplyLink", "openReplyLink(Ljava/lang/String;)V", 0), (String) -> Unit {
    /** 打开回复中的链接。 */
    override fun invoke(p0: String) {
        (receiver as ModelChatActivity).openReplyLink(p0)
    }
}
