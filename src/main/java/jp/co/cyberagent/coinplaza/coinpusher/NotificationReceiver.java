/*
 * Handles the coin pusher broadcast by posting a status-bar notification that reopens the game. It
 * does this only when the game is not being played and notifications are enabled. A fresh
 * StatusManager supplies the playing, notification and pausing state, and after posting, the
 * receiver sets the notification flag back in it.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.data.StatusManager;

public class NotificationReceiver extends BroadcastReceiver implements CommonConstants {

    @Override
    public void onReceive(final Context context, final Intent receivedIntent) {

        if (receivedIntent.getAction().equals(ACTION_NOTIFY_COINPUSHER)) {

            final StatusManager statusMgr = new StatusManager(context);

            //
            // プレイ中の場合は通知を表示しない
            //
            if (!statusMgr.isPlaying() && statusMgr.isNotification()) {
                final String name;

                // A paused game reopens CoinPusher; otherwise the notification leads to
                // CoinPusherTitle.
                if (statusMgr.isPausing()) {
                    name = CoinPusher.class.getName();
                } else {
                    name = CoinPusherTitle.class.getName();
                }

                final NotificationManager mgr = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                final Notification notification = new Notification(R.drawable.icon, context
                        .getResources().getString(R.string.coinplaza_completed_coin_generation_title),
                        System.currentTimeMillis());

                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(context.getPackageName(), name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // SINGLE_TOP reuses an instance already at the top of the task instead of stacking
                // a new one on it.
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // With request code 0 and flags 0, an existing matching PendingIntent is returned
                // unchanged rather than replaced.
                final PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
                String desc = context.getResources().getString(
                        R.string.coinplaza_completed_coin_generation_description);

                //
                // 上限数をセット
                //
                desc = desc.replace("＠limit", String.valueOf(LIMIT_COIN_AUTO_GENERATION));

                notification.setLatestEventInfo(
                        context,
                        context.getResources().getString(
                                jp.co.cyberagent.coinplaza.mypage.R.string.app_name), desc, pi);
                // Posting with the fixed NOTIFY_ID_COINPUSHER replaces any earlier notification
                // with that ID instead of adding a second one.
                mgr.notify(NOTIFY_ID_COINPUSHER, notification);

                statusMgr.setNotificationFlag(true);
            }
        }
    }
}
