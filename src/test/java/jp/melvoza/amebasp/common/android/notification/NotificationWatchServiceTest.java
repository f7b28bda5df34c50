/*
 * Follows a message from the server to a shown notification. Building the Caller activity starts
 * the watch service; the test signs a user in and queues a message for that user. It then runs the
 * service with its start intent and fires the repeating alarm the service set. The alarm's intent,
 * fed back into the same service, leads to a notification whose text and view intent match the
 * message.
 */
package jp.melvoza.amebasp.common.android.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.notification.NotificationConst;
import standin.host.SignIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The watch service that the SDK's caller starts shows the messages sent to the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWatchServiceTest {

    /**
     * Empty subclass; setting it up is what asks for the watch service to start.
     */
    public static class Caller extends MelvozaOAuthClientActivity {
    }

    @Test
    public void aMessageSentToTheUserIsShownAsANotification() throws Exception {
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        // The start intent is only recorded by Robolectric, so the test builds and runs the
        // service with it below.
        Intent start = shadowOf(caller).getNextStartedService();
        assertEquals(NotificationConst.INTENT_ACTION_START, start.getAction());
        SignIn.as(caller, "notified");
        SignIn.server().sendMessage("notified", "コインがたまりました", NotificationConst.ACTION_TYPE_URI,
                "http://blog.coinplaza.example/");

        ServiceController<NotificationWatchService> service = Robolectric.buildService(NotificationWatchService.class,
                start).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) caller.getSystemService(Context.ALARM_SERVICE);
        // The alarm must repeat every REPEAT_INTERVAL; its saved intent is replayed into the
        // service as start id 2 instead of waiting for the alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(NotificationConst.REPEAT_INTERVAL, alarm.getIntervalMs());
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);

        NotificationManager notifications = (NotificationManager) caller.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Polls until exactly one notification has been posted.
        SignIn.until(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("コインがたまりました", shadowOf(shown).getContentText().toString());
        // Tapping the notification must view the URI given with ACTION_TYPE_URI.
        Intent action = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals("http://blog.coinplaza.example/", action.getDataString());
    }
}
