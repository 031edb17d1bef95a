/*
 * Tracks how many activities are between start and stop, and tells the APGSDKManager each time
 * that count leaves zero or returns to it.
 */
package ch.dordario.apgconnect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts started activities: the first start enters the foreground, the last stop the background. */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	private final APGSDKManager mManager;
	/**
	 * Activities started but not yet stopped; never below zero.
	 */
	private int mStartedActivities;

	public LifecycleCallbacks(APGSDKManager manager) {
		mManager = manager;
	}

	public boolean isForeground() {
		return mStartedActivities > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The test reads the old count, so only the step from 0 to 1 reports the foreground.
		if (mStartedActivities++ == 0) {
			mManager.onEnterForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// A stop with no counted start leaves the count at 0 and reports nothing. Only the step
		// from 1 to 0 reports the background.
		if (mStartedActivities > 0 && --mStartedActivities == 0) {
			mManager.onEnterBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
