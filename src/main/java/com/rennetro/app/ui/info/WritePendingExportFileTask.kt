/*
 * Writes an export file's bytes to a URI and reports the result in a toast on the UI thread.
 */
package com.rennetro.app.ui.info

import android.net.Uri
import android.widget.Toast

internal class WritePendingExportFileTask(
    private val activity: ModelChatActivity,
    private val uri: Uri,
    private val file: ModelChatActivity.PendingExportFile,
) : () -> Unit {

    override fun invoke() {
        val result = runCatching {
            // openOutputStream can return null; that case is turned into an error so it is
            // reported like any write failure, and use closes the stream even if write throws.
            activity.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(file.bytes)
            } ?: error("无法写入文件")
        }
        activity.runOnUiThread {
            if (result.isSuccess) {
                Toast.makeText(activity, "已保存到文件", Toast.LENGTH_SHORT).show()
            }
            result.exceptionOrNull()?.let { error ->
                Toast.makeText(activity, error.message ?: "保存失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
