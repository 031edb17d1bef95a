/*
 * Checks the push settings list. Topics served by the test site are marked active from the
 * OneSignal tags already set. Flipping a row's switch sends that topic's tag or removes it.
 */
package ch.garnefen.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ch.garnefen.watson.model.PushTag;

import com.onesignal.OneSignal;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsActivityTest {

    /**
     * Asks OneSignal for its tags, whose callback arrives later, and runs the main looper until it
     * has come. Returns null if nothing came within the wait.
     */
    private static JSONObject oneSignalTags() throws InterruptedException {
        AtomicReference<JSONObject> tags = new AtomicReference<>();
        OneSignal.getTags(tags::set);
        TestSite.await(() -> tags.get() != null);
        return tags.get();
    }

    @Test
    public void topicsAreMarkedFromOneSignalTagsAndTheirSwitchesSubscribe() throws Exception {
        // OneSignal's server hands out the player id, without which it reports no tags.
        RuntimeEnvironment.getApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
                .edit().putString("GT_PLAYER_ID", "test-player").commit();
        // This is the only tag set before the screen opens, and the test expects it to mark the
        // first of the two served topics.
        OneSignal.sendTag("10", "1");

        MockWebServer site = TestSite.start();
        try {
            PushSettingsActivity screen = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
            ListView list = screen.findViewById(R.id.push_settings_list_view);
            // The list gets its adapter once the topics have been fetched, so waiting on the
            // adapter waits on the request.
            TestSite.await(() -> list.getAdapter() != null);
            ListAdapter adapter = list.getAdapter();
            assertEquals(2, adapter.getCount());
            assertTrue(((PushTag) adapter.getItem(0)).isActive);
            assertFalse(((PushTag) adapter.getItem(1)).isActive);

            // Rows are built fresh from the adapter, so the switches are clicked on new views and
            // the outcome is read from the PushTag items.
            View row = adapter.getView(1, null, list);
            assertEquals("Sport", ((TextView) row.findViewById(R.id.pushTagName)).getText().toString());
            Switch sport = row.findViewById(R.id.pushTagSwitch);
            assertFalse(sport.isChecked());
            sport.performClick();
            adapter.getView(0, null, list).findViewById(R.id.pushTagSwitch).performClick();
            assertTrue(((PushTag) adapter.getItem(1)).isActive);
            assertFalse(((PushTag) adapter.getItem(0)).isActive);
            // Tag 10 is gone rather than set to another value, so switching a topic off deletes
            // its tag, and only the Sport tag remains.
            assertEquals("{\"11\":\"1\"}", oneSignalTags().toString());
        } finally {
            site.shutdown();
        }
    }
}
