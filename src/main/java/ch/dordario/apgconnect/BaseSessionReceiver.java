/*
 * Base for managers that wait for a session-initialized local broadcast. It registers itself when
 * constructed, sets `received` and calls the subclass's `onSessionReady` when the broadcast
 * arrives, and clears the flag on `pause`. `sendEvent` turns an event type into an intent for
 * `NetworkService` and queues it as `JobIntentService` work.
 */
package ch.dordario.apgconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.dordario.apgconnect.events.EventType;
import ch.dordario.apgconnect.networking.NetworkCallEvent;
import ch.dordario.apgconnect.networking.NetworkService;

public abstract class BaseSessionReceiver extends BroadcastReceiver implements SdkManager {

	protected BaseSessionReceiver(Context context, Looper looper) {
		this.mContext = context;
		this.handler = new Handler(looper);
		// Registered in the constructor and not unregistered here. Only broadcasts sent through
		// `LocalBroadcastManager` in this process reach it.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("ch.apgsa.apgconnect.SESSION_INITIALIZED"));
	}

	private final Context mContext;
	private final Handler handler;
	private boolean received;
	/**
	 * Starts false and is set by `enable`. Nothing here resets it.
	 */
	private boolean enabled = false;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The flag is set before `onSessionReady`, so a subclass calling `isReceived()` from there
		// gets true.
		received = true;
		onSessionReady();
	}

	@Override
	public void pause() {
		// After `pause`, `isReceived()` stays false until the next session broadcast arrives.
		received = false;
	}

	public void sendEvent(EventType eventType, NetworkCallEvent networkEvent) {
		Intent intent = createIntent(eventType);
		intent.putExtra("networkCallEventPayload", networkEvent);
		// `JobIntentService` expects every `enqueueWork` call for one service class to use the
		// same job ID.
		JobIntentService.enqueueWork(getContext(), NetworkService.class, 1000, intent);
	}

	public abstract void onSessionReady();

	protected Context getContext() {
		return mContext;
	}

	protected Handler getHandler() {
		return handler;
	}

	private Intent createIntent(EventType type) {
		Intent intent = new Intent(getContext(), NetworkService.class);
		// `PUBLISHER` maps to 2, `GPS` to 3 and `AD` to 6. Any other type gets no
		// `networkCallType` extra at all.
		switch (type) {
		case PUBLISHER:
			intent.putExtra("networkCallType", 2);
			break;
		case GPS:
			intent.putExtra("networkCallType", 3);
			break;
		case AD:
			intent.putExtra("networkCallType", 6);
			break;
		default:
			break;
		}
		return intent;
	}

	@Override
	public void enable() {
		enabled = true;
	}

	public boolean isReceived() {
		return received;
	}
	
	@Override
	public void onPermissionChanged() {
		
	}
	
}
