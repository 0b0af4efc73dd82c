// STAND-IN for the Aliyun mobile push SDK (com.alibaba.sdk.android.push); see PushServiceFactory.
// A pass-through message (no notification is shown for it).
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String title;
    private final String content;

    public CPushMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
