package ch.dordario.apgconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

import ch.dordario.apgconnect.logging.Logger;
import ch.dordario.apgconnect.logging.Logger.LogCategory;

/** Holds the session ID; every resume starts a new session and announces it in-process. */
public class SessionManager extends BaseSessionReceiver {

	private volatile String mSessionId;

	public SessionManager(Context context, Looper looper) {
		super(context, looper);
	}

	/** null until the first resume. */
	public String getSessionId() {
		return mSessionId;
	}

	@Override
	public void resume() {
		mSessionId = UUID.randomUUID().toString();
		LocalBroadcastManager.getInstance(getContext())
				.sendBroadcast(new Intent("ch.apgsa.apgconnect.SESSION_INITIALIZED"));
	}

	@Override
	public void onSessionReady() {
		Logger.log(LogCategory.SYSTEM, "Session ready: " + mSessionId);
	}
}
