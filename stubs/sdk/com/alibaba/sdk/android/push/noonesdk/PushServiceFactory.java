// STAND-IN for the Aliyun mobile push SDK (com.alibaba.sdk.android.push), which no reachable
// registry serves. It keeps only the members the app calls: init, the cloud push service
// (registration with a device id made for this install), the result callback, the message
// receiver and the pop-up activity. Vendor channels (MiPushRegister, ...) are not part of it, so
// the app's reflective look-ups for them find nothing. A push reaches the app as the SDK hands it
// on: a broadcast to the app's MessageReceiver (see MessageReceiver for the actions and extras).
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;
import com.alibaba.sdk.android.push.CloudPushService;

public final class PushServiceFactory {
    private static final CloudPushService SERVICE = new CloudPushService();
    private static volatile Application application;

    private PushServiceFactory() {}

    public static void init(Application app) {
        application = app;
    }

    public static CloudPushService getCloudPushService() {
        if (application == null) throw new IllegalStateException("PushServiceFactory.init was not called");
        return SERVICE;
    }
}
