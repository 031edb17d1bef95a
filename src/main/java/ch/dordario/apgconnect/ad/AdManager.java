/*
 * Reads and writes the server's keywords in the SDK preferences file. NetworkService stores them
 * through the static setter, and readers use an instance.
 */
package ch.dordario.apgconnect.ad;

import android.content.Context;

import ch.dordario.apgconnect.networking.AppInstanceStore;

/** The keywords the server sent last, kept in the SDK's preferences. */
public class AdManager {

	private static final String KEY_KEYWORDS = "APG_KEYWORDS";

	private final Context mContext;

	public AdManager(Context context) {
		mContext = context;
	}

	public String getKeywords() {
		// Empty string until an answer has set keywords.
		return AppInstanceStore.getSharedPreferencesForAppInstanceID(mContext).getString(KEY_KEYWORDS, "");
	}

	/**
	 * apply saves in the background, so a read right after sees the new value.
	 */
	public static void setKeywords(Context context, String keywords) {
		AppInstanceStore.getSharedPreferencesForAppInstanceID(context).edit().putString(KEY_KEYWORDS, keywords).apply();
	}
}
