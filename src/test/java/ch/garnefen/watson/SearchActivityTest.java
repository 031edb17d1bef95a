/*
 * Checks the search screen. A search intent loads the site's result page with the app's headers,
 * and any other action loads nothing. Links on the result page are routed to the main activity,
 * the dashboard, the gallery or the browser.
 */
package ch.garnefen.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Builds a search screen for the given action, with a query that holds an ampersand and a
     * space, to test how the query is encoded.
     */
    private static SearchActivity search(String action) {
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, "a&b c");
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    @Test
    public void searchLoadsTheResultPageWithTheAppHeaders() throws Exception {
        WebView webView = search(Intent.ACTION_SEARCH).findViewById(R.id.webView);
        // The query is percent-encoded: & becomes %26, and the space becomes %20 rather than +.
        assertEquals("https://localhost/u/search?q=a%26b%20c", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("100 android Phone", headers.get("X-App"));
        assertEquals("1.1.7", headers.get("X-App-Version"));
        JSONObject ad = new JSONObject(headers.get("X-App-Ad"));
        assertEquals("1", ad.getString("is_lat"));
        assertEquals("adid", ad.getString("idtype"));

        // Only ACTION_SEARCH loads a page; with ACTION_VIEW the web view stays empty.
        assertNull(shadowOf((WebView) search(Intent.ACTION_VIEW).findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void resultLinksOpenTheSiteDashboardAndGallery() {
        SearchActivity search = search(Intent.ACTION_SEARCH);
        WebView webView = search.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The app takes over site links and returns true, so the web view does not load them
        // itself. Here _appversion is joined with & because the link already has a query.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost/a?x=1"));
        assertEquals("https://localhost/a?x=1&_appversion=1.1.7", shadowOf(search).getNextStartedActivity().getStringExtra("url"));
        // Without a query the parameter starts with ?. Each getNextStartedActivity call takes the
        // next start in turn, so the checks follow the order of the clicks.
        client.shouldOverrideUrlLoading(webView, "https://localhost/a");
        Intent main = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://localhost/a?_appversion=1.1.7", main.getStringExtra("url"));

        // Links on the app's own scheme name an action; w_bubble_click opens the dashboard, which
        // loads its page with _appversion.
        client.shouldOverrideUrlLoading(webView, "watson://app/w_bubble_click");
        Intent dashboard = shadowOf(search).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        WebView dashboardView = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get().findViewById(R.id.webView);
        assertEquals("https://localhost/users/dashboard/?_appversion=1.1.7", shadowOf(dashboardView).getLastLoadedUrl());

        // The gallery's id and slide_index are passed on. The full-screen activity's web view is
        // the first child of its content view, and it loads the gallery without _appversion.
        client.shouldOverrideUrlLoading(webView, "watson://app/open_gallery_by_id?id=5&slide_index=2");
        Intent gallery = shadowOf(search).getNextStartedActivity();
        FullscreenActivity fullscreen = Robolectric.buildActivity(FullscreenActivity.class, gallery).setup().get();
        WebView galleryView = (WebView) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://localhost/u/gallery?id=5&slide_index=2", shadowOf(galleryView).getLastLoadedUrl());

        // A link to another host is handed to the system as ACTION_VIEW, with the URL unchanged.
        client.shouldOverrideUrlLoading(webView, "https://example.org/b");
        Intent browser = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/b", browser.getDataString());
    }
}
