/*
 * Saves the selected image and video messages to the device gallery one by one, counting successes
 * and failures, then shows a single summary toast on the UI thread.
 */
package com.rennetro.app.ui.info

import android.widget.Toast

internal class DownloadSelectedMediaCallback(
    private val downloadableRows: List<FriendChatTimelineRow.SelectableMessage>,
    private val activity: FriendChatActivity,
) : () -> Unit {
    override fun invoke() {
        var successCount = 0
        var failureCount = 0

        downloadableRows.forEach { row ->
            val messageId = activity.normalizeTimelineMessageId(row.id)
            // A row counts as failed when its source file cannot be resolved, when the save
            // returns null, or when it is neither an image nor a video.
            val result = when (row) {
                is FriendChatTimelineRow.IncomingImage,
                is FriendChatTimelineRow.OutgoingImage -> 
                    activity.resolveEditableImageSourceFile(row)?.let { sourceFile ->
                        activity.saveImageFileToGallery(sourceFile, messageId)
                    }

                is FriendChatTimelineRow.IncomingVideo,
                is FriendChatTimelineRow.OutgoingVideo -> 
                    activity.resolveForwardableVideoFile(row)?.let { sourceFile ->
                        activity.saveVideoFileToGallery(sourceFile, messageId)
                    }

                else -> null
            }
            if (result != null) {
                successCount++
            } else {
                failureCount++
            }
        }

        activity.runOnUiThread {
            // For example, 3 saved and 1 failed gives the partial message, while zero successes,
            // including an empty selection, gives the failure toast.
            if (successCount > 0 && failureCount == 0) {
                Toast.makeText(activity, "已保存${successCount}项到相册", Toast.LENGTH_SHORT).show()
            } else if (successCount > 0) {
                Toast.makeText(activity, "已保存${successCount}项，${failureCount}项失败", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
