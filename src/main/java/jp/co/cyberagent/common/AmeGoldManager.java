/*
 * Tracks a player's gold balance from the platform gold service and tells registered listeners
 * when it changes. Every path that learns a new balance goes through setCurrentGolds, which stores
 * the value, saves it with AmeGoldUtils and, when it differs, notifies the OnGoldChangedListener
 * list. getCurrentGoldsOnServer only reads the server total. subtractGolds first reads that total,
 * then asks the server to draw points and lowers the local count by the amount the server reports.
 * Results reach callers through the nested listener interfaces, not through return values.
 */
package jp.co.cyberagent.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.core.platform.gold.MelvozaPlatformGoldClient;
import jp.melvoza.amebasp.core.platform.gold.DrawPointResult;
import jp.melvoza.amebasp.core.platform.gold.GetTotalPointResult;
import jp.co.cyberagent.common.util.AmeGoldUtils;

public class AmeGoldManager implements CommonConstants {

    private static final String TAG = AmeGoldManager.class.getSimpleName();

    private Activity activity;

    /**
     * Built once in the constructor on an OAuth manager tied to the given activity; every server
     * call in this class goes through it.
     */
    private MelvozaPlatformGoldClient goldClient;

    /**
     * Local copy of the balance, read and written under this object's lock; it stays 0 until a
     * server result or addGolds sets it.
     */
    private int currentGolds;

    private List<OnGoldChangedListener> listeners = new ArrayList<OnGoldChangedListener>();

    public AmeGoldManager(Activity activity) {
        this.activity = activity;
        MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
        goldClient = new MelvozaPlatformGoldClient(oauthMgr);
    }

    public void getCurrentGoldsOnServer(final OnSyncListener listener) {
        goldClient.getTotalPoint(new MelvozaOAuthRequestListener<GetTotalPointResult>() {

            @Override
            public void onSuccess(GetTotalPointResult result) {
                // The server total replaces the local count before the listener runs, so
                // onSyncSuccess receives the value just stored.
                setCurrentGolds(result.getPoint());
                if(listener!=null) {
                    listener.onSyncSuccess(currentGolds);
                }
            }

            // On failure the local count is left unchanged; a null listener is allowed on both
            // paths.
            @Override
            public void onFailure(Throwable exception) {
                if(listener!=null) {
                    listener.onSyncError(exception);
                }
            }
        });
    }

    public synchronized int getCurrentGolds() {
        return currentGolds;
    }

    public synchronized void setCurrentGolds(int golds) {
        // diff is the old count minus the new one: going from 100 to 80 gives 20, and from 80 to
        // 100 gives -20. The value is saved in both cases, but listeners are called only when diff
        // is non-zero.
        int diff = this.currentGolds - golds;
        this.currentGolds = golds;
        AmeGoldUtils.saveLastAmeGolds(activity, currentGolds);
        if (diff != 0 && listeners.size() > 0) {
            for (OnGoldChangedListener listener : listeners) {
                listener.onGoldChanged(diff, this.currentGolds);
            }
        }
    }

    public synchronized void addGolds(int golds) {
        setCurrentGolds(this.currentGolds + golds);
        if (listeners.size() > 0) {
            for(OnGoldChangedListener listener : listeners) {
                listener.onGoldChanged(golds, currentGolds);
            }
        }
    }

    /**
     * Runs two server calls in sequence. The total is fetched and stored first, so the draw starts
     * from the server's balance rather than a stale local one. Returns true as soon as the first
     * call is issued, and the outcome arrives through the listener.
     */
    public synchronized boolean subtractGolds(final int golds, final String name, final OnSubtractGoldsListener listener) {
        goldClient.getTotalPoint(new MelvozaOAuthRequestListener<GetTotalPointResult>() {

            @Override
            public void onSuccess(GetTotalPointResult result) {
                setCurrentGolds(result.getPoint());

                String point = String.valueOf(golds);
                // The amount goes to the server as a decimal string, so 30 becomes "30"; name and
                // POINT_MASTER_ID are passed along with it.
                goldClient.drawPoint(point, name, POINT_MASTER_ID, new MelvozaOAuthRequestListener<DrawPointResult>() {
                    @Override
                    public void onSuccess(DrawPointResult result) {
                        Integer drawPoint = result.getDrawPoint();
                        // The local count drops by the amount the server says it drew, which may
                        // differ from the requested golds. A null drawPoint leaves the count
                        // unchanged and calls no listener.
                        if(drawPoint!=null) {
                            setCurrentGolds(currentGolds - drawPoint);
                            if (listener != null) {
                                listener.onSubtractSuccess(currentGolds, drawPoint);
                            }
                            if (listeners.size() > 0) {
                                for (OnGoldChangedListener l : listeners) {
                                    l.onGoldChanged(-drawPoint, currentGolds);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        // Both failure paths report the count as last stored. After a successful
                        // first call, that count is the fresh server total.
                        if (listener != null) {
                            listener.onSubtractError(currentGolds, exception);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                if(listener != null) {
                    listener.onSubtractError(currentGolds, e);
                }
            }
        });
        return true;
    }

    /**
     * Listeners are called in the order they were added. Adding one twice makes it run twice, and
     * remove drops a single entry.
     */
    public void addOnGoldChangedListener(OnGoldChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnGoldChangedListener(OnGoldChangedListener listener) {
        listeners.remove(listener);
    }

    public interface OnGoldChangedListener {

        void onGoldChanged(int diff, int golds);
    }

    public interface OnSyncListener {

        void onSyncSuccess(int golds);

        void onSyncError(Throwable e);
    }

    public interface OnSubtractGoldsListener {

        void onSubtractSuccess(int golds, int drawPoint);

        void onSubtractError(int golds, Throwable e);
    }

}
