/*
 * Application subclass that sets up shared state and third-party SDKs once per process, then
 * refreshes cached data whenever the app returns to the foreground. onCreate seeds a default
 * weather postcode and initialises storage, login, IOLSession measurement, Google Analytics,
 * Adjust, OneSignal and APGSDKManager, then registers itself as a process lifecycle observer. On
 * each ON_START, started() requests app settings and weather through ApiService on an io thread.
 * Each result is kept in a field on the main thread and, on completion, written to RxPaperBook
 * under a fixed key. Static accessors expose the instance, its resources and one lazily created
 * analytics Tracker to the rest of the app.
 */
package ch.garnefen.watson;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import ch.dordario.apgconnect.APGSDKManager;
import ch.garnefen.watson.api.ApiService;
import ch.garnefen.watson.api.WatsonApi;
import ch.garnefen.watson.model.AppSettings;
import ch.garnefen.watson.model.Weather;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loginradius.androidsdk.helper.LoginRadiusSDK;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.dorvibex.rxpaper2.RxPaperBook;

import de.infonline.lib.IOLSession;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class GlobalApplication extends MultiDexApplication implements LifecycleObserver {
    private static Resources res;
    /**
     * Set in onCreate. Until then getInstance returns null and getResourses throws, so both are
     * only usable once the Application has been created.
     */
    private static GlobalApplication mInstance;
    /**
     * Last app settings received by refreshAppSettingsCache and read by cacheAppSettings. It may
     * still hold an older value, or null, if no response has arrived yet.
     */
    private AppSettings appSettings;
    /**
     * Last weather result from refreshWeatherCache, written to storage by cacheWeather on the same
     * terms as appSettings.
     */
    private Weather weather;
    /**
     * Default shared preferences, kept statically so refreshWeatherCache can read the postcode
     * directly.
     */
    private static SharedPreferences prefs;
    private boolean firstStart;

    private static GoogleAnalytics sAnalytics;
    /**
     * Single Tracker shared by every caller of getDefaultTracker, created on first use.
     */
    private static Tracker sTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        firstStart = true;
        mInstance = this;
        prefs = getSharedPrefs();
        // Seeds the postcode only when it is absent, so a stored value is never overwritten.
        // commit writes synchronously, so the key exists before any refresh reads it.
        if (!prefs.contains("weather_plz")) {
            prefs.edit().putString("weather_plz", "8000").commit();
        }
        // Must run before cacheAppSettings and cacheWeather, which call RxPaperBook.with().
        RxPaperBook.init(this);

        LoginRadiusSDK.Initialize lr = new LoginRadiusSDK.Initialize();
        lr.setApiKey(getString(R.string.loginradius_api_key));
        lr.setSiteName(getString(R.string.loginradius_site_name));
        // True when the user opted out. PrivacyActivity stores the inverse of its switch under the
        // same key.
        Boolean privacyOptOut = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IOLOptOut", false);

        IOLSession.initIOLSession(this, "YOUR_IOL_OFFER_ID", false);
        IOLSession.setDebugModeEnabled(true);
        // Applies the stored choice once per launch. PrivacyActivity starts or terminates the
        // session itself when the switch changes later.
        if (!privacyOptOut) {
            IOLSession.startSession();
        } else {
            IOLSession.terminateSession();
        }

        // Google Analytics
        sAnalytics = GoogleAnalytics.getInstance(this);

        // Adjust Tracking
        String appToken = getString(R.string.adjust_apptoken);
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

        // Attribution is configured for the production environment. AdjustLifecycleCallbacks then
        // forwards each activity's resume and pause to Adjust.
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        // OneSignal ID
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .init();

        // Uses the key constant from RemoteEnvironment.
        APGSDKManager.setup(RemoteEnvironment.APG_CONNECT_KEY, this);

        // Registered last, so started() first runs only after every SDK above is initialised. It
        // then fires each time the process comes to the foreground, that is, when the first
        // activity starts after all were stopped.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Forwards per-activity events: start and stop go to IOLSession, resume and pause go to
     * Adjust. The remaining callbacks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private static int stateCounter = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            IOLSession.onActivityStart();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            IOLSession.onActivityStop();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    public static Resources getResourses() {
        return mInstance.getResources();
    }

    public SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static GlobalApplication getInstance() {
        return mInstance;
    }

    /**
     * Builds a fresh ApiService and subscribes to getAppSettings, with network work on the io
     * scheduler and callbacks on the main thread, so appSettings is only written from the main
     * thread. The Disposable is not kept, so the request cannot be cancelled from here.
     */
    public void refreshAppSettingsCache() {
        ApiService svc = WatsonApi.getClient(this).create(ApiService.class);
        Observable<AppSettings> call = svc.getAppSettings();
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AppSettings>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(AppSettings item) {
                        appSettings = item;
                    }

                    // On failure onComplete is not called, so the stored cache and the field keep
                    // their previous values.
                    @Override
                    public void onError(Throwable e) {
                        Log.d("GLOBAL", "onError: ");
                    }

                    // Caching waits for completion rather than onNext, so the write uses the last
                    // item the stream delivered.
                    @Override
                    public void onComplete() {
                        cacheAppSettings();
                    }
                });
    }

    /**
     * Writes whatever appSettings holds at call time under the key "AppSettingsItems" and only
     * logs the outcome; callers get no result back.
     */
    public void cacheAppSettings() {
        RxPaperBook.with().write("AppSettingsItems", appSettings)
                .subscribe(new CompletableObserver() {
                      @Override
                      public void onSubscribe(Disposable d) {
                          Log.d("ContentValues", " onSubscribe : " + d.isDisposed());
                      }

                      @Override
                      public void onComplete() {
                          Log.d("ContentValues", " onComplete");
                      }

                      @Override
                      public void onError(Throwable e) {
                          Log.d("ContentValues", " onError : " + e.getMessage());
                      }
                  });
    }

    /**
     * Same flow as refreshAppSettingsCache, for weather at the stored postcode. The string is
     * parsed on the calling thread, so a non-numeric value throws NumberFormatException out of
     * this method before any request starts. The default "8000" becomes 8000.
     */
    public void refreshWeatherCache() {
        ApiService svc=WatsonApi.getClient(this).create(ApiService.class);
        // Reads the postcode that onCreate stores as the string "weather_plz".
        Observable<Weather> call = svc.getWeather(Integer.parseInt(prefs.getString("weather_plz","8000")),2);
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Weather>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                    @Override
                    public void onNext(Weather item) {
                        weather = item;
                    }
                    @Override
                    public void onError(Throwable e) {
                        Log.d("GLOBAL", "onError: ");
                    }
                    @Override
                    public void onComplete() {
                        cacheWeather();
                    }
                });
    }

    /**
     * Stores the current weather field under "WeatherItems" and only logs the outcome.
     */
    public void cacheWeather() {
        RxPaperBook.with().write("WeatherItems", weather)
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.d("ContentValues", " onSubscribe : " + d.isDisposed());
                    }

                    @Override
                    public void onComplete() {
                        Log.d("ContentValues", " onComplete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("ContentValues", " onError : " + e.getMessage());
                    }
                });
    }

    /**
     * Both refreshes run independently, so one failing does not stop the other. The "Open App"
     * event is sent right after they start, without waiting for either.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        refreshAppSettingsCache();
        refreshWeatherCache();
        // do anything on App open here
        Tracker t = getDefaultTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Interaction")
                .setAction("Open App")
                .build());
    }

    /**
     * Synchronized so that concurrent first calls create only one Tracker. sAnalytics must already
     * be set by onCreate, otherwise this throws.
     */
    synchronized public Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }

    /**
     * Turns a push's "targetUrl" into a page on the app host and opens it in MainActivity.
     */
    class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;

            JSONObject data = result.notification.payload.additionalData;
            String launchURL = null;

            if (data != null) {
                // optString with a null fallback yields null when the key is absent, so pushes
                // without it open nothing.
                launchURL = data.optString("targetUrl", null);
                if (launchURL != null) {
                    String newURL = "https://" + getString(R.string.app_host) + launchURL + (Uri.parse(launchURL).getQuery() != null ? "&" : "?") + "_appversion=" + getString(R.string.app_version_number);
                    Log.i("OneSignalExample", "customkey set with value: " + launchURL);

                    // Only URLs that still resolve to the app host are opened. A targetUrl such as
                    // "x", without a leading slash, yields host "<host>x", which fails this check,
                    // so nothing is started.
                    if (Uri.parse(newURL).getHost().equals(getString(R.string.app_host))) {
                        Bundle args = new Bundle();
                        args.putString("url", newURL);
                        args.putBoolean("isPush", true);

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK is required when starting from the application context.
                        // CLEAR_TASK removes any existing activities, so MainActivity opens alone
                        // with the push URL in its extras.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                }
            }

            // Button presses are only logged; the URL handling above runs regardless of action
            // type.
            if (actionType == OSNotificationAction.ActionType.ActionTaken)
                Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
        }
    }
}
