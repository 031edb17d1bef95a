package ch.dordario.apgconnect.networking;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ch.dordario.apgconnect.logging.Logger;
import ch.dordario.apgconnect.logging.Logger.LogCategory;

/**
 * Reads Google's advertising ID info. Blocking: call off the main thread. Without Google Play
 * services the ID is the zero ID and tracking is not limited.
 */
public class AdIdProvider {

	private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

	private final Context mContext;

	public AdIdProvider(Context context) {
		mContext = context;
	}

	public String getAdId() {
		AdvertisingIdClient.Info info = loadInfo();
		return info == null ? ZERO_ID : info.getId();
	}

	public boolean isLimitAdTrackingEnabled() {
		AdvertisingIdClient.Info info = loadInfo();
		return info != null && info.isLimitAdTrackingEnabled();
	}

	private AdvertisingIdClient.Info loadInfo() {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(mContext);
		} catch (Exception e) {
			Logger.warn(LogCategory.SYSTEM, "Advertising ID unavailable: " + e);
			return null;
		}
	}
}
