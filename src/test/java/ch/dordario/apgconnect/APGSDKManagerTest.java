/*
 * Robolectric tests that drive the SDK through the static APGSDKManager API. SdkTestDevice shadows
 * Play services and the job queue, and a MockWebServer from TestSite answers as the server. Queued
 * network work runs only when a test calls runQueuedWork, and takeEvent reads each posted body
 * back as JSON. tearDown resets the SDK and turns limit-ad-tracking off, so no test sees another's
 * state.
 */
package ch.dordario.apgconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import ch.dordario.apgconnect.SdkTestDevice.JobQueue;
import ch.dordario.apgconnect.ad.AdManager;
import ch.dordario.apgconnect.ad.OptOutMethod;
import ch.dordario.apgconnect.events.EventType;
import ch.dordario.apgconnect.networking.AppInstanceStore;
import ch.dordario.apgconnect.networking.NetworkCallEvent;
import ch.garnefen.watson.MainActivity;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.TestSite;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SdkTestDevice.JobQueue.class, SdkTestDevice.PlayServices.class})
public class APGSDKManagerTest {

    // The ID AdIdProvider reports when Play services give no advertising info.
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    private Application app;
    private MockWebServer site;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh server, and takeEvent expects the SDK's events on its
        // "/apgconnect/events" path.
        site = TestSite.start();
    }

    @After
    public void tearDown() throws Exception {
        site.shutdown();
        SdkTestDevice.reset();
        // Keeps the current ID but turns limit-ad-tracking off again, since one test opts the user
        // out through it.
        SdkTestDevice.PlayServices.info = new AdvertisingIdClient.Info(SdkTestDevice.PlayServices.info.getId(), false);
    }

    private JSONObject takeEvent() throws Exception {
        // Waits up to 5 seconds. On timeout the request is null, and the path check fails with
        // NullPointerException.
        RecordedRequest request = site.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/apgconnect/events", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void setupKeepsTheInstanceIdOnlyWhileItsMarkerFileExists() throws Exception {
        // GlobalApplication.onCreate has set the SDK up.
        String instanceId = AppInstanceStore.getAppInstanceId(app);
        File marker = new File(app.getNoBackupFilesDir(), "apgFirstInstallation");
        // A UUID string is 36 characters: 32 hex digits and 4 hyphens.
        assertEquals(36, instanceId.length());
        assertTrue(marker.exists());
        assertEquals(OptOutMethod.OPERATING_SYSTEM, APGSDKManager.getOptoutMethod());

        SdkTestDevice.reset();
        APGSDKManager.setup("KEY", app, OptOutMethod.MANUAL);
        // While the marker exists, a second setup must keep the stored ID yet take the new method.
        assertEquals(instanceId, AppInstanceStore.getAppInstanceId(app));
        assertEquals(OptOutMethod.MANUAL, APGSDKManager.getOptoutMethod());

        // An id restored from a backup onto a new installation has no marker file.
        assertTrue(marker.delete());
        SdkTestDevice.reset();
        APGSDKManager.setup("KEY", app);
        // With the marker gone, setup must issue a new ID and write the marker again.
        assertNotEquals(instanceId, AppInstanceStore.getAppInstanceId(app));
        assertTrue(marker.exists());
        // An empty key is rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> APGSDKManager.setup("", app));
    }

    @Test
    public void enteringTheForegroundStartsASessionThatTheReceiversReport() throws Exception {
        // Starting the activity enters the foreground. The test expects the new session to make
        // the publisher and ad receivers queue one job each.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSite.await(() -> JobQueue.WORK.size() == 2);
        SdkTestDevice.runQueuedWork();

        Map<Integer, JSONObject> events = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            JSONObject event = takeEvent();
            // Keyed by type, since the two jobs may post in either order.
            events.put(event.getInt("type"), event);
            assertEquals(APGSDKManager.getSessionID(), event.getString("session_id"));
            assertEquals(RemoteEnvironment.APG_CONNECT_KEY, event.getString("token"));
            assertEquals(AppInstanceStore.getAppInstanceId(app), event.getString("app_instance_id"));
        }
        // Type 2 is the PUBLISHER event, and type 6 is the AD event carrying the advertising ID.
        assertTrue(events.containsKey(2));
        assertEquals(SdkTestDevice.PlayServices.info.getId(), events.get(6).getString("ad_id"));
    }

    // Uses a plain Application, so nothing sets the SDK up before the test.
    @Test
    @Config(application = Application.class)
    public void advertisingIdentifierIsTheZeroIdUntilSetup() throws Exception {
        assertThrows(RuntimeException.class, APGSDKManager::getSessionID);
        List<String> ids = new ArrayList<>();
        // Before setup, the callback gets the zero ID at once, without a wait.
        APGSDKManager.getAdvertisingIdentifier(app, ids::add);
        assertEquals(Arrays.asList(ZERO_ID), ids);

        APGSDKManager.setup("KEY", app);
        APGSDKManager.getAdvertisingIdentifier(app, ids::add);
        // After setup, the answer comes asynchronously, hence the wait.
        TestSite.await(() -> ids.size() == 2);
        assertEquals(SdkTestDevice.PlayServices.info.getId(), ids.get(1));
    }

    @Test
    public void eventsStopWhileTheUserIsOptedOut() throws Exception {
        // Limit-ad-tracking turned on opts the user out under the default method, so this first
        // event is dropped.
        SdkTestDevice.PlayServices.info = new AdvertisingIdClient.Info(ZERO_ID, true);
        APGSDKManager.sendEvent(EventType.PUBLISHER, new NetworkCallEvent());
        SdkTestDevice.runQueuedWork();

        SdkTestDevice.reset();
        // Under MANUAL the system setting no longer counts, but the manual flag set to true still
        // drops the event.
        APGSDKManager.setup("KEY", app, OptOutMethod.MANUAL);
        APGSDKManager.setManualOptout(true);
        APGSDKManager.sendEvent(EventType.PUBLISHER, new NetworkCallEvent());
        SdkTestDevice.runQueuedWork();
        // Zero requests shows that both sends were dropped before any connection was made.
        assertEquals(0, site.getRequestCount());

        APGSDKManager.setManualOptout(false);
        APGSDKManager.sendEvent(EventType.PUBLISHER, new NetworkCallEvent());
        SdkTestDevice.runQueuedWork();
        // With the flag cleared, the next event arrives, posted as type 2.
        assertEquals(2, takeEvent().getInt("type"));
    }

    @Test
    public void sendEventPostsAGpsEventWithItsValues() throws Exception {
        NetworkCallEvent event = new NetworkCallEvent();
        event.put("latitude", "47.37");
        APGSDKManager.sendEvent(EventType.GPS, event);
        SdkTestDevice.runQueuedWork();

        JSONObject posted = takeEvent();
        // GPS events are posted as type 3 and keep their own values.
        assertEquals(3, posted.getInt("type"));
        assertEquals("47.37", posted.getString("latitude"));
    }

    @Test
    public void grantedLocationPermissionReportsTheLastKnownLocation() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // getProviders(true) lists only an enabled provider, so only then is its last-known fix
        // considered.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.37);
        location.setLongitude(8.54);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        APGSDKManager.notifyPermissionChange();
        SdkTestDevice.idleSdkThread();
        // There is no location permission yet, so the change queues nothing.
        assertTrue(JobQueue.WORK.isEmpty());

        // Coarse permission alone is enough to read the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        APGSDKManager.notifyPermissionChange();
        SdkTestDevice.idleSdkThread();
        SdkTestDevice.runQueuedWork();
        JSONObject posted = takeEvent();
        assertEquals(3, posted.getInt("type"));
        // The coordinates are posted as strings, and getDouble parses them back.
        assertEquals(47.37, posted.getDouble("latitude"), 0);
        assertEquals(8.54, posted.getDouble("longitude"), 0);
    }

    @Test
    public void updateWebviewHandsTheSessionAndKeywordsToThePage() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSite.await(() -> JobQueue.WORK.size() == 2);
        SdkTestDevice.runQueuedWork();
        // The test site's answer carried these keywords, which NetworkService stored.
        assertEquals("news,schweiz", new AdManager(app).getKeywords());

        WebView webView = new WebView(app);
        APGSDKManager.updateWebview(webView);
        // The page call is made asynchronously, so the test waits for it.
        TestSite.await(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        String call = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(call, call.startsWith("window.__APGconnect__callback({") && call.endsWith(");"));
        // Parses the single argument between the first "(" and the last ")".
        JSONObject params = new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
        assertEquals("news,schweiz", params.getString("apg_keywords"));
        assertEquals(APGSDKManager.getSessionID(), params.getString("session_id"));
        assertEquals(RemoteEnvironment.APG_CONNECT_KEY, params.getString("token"));
        assertEquals(SdkTestDevice.PlayServices.info.getId(), params.getString("ad_id"));
    }
}
