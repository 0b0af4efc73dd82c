// STAND-IN for the Aliyun mobile push SDK (com.alibaba.sdk.android.push); see PushServiceFactory.
// Registration gives this install a device id of its own, made once and kept in the app's
// preferences; no push server is contacted.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public final class CloudPushService {
    private static final String PREFS = "alicloud_push_standin";
    private static final String KEY_DEVICE_ID = "device_id";
    private volatile String deviceId;
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /** Answers on the SDK's own thread, as the real service does. */
    public void register(Context context, CommonCallback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_DEVICE_ID, id).commit();
            }
            deviceId = id;
            callback.onSuccess("success");
        }, "cloud-push-register").start();
    }

    /** Null until a registration has succeeded. */
    public String getDeviceId() {
        return deviceId;
    }
}
