/*
 * Keeps the player's coin count as a server total plus coins earned locally but not yet sent, and
 * syncs both with the platform activity-point service. addCoins only raises the pending count and
 * notifies listeners. updateCoinsOnServer uploads the pending amount, and getCurrentCoinsOnServer
 * refreshes the server total and saves it with CoinUtils. subtractCoins uploads pending coins
 * first when there are any, then draws the requested amount from the server on a new thread.
 * getCurrentCoins always sums both parts, so the balance it reports includes coins the server has
 * not yet recorded.
 */
package jp.co.cyberagent.common;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.core.platform.sppoint.AddUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.MelvozaPlatformSpPointClient;
import jp.melvoza.amebasp.core.platform.sppoint.DrawUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.GetTotalActivityPointResult;
import jp.co.cyberagent.common.util.CoinUtils;

public class CoinManager implements CommonConstants {

    private static final String TAG = CoinManager.class.getSimpleName();

    /**
     * Static, so the first instance that needs it creates it, and every CoinManager then shares
     * it, using that first instance's activity for OAuth.
     */
    private static MelvozaPlatformSpPointClient spPointClient;

    /**
     * Last total the server returned; it starts at 0 until a get, update or draw succeeds.
     */
    private Integer currentCoinsOnServer = 0;

    private List<OnCoinChangedListener> onCoinChangedListeners = new ArrayList<OnCoinChangedListener>();

    private Activity activity;

    /**
     * Coins earned locally and not yet confirmed by the server; getCurrentCoins adds this to the
     * server total.
     */
    private int addedCoins;

    /**
     * Only addCoins writes this, and the upload does not lower it, so it keeps growing across
     * syncs.
     */
    private int addedCoinsOneGame; // coins added during one game

    private Object lockObj = new Object();

    public CoinManager(Activity activity) {
        this.activity = activity;
    }

    private MelvozaPlatformSpPointClient getSpPointClient() {
        if (spPointClient == null) {
            MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
            spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
        }
        return spPointClient;
    }

    public void destroy() {
        // NOP
    }

    public void getCurrentCoinsOnServer(final OnGetListener listener) {
        getSpPointClient().getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {
            @Override
            public void onSuccess(GetTotalActivityPointResult result) {
                // The server total is stored and saved, but pending coins are left alone, so
                // getCurrentCoins still adds them on top.
                currentCoinsOnServer = result.getPoint();
                CoinUtils.saveLatestCoins(activity, result.getPoint());
                Log.i(TAG, "Current Coin: " + result.getPoint());
                if (listener != null) {
                    listener.onGetSuccess(result.getPoint());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.w(TAG, "Error: getCurrentCoinsOnServer", e);
                if (listener != null) {
                    listener.onGetError(e);
                }
            }
        });
    }

    /**
     * When no coins are pending, nothing is sent and the listener is never called, so a caller
     * waiting on it gets no callback. The listener is called without a null check, so one must be
     * given whenever coins are pending.
     */
    public void updateCoinsOnServer(final OnUpdatedListener listener) {
        if (addedCoins > 0) {
            final int count = addedCoins;
            getSpPointClient().addUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(count), "コイン落とし コイン加算",
                    new MelvozaOAuthRequestListener<AddUserActivityPointResult>() {
                        @Override
                        public void onSuccess(AddUserActivityPointResult result) {
                            // The returned total already includes the uploaded coins, so they are
                            // removed from the pending count next to keep getCurrentCoins from
                            // counting them twice.
                            currentCoinsOnServer = result.getPoint();

                            // Pending coins are cleared only after the server confirms them, so a
                            // failed upload keeps them for the next attempt. Coins added while the
                            // upload was in flight stay pending.
                            addedCoins -= count; //AVOID to add duplicated coins
                            listener.onUpdatedSuccess(count);
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                            listener.onUpdatedError(exception);
                        }
                    });
        }
    }

    /**
     * For example, a server total of 500 with 20 coins pending gives 520.
     */
    public synchronized int getCurrentCoins() {
        return currentCoinsOnServer + addedCoins;
    }

    /**
     * Both counters grow by count. new Handler() binds to the calling thread's Looper, so this
     * must be called from a thread that has one, such as the main thread. The listeners then run
     * on that thread after this call returns, and they read the balance as it stands at that later
     * time.
     */
    public synchronized void addCoins(final int count) {
        addedCoins = addedCoins + count;
        addedCoinsOneGame = addedCoinsOneGame + count;
        if (onCoinChangedListeners.size() > 0) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnCoinChangedListener l : onCoinChangedListeners) {
                        l.onCoinChanged(count, getCurrentCoins());
                    }
                }
            });
        }
    }

    public int getAddedCoinsOneGame() {
        return addedCoinsOneGame;
    }

    /**
     * Always returns true, and the result comes through the listener. When coins are pending, they
     * are uploaded first so the server holds the full balance before the draw. If that upload
     * fails, the draw is never attempted.
     */
    public synchronized boolean subtractCoins(final int count, final OnSubtractCoinsListener listener) {
        // nothing to upload first, so subtract right away
        if (addedCoins <= 0) {
            subtractCoinsOnServer(count, listener);
            return true;
        }
        updateCoinsOnServer(new OnUpdatedListener() {
            @Override
            public void onUpdatedSuccess(int updatedCount) {
                subtractCoinsOnServer(count, listener);
            }

            @Override
            public void onUpdatedError(Throwable e) {
                listener.onSubtractError(e);
            }
        });
        return true;
    }

    public void subtractCoinsOnServer(final int count, final OnSubtractCoinsListener listener) {
        // The draw request is started on a new thread, so its callbacks and the coin listeners may
        // run off the calling thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The amount goes to the server as a decimal string, together with a fixed label
                // for a shop purchase.
                getSpPointClient().drawUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(count), "コイン落とし ショップ購入",
                        new MelvozaOAuthRequestListener<DrawUserActivityPointResult>() {
                            @Override
                            public void onSuccess(DrawUserActivityPointResult result) {
                                // diff is the server total before the draw minus the new server
                                // total. For example, 520 before and 420 returned gives a diff of
                                // 100, and the coin listeners get -100 as addCoins gives a gain.
                                int diff = currentCoinsOnServer - result.getPoint();
                                currentCoinsOnServer = result.getPoint();
                                for (OnCoinChangedListener l : onCoinChangedListeners) {
                                    l.onCoinChanged(-diff, getCurrentCoins());
                                }
                                listener.onSubtractSuccess(diff);
                            }

                            @Override
                            public void onFailure(Throwable exception) {
                                // Wakes any thread waiting on lockObj before the error is
                                // reported.
                                synchronized (lockObj) {
                                    lockObj.notifyAll();
                                }
                                listener.onSubtractError(exception);
                            }
                        });
            }
        });
        t.start();
    }

    /**
     * Listeners are called in the order they were added; both addCoins and a successful draw call
     * each one.
     */
    public void addOnCoinChangedListener(OnCoinChangedListener listener) {
        onCoinChangedListeners.add(listener);
    }

    public void removeOnCoinChangedListener(OnCoinChangedListener listener) {
        onCoinChangedListeners.remove(listener);
    }

    public interface OnCoinChangedListener {
        void onCoinChanged(int diff, int coins);
    }

    public interface OnGetListener {
        void onGetSuccess(int point);
        void onGetError(Throwable e);
    }

    public interface OnUpdatedListener {
        void onUpdatedSuccess(int point);
        void onUpdatedError(Throwable e);
    }

    public interface OnSubtractCoinsListener {
        void onSubtractSuccess(int diff);
        void onSubtractError(Throwable e);
    }

}
