/*
 * Writes SDK messages to logcat under one tag, each prefixed with its category. log uses debug
 * level and warn uses warning level.
 */
package ch.dordario.apgconnect.logging;

import android.util.Log;

public class Logger {

	public enum LogCategory {
		SYSTEM, UI, NETWORK
	}

	private static final String TAG = "APGconnect";

	public static void log(LogCategory category, String message) {
		Log.d(TAG, category + ": " + message);
	}

	public static void warn(LogCategory category, String message) {
		Log.w(TAG, category + ": " + message);
	}
}
