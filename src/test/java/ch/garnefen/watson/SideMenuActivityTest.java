/*
 * Checks the side menu. The tag cloud fetched from the test site becomes a front-page button and a
 * coloured list of tag links. A choice goes back to the caller as the activity's result. The
 * footer links and the developer button open their pages and screens.
 */
package ch.garnefen.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SideMenuActivityTest {

    /**
     * Clicks the clickable span that covers the first character of the label's first occurrence.
     * When no such span exists, the array is empty and index 0 throws.
     */
    private static void clickSpan(TextView view, String label) {
        Spanned text = (Spanned) view.getText();
        int start = text.toString().indexOf(label);
        text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void servedTagCloudBecomesButtonsAndTagLinksThatReturnTheirTag() throws Exception {
        MockWebServer site = TestSite.start();
        try {
            SideMenuActivity menu = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
            RelativeLayout nav = menu.findViewById(R.id.viewNav);
            // The nav area gets its single button once the tag cloud has been processed.
            TestSite.await(() -> nav.getChildCount() == 1);
            // The recorded path keeps the query, unlike the dispatcher's file lookup.
            assertEquals("/api/1.0/tags.json?filter=navitags", site.takeRequest(5, TimeUnit.SECONDS).getPath());
            assertEquals("STARTSEITE", ((TextView) nav.getChildAt(0)).getText().toString());

            TextView tags = menu.findViewById(R.id.viewTags);
            Spanned text = (Spanned) tags.getText();
            // Non-breaking spaces keep each separator with the tag before it, and keep two-word
            // names together when the text wraps.
            assertEquals("Aktuelle Themen\nSchweiz\u00a0| Digital\u00a0| Alle\u00a0Themen", text.toString());
            int digital = text.toString().indexOf("Digital");
            // A tag's colour comes from a span over its name; the same colour is later returned as
            // COLOR.
            assertEquals(Color.parseColor("#cc0066"), text.getSpans(digital, digital + 1, ForegroundColorSpan.class)[0].getForegroundColor());

            clickSpan(tags, "Digital");
            // Choosing a tag ends the menu and returns, as extras, its path, its name, its colour
            // and whether it is the front page.
            assertTrue(menu.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
            Intent result = shadowOf(menu).getResultIntent();
            assertEquals("/u/digital", result.getStringExtra("URL"));
            assertEquals("Digital", result.getStringExtra("NAME"));
            assertFalse(result.getBooleanExtra("ISFRONT", true));
            assertEquals(Color.parseColor("#cc0066"), result.getIntExtra("COLOR", 0));

            // The next menu shows the stored cloud at once, before the server answers.
            SideMenuActivity cached = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
            ((RelativeLayout) cached.findViewById(R.id.viewNav)).getChildAt(0).performClick();
            result = shadowOf(cached).getResultIntent();
            assertEquals("/", result.getStringExtra("URL"));
            assertTrue(result.getBooleanExtra("ISFRONT", false));
        } finally {
            site.shutdown();
        }
    }

    @Test
    public void footerAndButtonsOpenTheirPagesAndScreens() {
        // No server is started here, so the footer, the version text and the developer button must
        // work without the tag cloud.
        SideMenuActivity menu = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        assertEquals("(App-Version 1.1.7)", ((TextView) menu.findViewById(R.id.appVersionText)).getText().toString());

        clickSpan(menu.findViewById(R.id.viewFooter), "Werbung");
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Footer links to other sites go to the browser through ACTION_VIEW.
        assertEquals("https://www.stroeer.de/digitale-werbung.html", browser.getDataString());

        menu.findViewById(R.id.developerButton).performClick();
        ShadowActivity.IntentForResult developer = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(DeveloperActivity.class.getName(), developer.intent.getComponent().getClassName());
        // The developer screen is started for a result with request code 1, and finishing it
        // yields RESULT_OK.
        assertEquals(1, developer.requestCode);
        DeveloperActivity screen = Robolectric.buildActivity(DeveloperActivity.class, developer.intent).setup().get();
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The first child of the developer screen's content view lists the environment, the host
        // URL and the version on separate lines.
        assertEquals("Environment: STORE\nURL: https://localhost\nVersion: 1.1.7",
                ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        clickSpan(menu.findViewById(R.id.viewFooter), "Impressum");
        // Site footer links such as Impressum return their path and name as the menu's result,
        // just as tag links do.
        assertEquals("/u/impressum", shadowOf(menu).getResultIntent().getStringExtra("URL"));
        assertEquals("Impressum", shadowOf(menu).getResultIntent().getStringExtra("NAME"));
    }
}
