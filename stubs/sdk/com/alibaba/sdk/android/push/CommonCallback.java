// STAND-IN for the Aliyun mobile push SDK (com.alibaba.sdk.android.push), which no reachable
// registry serves; see PushServiceFactory. The result callback of CloudPushService.register.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
