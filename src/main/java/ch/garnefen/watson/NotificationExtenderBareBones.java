/*
 * Hooks into OneSignal notification processing and returns false for every received notification,
 * adding no handling of its own.
 */
package ch.garnefen.watson;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationExtenderBareBones extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        return false;
    }

}
