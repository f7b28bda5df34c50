/*
 * Polls for messages with AlarmManager. The start action schedules a repeating elapsed-realtime
 * alarm that sends the interval action back to this service. The stop action cancels the alarm and
 * stops the service. Each interval fetches messages if an activity is held and its OAuth session
 * is online with a usable token. Each received message becomes its own status-bar notification,
 * with an intent chosen by its action type, and is then deleted through the client. The
 * notification counter is static, so it lasts for the life of the process.
 */
package jp.melvoza.amebasp.common.android.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.android.util.ServiceUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.notification.MelvozaSPNotificationClient;
import jp.melvoza.amebasp.common.notification.MessageDto;
import jp.melvoza.amebasp.common.notification.NotificationConst;
import jp.melvoza.amebasp.common.notification.ReceiveMessageResult;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

/**
 * 通知メッセージを監視するサービス.
 * <p>
 * "start" で REPEAT_INTERVAL ごとのアラームを設定し、アラームの "interval" ごとにログイン中のユーザーの
 * 通知メッセージを受信して、1件ずつステータスバーに通知する. "stop" でアラームを止めて終了する.
 */
public class NotificationWatchService extends Service {

    private static final String TAG = NotificationWatchService.class.getSimpleName();

    /**
     * Incremented before use, so the first notification gets ID 1; it starts over at 0 when the
     * process restarts.
     */
    private static int notificationId = 0;

    @Override
    public IBinder onBind(final Intent intent) {
        // Started only through intents; binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A sticky restart can deliver a null intent; the action is then null, no branch matches,
        // and the service keeps running.
        final String action = intent == null ? null : intent.getAction();
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Built the same way on every call, so stop gets a matching PendingIntent and cancel
        // removes the alarm that start set.
        final PendingIntent interval = PendingIntent.getService(this, 0,
                new Intent(this, NotificationWatchService.class).setAction(NotificationConst.INTENT_ACTION_INTERVAL), 0);
        if (NotificationConst.INTENT_ACTION_STOP.equals(action)) {
            alarmManager.cancel(interval);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (NotificationConst.INTENT_ACTION_START.equals(action)) {
            // The first interval comes one period after start. A non-wakeup ELAPSED_REALTIME alarm
            // that comes due while the device sleeps is delivered at the next wake.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + NotificationConst.REPEAT_INTERVAL,
                    NotificationConst.REPEAT_INTERVAL, interval);
        } else if (NotificationConst.INTENT_ACTION_INTERVAL.equals(action)) {
            receiveMessages();
        }
        // Start, interval and unrecognized actions all keep the service sticky; only stop ends it.
        return START_STICKY;
    }

    /**
     * ログイン中であれば通知メッセージを受信して通知する.
     */
    private void receiveMessages() {
        // The OAuth manager is built from an Activity, so nothing is polled while ServiceUtil
        // holds none.
        final Activity activity = ServiceUtil.holdActivity;
        if (activity == null) {
            return;
        }
        final MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(activity);
        // Being offline or lacking a token skips only this interval; the alarm keeps firing.
        if (!oauthManager.isOnline() || !oauthManager.isAvailableOAuthToken()) {
            return;
        }
        final MelvozaSPNotificationClient client = new MelvozaSPNotificationClient(oauthManager);
        client.receiveMessage(
                new MelvozaOAuthRequestListener<ReceiveMessageResult>() {

                    @Override
                    public void onSuccess(final ReceiveMessageResult result) {
                        if (result == null || result.getMessageList() == null) {
                            return;
                        }
                        // Each message is shown and then deleted in turn; deleteMessage gets no
                        // listener, so its outcome is not checked here.
                        for (final MessageDto message : result.getMessageList()) {
                            showNotification(message);
                            // 通知したメッセージは削除する (次の受信で再び通知しない)
                            client.deleteMessage(message.getNotificationId(), 0, null);
                        }
                    }

                    @Override
                    public void onFailure(final Throwable exception) {
                        SpLog.d(TAG, "通知メッセージの受信に失敗しました。", exception);
                    }
                });
    }

    /**
     * actionType に応じた遷移先を持つ通知を出す.
     */
    private void showNotification(final MessageDto message) {
        final Intent intent;
        // Activity messages name a class in this package, and need FLAG_ACTIVITY_NEW_TASK because
        // the start comes from outside an activity. URI messages open a view intent, and any other
        // type gets an empty intent.
        if (message.getActionType() == NotificationConst.ACTION_TYPE_ACTIVITY) {
            intent = new Intent().setClassName(getPackageName(), message.getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (message.getActionType() == NotificationConst.ACTION_TYPE_URI) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getAction()));
        } else {
            intent = new Intent();
        }
        // The ID is also the PendingIntent request code, so notifications with equal intents still
        // get separate PendingIntents.
        final int id = ++notificationId;
        // Uses the app's own icon and label as the small icon and title, with the message text as
        // the body; tapping the notification dismisses it.
        final Notification notification = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(message.getMessage())
                .setContentIntent(PendingIntent.getActivity(this, id, intent, 0))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
