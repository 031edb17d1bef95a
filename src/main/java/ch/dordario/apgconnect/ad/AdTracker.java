/*
 * When a session is ready, sends one AD event holding the device's advertising ID. Its resume does
 * nothing.
 */
package ch.dordario.apgconnect.ad;

import android.content.Context;
import android.os.Looper;

import ch.dordario.apgconnect.BaseSessionReceiver;
import ch.dordario.apgconnect.events.EventType;
import ch.dordario.apgconnect.networking.AdIdProvider;
import ch.dordario.apgconnect.networking.NetworkCallEvent;

/** Reports the advertising ID for each new session. */
public class AdTracker extends BaseSessionReceiver {

	public AdTracker(Context context, Looper looper) {
		super(context, looper);
	}

	@Override
	public void onSessionReady() {
		// The ID lookup blocks, so it runs as a message on this receiver's handler rather than
		// inside the callback.
		getHandler().post(() -> {
			NetworkCallEvent event = new NetworkCallEvent();
			event.put("ad_id", new AdIdProvider(getContext()).getAdId());
			sendEvent(EventType.AD, event);
		});
	}

	@Override
	public void resume() {
	}
}
