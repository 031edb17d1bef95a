/*
 * Keeps the opt-out method and the manual opt-out flag in the SDK preferences file, and combines
 * them into one opted-out answer.
 */
package ch.dordario.apgconnect.optout;

import android.content.Context;
import android.content.SharedPreferences;

import ch.dordario.apgconnect.ad.OptOutMethod;
import ch.dordario.apgconnect.networking.AdIdProvider;
import ch.dordario.apgconnect.networking.AppInstanceStore;

public class OptOutHelper {

	private static final String KEY_METHOD = "APG_OPTOUT_METHOD";
	private static final String KEY_MANUAL = "APG_MANUAL_OPTOUT";

	public static void setOptOutMethod(OptOutMethod method, Context context) {
		prefs(context).edit().putString(KEY_METHOD, method.name()).apply();
	}

	public static OptOutMethod getOptOutMethod(Context context) {
		// Unset means OPERATING_SYSTEM. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return OptOutMethod.valueOf(prefs(context).getString(KEY_METHOD, OptOutMethod.OPERATING_SYSTEM.name()));
	}

	public static boolean getManualOptout(Context context) {
		return prefs(context).getBoolean(KEY_MANUAL, false);
	}

	public static void setManualOptout(boolean optout, Context context) {
		prefs(context).edit().putBoolean(KEY_MANUAL, optout).apply();
	}

	/** Blocking for OPERATING_SYSTEM (asks Google Play services): call off the main thread. */
	public static boolean isOptedOut(Context context) {
		// Under MANUAL only the stored flag counts, and it is false until set. The system setting
		// is then ignored.
		if (getOptOutMethod(context) == OptOutMethod.MANUAL) {
			return getManualOptout(context);
		}
		// Without Play services this is false, so the user counts as not opted out.
		return new AdIdProvider(context).isLimitAdTrackingEnabled();
	}

	private static SharedPreferences prefs(Context context) {
		return AppInstanceStore.getSharedPreferencesForAppInstanceID(context);
	}
}
