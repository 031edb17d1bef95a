/*
 * Turns SDK callbacks into events. A ready session posts an empty PUBLISHER event to the handler.
 * A permission change sends a GPS event with the newest last-known location, directly on the
 * calling thread.
 */
package ch.dordario.apgconnect.receiver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import ch.dordario.apgconnect.BaseSessionReceiver;
import ch.dordario.apgconnect.events.EventType;
import ch.dordario.apgconnect.networking.NetworkCallEvent;

/** Reports each new session, and the last known location once a location permission is granted. */
public class EventReceiver extends BaseSessionReceiver {

	public EventReceiver(Context context, Looper looper) {
		super(context, looper);
	}

	@Override
	public void onSessionReady() {
		// The event carries no values of its own; NetworkService adds the token and IDs.
		getHandler().post(() -> sendEvent(EventType.PUBLISHER, new NetworkCallEvent()));
	}

	@Override
	public void resume() {
	}

	@Override
	public void onPermissionChanged() {
		// Either permission is enough. With neither, getLastKnownLocation would throw
		// SecurityException, so the method stops here.
		if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION) && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			return;
		}
		LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		// getProviders(true) lists only the enabled providers this app may use.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			// Keeps the latest fix: one at 2000 ms beats one at 1000 ms, and equal times keep the
			// provider seen first.
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		if (last == null) {
			return;
		}
		NetworkCallEvent event = new NetworkCallEvent();
		event.put("latitude", String.valueOf(last.getLatitude()));
		event.put("longitude", String.valueOf(last.getLongitude()));
		sendEvent(EventType.GPS, event);
	}

	private boolean isGranted(String permission) {
		return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}
}
