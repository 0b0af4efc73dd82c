// STAND-IN for the Aliyun mobile push SDK (com.alibaba.sdk.android.push); see PushServiceFactory.
// The activity a vendor channel opens for a tapped notification: the push arrives as the extras
// "title", "summary" and "extraMap" (a JSON object of strings).
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("extraMap")) {
            onNotPushData(intent);
            return;
        }
        Map<String, String> extras = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(String.valueOf(intent.getStringExtra("extraMap")));
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            onParseFailed(intent);
            return;
        }
        onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"), extras);
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);

    protected void onNotPushData(Intent intent) {}

    protected void onParseFailed(Intent intent) {}
}
