/*
 * Checks the main activity. It is the manifest's launcher and loads the site's home page. Its
 * toolbar button opens the side menu for a result, whose path is then loaded on the site. A URL
 * handed in the intent is loaded as it is.
 */
package ch.garnefen.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentStartsTheApplicationAndShowsTheSite() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms that the manifest names GlobalApplication as the application, so a launch goes
        // through its setup.
        assertTrue(app instanceof GlobalApplication);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("https://localhost", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void menuButtonOpensTheSideMenuAndItsChoiceIsLoaded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's buttons are found by type, so every ImageButton child is clicked; only the
        // next activity start is read afterwards.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }

        ShadowActivity.IntentForResult menu = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SideMenuActivity.class.getName(), menu.intent.getComponent().getClassName());
        // A side-menu path is put behind the host with no _appversion parameter, unlike push and
        // search links.
        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_OK, new Intent().putExtra("URL", "/u/impressum"));
        assertEquals("https://localhost/u/impressum", shadowOf(webView).getLastLoadedUrl());

        // A cancelled result with no data must leave the page unchanged rather than fail.
        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_CANCELED, null);
        assertEquals("https://localhost/u/impressum", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPushLinkOpensItsPage() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "https://localhost/a?_appversion=1.1.7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        // The URL already carries _appversion, and it is loaded without a second one added.
        assertEquals("https://localhost/a?_appversion=1.1.7", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
