/*
 * Runs the SDK as one process-wide instance. `setup` builds that instance, which assigns an app
 * instance ID, stores the opt-out method and token, starts a background `HandlerThread`, and
 * registers the session, event-receiver and ad-tracker managers on its looper. The static entry
 * points reach the instance through `getInstance`, which throws until `setup` has run. Enable,
 * resume, pause and permission changes fan out to every registered manager through
 * `runOnManagers`, which posts the work to the shared looper. `updateWebview` pushes session data
 * into a page's JavaScript.
 */
package ch.dordario.apgconnect;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import ch.dordario.apgconnect.ad.AdManager;
import ch.dordario.apgconnect.ad.AdTracker;
import ch.dordario.apgconnect.ad.OptOutMethod;
import ch.dordario.apgconnect.receiver.EventReceiver;
import ch.dordario.apgconnect.optout.OptOutHelper;
import ch.dordario.apgconnect.logging.Logger;
import ch.dordario.apgconnect.logging.Logger.LogCategory;
import ch.dordario.apgconnect.events.EventType;
import ch.dordario.apgconnect.networking.AdIdProvider;
import ch.dordario.apgconnect.networking.AppInstanceStore;
import ch.dordario.apgconnect.networking.NetworkCallEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class APGSDKManager {

	/**
	 * Receives the result of `getAdvertisingIdentifier`. Once a token is set, it is invoked from
	 * `AsyncTask.onPostExecute`, so it runs on the main thread.
	 */
	public interface IAdvertisingIdentifierCallback{
		void onAdvertisingIdentifierReceived(String identifier);	
	}
	
	/**
	 * One operation that `runOnManagers` applies to each registered manager in turn.
	 */
	interface ManagerAction {
		void perform(SdkManager manager);
	}

	/**
	 * Filled only by `registerManager` inside the constructor, before any posted action reads it.
	 * After that it is iterated on the looper thread.
	 */
	private final List<SdkManager> mManagers;
	private Application mApplication;
	private SessionManager mSessionManager;
	private final Looper mLooper;
	private static APGSDKManager instance;
	/**
	 * Set in the constructor. `getAdvertisingIdentifier` checks it instead of `instance` to decide
	 * whether setup has happened.
	 */
	private static String sAPIToken = null;
	private static final String APG_FIRST_INSTALLATION_FILENAME = "/apgFirstInstallation";


	private APGSDKManager(final Application application, String appToken, OptOutMethod optOutMethod) {
		mManagers = new ArrayList<>();
		mApplication = application;
		// A new ID is made when none is stored, or, on API 21 and later, when the marker file in
		// the no-backup directory is missing. Android backup skips that directory, so a stored ID
		// that comes back without its marker is replaced.
		if(AppInstanceStore.getAppInstanceId(application).isEmpty()){
			setupAppInstanceID(application);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if(!getBackupFile(application).exists()){
				setupAppInstanceID(application);
			}
		}
		OptOutHelper.setOptOutMethod(optOutMethod, application);
		sAPIToken = appToken;
		
		Context applicationContext = application.getApplicationContext();

		// One worker thread per instance. Its looper is shared by every manager and by
		// `runOnManagers`.
		HandlerThread thread = new HandlerThread("APGconnect Thread");
		thread.start();
		mLooper = thread.getLooper();

		mSessionManager = new SessionManager(applicationContext, mLooper);
		registerManager(mSessionManager);

		Logger.log(LogCategory.SYSTEM, "Initialize");

		registerManager(new EventReceiver(applicationContext, mLooper));
		registerManager(new AdTracker(applicationContext, mLooper));

		// enable every manager that isn't enabled yet
		runOnManagers(new ManagerAction() {
			@Override
			public void perform(SdkManager manager) {
				if (!manager.isEnabled()) {
                    manager.enable();
                }
			}
		});

		LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks(this);
		mApplication.registerActivityLifecycleCallbacks(lifecycleCallbacks);
		// Both actions are posted to the same looper, so resume runs only after the enable pass
		// queued above.
		if (lifecycleCallbacks.isForeground()) {
			runOnManagers(new ManagerAction() {
				@Override
				public void perform(SdkManager manager) {
					manager.resume();
				}
			});
		}
	}

	public static String getAPIToken(){
		return sAPIToken;
	}
	
	/**
	 * When `setup` has not run, `invalidSetupException` throws, so the return is reached only with
	 * a non-null instance.
	 */
	private static APGSDKManager getInstance() {
		if(instance == null) {
			invalidSetupException();
		}
		return instance;
	}
	

	public static String getSessionID() {
		return getInstance().mSessionManager.getSessionId();
	}
	
	public static void getAdvertisingIdentifier(final Context context, final IAdvertisingIdentifierCallback callback) {
		
		// With no token, the callback runs synchronously with a fixed identifier and no lookup is
		// started.
		if(sAPIToken == null) {
			Logger.log(LogCategory.SYSTEM, "Warning: Token not initialized while already calling getAdvertisingIdentifier wont return a usable result.");
			callback.onAdvertisingIdentifierReceived("00000000-0000-0000-0000-000000000000");
			return; //token not initialized
		}
		
		// The lookup runs off the main thread in `doInBackground`. The result comes back through
		// `onPostExecute`.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				return loadAdId();
			}
			
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}
			
			protected String loadAdId(Void... voids) {
				return new AdIdProvider(context).getAdId();
			}
			
			protected void deliverResult(String result) {
				callback.onAdvertisingIdentifierReceived(result);
			}
		}.execute();
	}
	
	public static void notifyPermissionChange(){
		getInstance().onPermissionChanged();
	}

	public static void setup(String appkey, Application application){
		setup(appkey, application, OptOutMethod.OPERATING_SYSTEM);
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance. Later calls with
	 * another key or opt-out method change nothing, and the first token stays in use.
	 */
	public static synchronized void setup(String appkey, Application application, OptOutMethod optOutMethod) {
		// A null or empty key throws even when an instance already exists.
		if(appkey == null || appkey.isEmpty()) {
			invalidSetupException();
		}

		if(instance == null){
			instance = new APGSDKManager(application, appkey, optOutMethod);
		}
	}




	public static boolean getManualOptout() {
		return OptOutHelper.getManualOptout(getInstance().mApplication.getApplicationContext());
	}
	
	public static void setManualOptout(boolean optout) {
		OptOutHelper.setManualOptout(optout, getInstance().mApplication.getApplicationContext());
	}

	public static OptOutMethod getOptoutMethod(){
		return OptOutHelper.getOptOutMethod(getInstance().mApplication.getApplicationContext());
	}

	public static void sendEvent(EventType eventType, NetworkCallEvent networkEvent) {
		getInstance().mSessionManager.sendEvent(eventType, networkEvent);
	}

	/**
	 * Logs, then throws, so it never returns normally.
	 */
	private static void invalidSetupException() {
		Logger.warn(LogCategory.SYSTEM, "You need to setup the APGSDKManager first!");
		throw new RuntimeException("You need to setup the APGSDKManager first!");
	}

	public static void updateWebview(WebView webView) {
		getInstance()._updateWebview(webView);
	}

	private File getBackupFile(Context applicationContext) {
		// `getNoBackupFilesDir` exists from API 21, which is why callers guard with the Lollipop
		// check.
		String backupFileLocation =  applicationContext.getNoBackupFilesDir().getPath() + APG_FIRST_INSTALLATION_FILENAME;
		return new File(backupFileLocation);
	}

	/**
	 * Generates a new App-Instance-ID and stores it.
	 *
	 * @param applicationContext
	 */
	private void setupAppInstanceID(Context applicationContext) {
		String newId = UUID.randomUUID().toString();
		AppInstanceStore.getSharedPreferencesForAppInstanceID(applicationContext)
				.edit()
				.putString("APG_APP_INSTANCE_ID", newId)
				.apply();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setupBackupFile(applicationContext);
		}
	}

	/**
	 * Creates the backup file in a no-backup directory, so it only persists for a single installation
	 *
	 * @param applicationContext
	 */
	private void setupBackupFile(Context applicationContext) {
		File file = getBackupFile(applicationContext);

		try {
			// An existing file is left as it is. An `IOException` is only logged, and the next
			// construction then finds no marker and makes another ID.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			String errorMessage =  "Unable to create file in no-backup directory";
			Log.e("APG Backup File", errorMessage, e);
		}
	}

	/**
	 * Queues `pause` for every manager on the worker thread and returns at once.
	 */
	void onEnterBackground() {
		Logger.log(LogCategory.SYSTEM, "Enter Background");
		runOnManagers(new ManagerAction() {
			@Override
			public void perform(SdkManager manager) {
				manager.pause();
			}
		});
	}

	void onEnterForeground() {
		Logger.log(LogCategory.SYSTEM, "Enter Foreground");
		runOnManagers(new ManagerAction() {
			@Override
			public void perform(SdkManager manager) {
				manager.resume();
			}
		});
	}

	private void onPermissionChanged() {
		runOnManagers(new ManagerAction() {
			@Override
			public void perform(SdkManager manager) {
				manager.onPermissionChanged();
			}
		});
	}

	private List<SdkManager> getManagers() {
		return mManagers;
	}

	/**
	 * A fresh `Handler` is made on each call, but all of them are bound to `mLooper`. Actions
	 * therefore run one after another in posting order, after this method has returned.
	 */
	private void runOnManagers(final ManagerAction action) {
		Handler handler = new Handler(mLooper);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SdkManager m : getManagers()) {
					action.perform(m);
				}
			}
		});
	}

	private void registerManager(SdkManager m) {
		Logger.log(LogCategory.SYSTEM, "register: " + m.getClass().getSimpleName());
		getManagers().add(m);
	}

	private void _updateWebview(final WebView webView) {
		// A null view is ignored and no identifier lookup starts.
		if(webView == null){
			return;
		}

		// Keywords, session ID and token are read on the calling thread. `ad_id` is added only
		// when the lookup finishes, and then the whole map is serialized as one JSON object, e.g.
		// `window.__APGconnect__callback({"session_id":"…","token":"…",…});`.
		final HashMap<String,String> params = new HashMap<String, String>();
		params.put("apg_keywords", new AdManager(mApplication).getKeywords());
		params.put("session_id", getSessionID());
		params.put("token", APGSDKManager.getAPIToken());
		// The callback comes on the main thread, either through `onPostExecute` or synchronously
		// when no token is set, so the `WebView` calls below run there.
		getAdvertisingIdentifier(mApplication, new IAdvertisingIdentifierCallback(){
            @Override
            public void onAdvertisingIdentifierReceived(String identifier) {
				if(webView != null) {
					params.put("ad_id", identifier);
					String call = "window.__APGconnect__callback(" + new JSONObject(params).toString() + ");";
					Logger.log(LogCategory.UI, "calling: " + call);
					// `evaluateJavascript`, available from API 19, hands back the script's result,
					// which is logged. Older versions load a `javascript:` URL and get no result.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						webView.evaluateJavascript(call, new ValueCallback() {

							@Override
							public void onReceiveValue(Object o) {
								logResult((String) o);
							}

							public void logResult(String value) {
								Logger.log(LogCategory.UI, "RETURNED " + value);
							}
						});
					} else {
						webView.loadUrl("javascript:" + call);
					}
				}
            }
        });
	}
}
