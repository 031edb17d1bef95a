/*
 * Checks the application's behaviour against the served test site. Coming to the foreground
 * fetches the settings and the weather and caches both in Paper. Opening a OneSignal push starts
 * the main activity on the push's page, but only when that page is on the site.
 */
package ch.garnefen.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import ch.garnefen.watson.model.AppSettings;
import ch.garnefen.watson.model.Weather;

import com.onesignal.OneSignal;

import io.paperdb.Paper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    @Test
    public void comingToTheForegroundCachesSettingsAndWeatherForTheStoredPostcode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Committed before the activity starts, so the application finds postcode 3000 when it
        // fetches the weather.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weather_plz", "3000").commit();
        MockWebServer site = TestSite.start();
        try {
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            Robolectric.buildActivity(MainActivity.class).setup();
            // Both fetches run in the background, so the test waits until both Paper entries exist
            // before it reads the recorded requests.
            TestSite.await(() -> Paper.book().contains("AppSettingsItems") && Paper.book().contains("WeatherItems"));

            // The two requests may arrive in either order, so their paths are compared as a set.
            Set<String> paths = new HashSet<>();
            paths.add(site.takeRequest(5, TimeUnit.SECONDS).getPath());
            paths.add(site.takeRequest(5, TimeUnit.SECONDS).getPath());
            assertEquals(Set.of("/settings_watson.json", "/api/1.0/weather.json?plz=3000&days=2"), paths);
            assertEquals(true, Paper.book().<AppSettings>read("AppSettingsItems").get("tracking_enabled"));
            // The dispatcher answers by path alone, so the stored weather comes from the served
            // file whatever postcode was asked for, here 8000.
            assertEquals(8000.0, Paper.book().<Weather>read("WeatherItems").get("plz"));
        } finally {
            site.shutdown();
        }
    }

    /**
     * Builds the data OneSignal passes when a notification is opened, with the target under the
     * additional data "a". It opens that notification, lets the main looper run, and returns the
     * activity started, or null when none was.
     */
    private static Intent openPush(String targetUrl) throws Exception {
        JSONObject custom = new JSONObject().put("i", "push-1").put("a", new JSONObject().put("targetUrl", targetUrl));
        JSONArray data = new JSONArray().put(new JSONObject().put("custom", custom.toString()));
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), data, false, "push-1");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openingAPushOpensItsPageOnTheSiteOnly() throws Exception {
        Intent main = openPush("/story?id=1");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://localhost/story?id=1&_appversion=1.1.7", main.getStringExtra("url"));

        assertNull(openPush("@example.org/story?id=1"));
    }
}
