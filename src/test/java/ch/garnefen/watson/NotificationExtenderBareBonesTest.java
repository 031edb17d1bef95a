/*
 * Checks that a received push, delivered through ReceivedPush as OneSignal would deliver it, is
 * shown by the app's extender as exactly one system notification carrying the push's alert text.
 */
package ch.garnefen.watson;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.onesignal.ReceivedPush;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationExtenderBareBonesTest {

    @Test
    public void aReceivedPushIsShownWithOneSignalsDefaultHandling() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationExtenderBareBones extender = Robolectric.buildService(NotificationExtenderBareBones.class).create().get();
        // This is OneSignal's payload form: alert is the notification text, title is its heading,
        // and custom is a JSON string with the notification id under "i".
        JSONObject push = new JSONObject().put("alert", "Neue Meldung").put("title", "watson")
                .put("custom", new JSONObject().put("i", "push-2").toString());
        ReceivedPush.deliver(app, extender, push);

        // Robolectric's notification manager records each notification that is posted.
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Neue Meldung", shadowOf(shown.get(0)).getContentText().toString());
    }
}
