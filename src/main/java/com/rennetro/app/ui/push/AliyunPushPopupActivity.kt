/*
 * Receives system notification taps from the push SDK. It forwards the title, summary and extras
 * to AliyunPushRouterActivity and then finishes. The no-data and parse-failure callbacks only log
 * and finish, without opening any screen.
 */
package com.rennetro.app.ui.push

import android.content.Intent
import android.util.Log
import com.alibaba.sdk.android.push.AndroidPopupActivity

/**
 * 默认通知栏拉起的activity，需要继承与AndroidPopupActivity
 */
class AliyunPushPopupActivity : AndroidPopupActivity() {
    companion object {
        private const val TAG = "AliyunPush"
    }

    /**
     * 默认通知栏点击回调
     */
    override fun onSysNoticeOpened(title: String?, summary: String?, extMap: Map<String, String>?) {
        Log.i(
            TAG,
            "[Popup] opened title=${title.orEmpty()} summary=${summary.orEmpty()} ext=${extMap.orEmpty()}",
        )
        // A null map is sent as empty, so the router falls through to its default placeholder
        // screen.
        val routerIntent = AliyunPushRouterActivity.createIntent(
            context = this,
            title = title,
            summary = summary,
            extMap = extMap ?: emptyMap(),
        )
        startActivity(routerIntent)
        finish()
    }

    /**
     * 如果没有携带推送消息的intent extra响应该回调
     */
    override fun onNotPushData(intent: Intent?) {
        super.onNotPushData(intent)
        Log.w(TAG, "[Popup] onNotPushData")
        finish()
    }

    /**
     * 推送数据解析失败的回调
     */
    override fun onParseFailed(intent: Intent?) {
        super.onParseFailed(intent)
        Log.e(TAG, "[Popup] onParseFailed")
        finish()
    }
}
