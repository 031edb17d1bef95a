/*
 * Stand-in for the INFOnline audience-measurement SDK, a service that is not rebuilt here: it keeps
 * whether a session runs and logs the calls it gets.
 */
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

public class IOLSession {

    private static final String TAG = "IOLSession";
    private static boolean sessionRunning;

    public static void initIOLSession(Context context, String offerId, boolean optIn) {
        Log.d(TAG, "initIOLSession " + offerId);
    }

    public static void setDebugModeEnabled(boolean enabled) {
        Log.d(TAG, "setDebugModeEnabled " + enabled);
    }

    public static void startSession() {
        sessionRunning = true;
        Log.d(TAG, "startSession");
    }

    public static void terminateSession() {
        sessionRunning = false;
        Log.d(TAG, "terminateSession");
    }

    public static void onActivityStart() {
        Log.d(TAG, "onActivityStart, session running: " + sessionRunning);
    }

    public static void onActivityStop() {
        Log.d(TAG, "onActivityStop, session running: " + sessionRunning);
    }
}
