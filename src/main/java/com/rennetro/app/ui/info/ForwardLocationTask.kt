/*
 * Forwards a location payload to each selected peer and ends with one summary toast. Each cleaned,
 * distinct peer gets a conversation ensured, then sendLocation; no local bubble or redraw is done
 * for the open chat.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

internal class ForwardLocationTask(
    private val peerIds: List<String>,
    private val activity: FriendChatActivity,
    private val token: String,
    private val userId: String,
    private val payload: FriendChatMediaModels.LocationPayload,
) : () -> Unit {
    /**
     * The thumbnail sent is thumbBase64 only when thumbnailBase64 is null.
     */
    override fun invoke() {
        var okCount = 0
        var failCount = 0
        var firstError: String? = null
        peerIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { peerId ->
            activity.repository.ensureConversation(activity, token, userId, peerId).onSuccess { conversationId ->
                activity.repository.sendLocation(
                    context = activity,
                    apiToken = token,
                    myNexlessUserId = userId,
                    conversationId = conversationId,
                    friendNexlessUserId = peerId,
                    name = payload.name,
                    address = payload.address,
                    latitude = payload.latitude,
                    longitude = payload.longitude,
                    thumbnailBase64 = payload.thumbnailBase64 ?: payload.thumbBase64,
                ).onSuccess { okCount += 1 }
                    .onFailure {
                        failCount += 1
                        if (firstError == null) firstError = it.message ?: "转发失败"
                    }
            }.onFailure {
                // A failed conversation lookup counts as one failure and skips sendLocation, and
                // the first error kept follows peer order.
                failCount += 1
                if (firstError == null) firstError = it.message ?: "会话创建失败"
            }
        }
        activity.runOnUiThread {
            when {
                // If no peer is left after cleaning, both counts are zero and the failure branch
                // shows its prefix with the fallback text.
                okCount > 0 && failCount == 0 -> Toast.makeText(activity, "转发成功", Toast.LENGTH_SHORT).show()
                okCount > 0 -> Toast.makeText(activity, "已转发${okCount}个，${failCount}个失败", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(activity, "转发位置失败：${firstError ?: "转发失败"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
