/*
 * Checks the privacy page. It loads the terms page with the app header and no mixed content. Its
 * switch stores the measurement opt-out and tells the page through local storage.
 */
package ch.garnefen.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void switchStoresTheOptOutAndMarksThePage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView page = privacy.findViewById(R.id.webView);
        assertEquals("https://localhost/w/agb.html", shadowOf(page).getLastLoadedUrl());
        // The app header must travel with the load itself, as it does on the search page.
        assertEquals("100 android Phone", shadowOf(page).getLastAdditionalHttpHeaders().get("X-App"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

        Switch measurement = privacy.findViewById(R.id.pSwitch);
        // The switch shows measurement as on, which is the inverse of the stored opt-out; the
        // opt-out is false by default.
        assertTrue(measurement.isChecked());
        measurement.performClick();
        assertTrue(prefs.getBoolean("IOLOptOut", false));
        // One click must change both the preference and the page's local storage.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("localStorage.setItem(\"ioam_aid_stop\", \"stop\")"));

        // The stored choice is shown again, and switching back clears the stop marker.
        privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        measurement = privacy.findViewById(R.id.pSwitch);
        assertFalse(measurement.isChecked());
        measurement.performClick();
        assertFalse(prefs.getBoolean("IOLOptOut", true));
        WebView newPage = privacy.findViewById(R.id.webView);
        // The second activity has its own web view, so the removal is read from that view and not
        // from the first page.
        assertTrue(shadowOf(newPage).getLastEvaluatedJavascript().contains("localStorage.removeItem(\"ioam_aid_stop\")"));
    }
}
