// STAND-IN for the Aliyun mobile push SDK (com.alibaba.sdk.android.push); see PushServiceFactory.
// The SDK hands each push to the app's receiver as a broadcast to the app's package:
//   ACTION_RECEIVE with "type" "message" ("title", "content"): onMessage;
//   ACTION_RECEIVE with "type" "notification" ("msgId", "title", "summary", "channelId", and the
//     extras as a JSON object in "extraMap"): onNotification, then, if showNotificationNow allows
//     it, a system notification whose tap sends ACTION_NOTIFICATION_OPENED and whose dismissal
//     sends ACTION_NOTIFICATION_REMOVED;
//   ACTION_NOTIFICATION_OPENED ("title", "summary", "extraMap"): onNotificationOpened;
//   ACTION_NOTIFICATION_REMOVED ("msgId"): onNotificationRemoved.
package com.alibaba.sdk.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            onNotificationOpened(context, title, summary, extraMap);
        } else if (ACTION_NOTIFICATION_REMOVED.equals(action)) {
            onNotificationRemoved(context, intent.getStringExtra("msgId"));
        } else if (ACTION_RECEIVE.equals(action) && "message".equals(intent.getStringExtra("type"))) {
            onMessage(context, new CPushMessage(title, intent.getStringExtra("content")));
        } else if (ACTION_RECEIVE.equals(action)) {
            Map<String, String> extras = parse(extraMap);
            onNotification(context, title, summary, extras);
            if (showNotificationNow(context, extras)) post(context, intent);
        }
    }

    private void post(Context context, Intent push) {
        String msgId = String.valueOf(push.getStringExtra("msgId"));
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName()).putExtras(push);
        Intent removed = new Intent(ACTION_NOTIFICATION_REMOVED).setPackage(context.getPackageName()).putExtras(push);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Notification notification = new Notification.Builder(context, String.valueOf(push.getStringExtra("channelId")))
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(push.getStringExtra("title"))
            .setContentText(push.getStringExtra("summary"))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getBroadcast(context, msgId.hashCode(), opened, flags))
            .setDeleteIntent(PendingIntent.getBroadcast(context, msgId.hashCode() + 1, removed, flags))
            .build();
        context.getSystemService(NotificationManager.class).notify(msgId.hashCode(), notification);
    }

    private static Map<String, String> parse(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json == null || json.isEmpty()) return map;
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (JSONException ignored) {
            // An unreadable extra map is handed on empty.
        }
        return map;
    }

    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {}

    protected void onMessage(Context context, CPushMessage message) {}

    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {}

    protected void onNotificationRemoved(Context context, String messageId) {}

    protected void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl) {}

    /** Whether the SDK shows the notification; true unless the app says otherwise. */
    protected boolean showNotificationNow(Context context, Map<String, String> extraMap) {
        return true;
    }

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {}
}
