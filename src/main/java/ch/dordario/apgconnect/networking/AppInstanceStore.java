package ch.dordario.apgconnect.networking;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences file, which holds the app instance ID and the SDK's other values. */
public class AppInstanceStore {

	private static final String PREFERENCES_NAME = "ch.dordario.apgconnect.preferences";

	public static SharedPreferences getSharedPreferencesForAppInstanceID(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getAppInstanceId(Context context) {
		return getSharedPreferencesForAppInstanceID(context).getString("APG_APP_INSTANCE_ID", "");
	}
}
