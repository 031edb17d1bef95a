package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

/**
 * Hands a received push to the app's notification extender the way OneSignal does; its entry
 * points are package-private.
 */
public final class ReceivedPush {

    public static void deliver(Context context, NotificationExtenderService extender, JSONObject payload) {
        extender.onHandleWork(NotificationExtenderService.getIntent(context)
                .putExtra("json_payload", payload.toString())
                .putExtra("timestamp", System.currentTimeMillis() / 1000));
    }
}
