/*
 * Calls the gold endpoints under PLATFORM_SERVER_URL + "api/gold/". Each public method sets client
 * credentials on the shared MelvozaOAuthManager, builds a URL and posts or gets the request. Each
 * converter decodes the JSON and turns only its "data" member into a result bean. drawPoint chains
 * the other calls after oauthManager.login succeeds: it gets a historyId, posts the draw, and
 * calls cancelHistory when the draw fails or the wait is interrupted. It blocks on a
 * CountDownLatch after each asynchronous call, so the steps run in order. The nested listeners
 * store a result or an exception, then release the waiting thread.
 */
package jp.melvoza.amebasp.core.platform.gold;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.AbstractMelvozaPlatformClient;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;
import jp.melvoza.amebasp.common.util.ClassUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アメゴールド連携クライアント.
 */
public class MelvozaPlatformGoldClient extends AbstractMelvozaPlatformClient {

    /**
     * Used only to log interrupted waits at debug level.
     */
    private static final Log log = LogFactory.getLog(MelvozaPlatformGoldClient.class);

    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/gold/";

    /**
     * クライアントインスタンスを作成する.
     * @param oauthManager OAuth認証を提供するOAuthManager
     */
    public MelvozaPlatformGoldClient(final MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * 総獲得PT数 取得
     * @param listener 結果リスナ
     */
    public void getTotalPoint(final MelvozaOAuthRequestListener<GetTotalPointResult> listener) {
        // Uses the Melvoza credentials. drawPoint, getHistoryId and cancelHistory use the AMEGOLD
        // ones instead.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        // The gold endpoints end in "/json" with a slash, where the activity endpoints use a dot,
        // for example "getActivity.json".
        final String url = BASE_URL + "user/getTotalPoint/" + MelvozaPlatformConst.DATA_FORMAT;

        // The map stays empty, so the request carries no parameters of its own.
        final Map<String, String> parameterMap = new HashMap<String, String>();

        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<GetTotalPointResult>() {

                    @Override
                    public GetTotalPointResult convert(final String responseStr) throws Exception {
                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        // Only the "data" member is converted, and the rest of the top-level
                        // object is ignored.
                        final GetTotalPointResult result = ClassUtil.adjustObjectType(jsonMap.get("data"),
                                GetTotalPointResult.class);
                        return result;
                    }
                });
    }

    /**
     * ポイント減算 (取引ID取得後に減算し、失敗時は取引をキャンセルする)
     * @param point 減算ポイント
     * @param description 減算理由
     * @param pointMasterId ポイントIDマスター
     * @param listener 結果リスナ
     */
    public void drawPoint(final String point, final String description, final String pointMasterId,
            final MelvozaOAuthRequestListener<DrawPointResult> listener) {
        // These credentials are set before the login in runNeedLoginTask. getHistoryId and
        // cancelHistory set the same AMEGOLD values again when the task calls them.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.AMEGOLD_CLIENT_ID, MelvozaOAuthConst.AMEGOLD_CLIENT_SECRET,
                MelvozaOAuthConst.AMEGOLD_SCOPE);

        // The whole sequence runs inside the login success callback, on whatever thread the
        // manager calls it. If login fails, the caller's listener gets that failure and nothing is
        // posted.
        runNeedLoginTask(listener, new Runnable() {

            @Override
            public void run() {
                // historyId取得
                final CountDownLatch latch = new CountDownLatch(1);
                // The latch makes the asynchronous getHistoryId a sequential step. await has no
                // timeout, so the thread waits as long as this listener goes uncalled.
                final GetHistoryIdResultListener getHistoryIdResultListener =
                        new GetHistoryIdResultListener(latch);
                getHistoryId(getHistoryIdResultListener);
                try {
                    latch.await();
                } catch (final InterruptedException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("アメゴールドの取引ID取得を待っている間に、割り込みが発生しました", e);
                    }
                }
                // A failed historyId request is passed to the caller. The listener then has no
                // result, so the draw block below is skipped.
                if (getHistoryIdResultListener.exception != null) {
                    listener.onFailure(getHistoryIdResultListener.exception);
                }

                if (getHistoryIdResultListener.result != null) {
                    // This transaction ID is sent with the draw, and with the cancel if the draw
                    // does not complete.
                    final String historyId = getHistoryIdResultListener.result.getHistoryId();

                    final String url = BASE_URL + "drawPoint/" + MelvozaPlatformConst.DATA_FORMAT;

                    final Map<String, String> parameterMap = new HashMap<String, String>();
                    parameterMap.put("historyId", historyId);
                    parameterMap.put("point", point);
                    parameterMap.put("description", description);
                    parameterMap.put("pointMasterId", pointMasterId);

                    // A new latch is needed because a CountDownLatch cannot be reset once it
                    // reaches zero.
                    final CountDownLatch latch1 = new CountDownLatch(1);
                    final DrawPointResultListener drawPointResultListener = new DrawPointResultListener(latch1);
                    oauthManager.sendPostRequest(url, parameterMap, drawPointResultListener,
                            new MelvozaOAuthReponseConverter<DrawPointResult>() {

                                @Override
                                public DrawPointResult convert(final String responseStr) throws Exception {
                                    final Map<String, Object> jsonMap = JSON.decode(responseStr);
                                    final DrawPointResult result = ClassUtil.adjustObjectType(jsonMap.get("data"),
                                            DrawPointResult.class);
                                    return result;
                                }
                            });
                    // Waits for the draw's listener the same way the historyId step waited.
                    try {
                        latch1.await();
                    } catch (final InterruptedException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("アメゴールドの減算処理を待っている間に、割り込みが発生しました", e);
                        }
                        // 割り込み発生時は取引をキャンセルする
                        final CountDownLatch latch2 = new CountDownLatch(1);
                        final CancelHistoryResultListener cancelHistoryResultListener =
                                new CancelHistoryResultListener(latch2);
                        // historyId is already a String. String.valueOf only changes a null ID,
                        // which becomes the text "null" rather than null.
                        cancelHistory(String.valueOf(historyId), pointMasterId, cancelHistoryResultListener);
                        try {
                            latch2.await();
                        } catch (final InterruptedException ee) {
                            if (log.isDebugEnabled()) {
                                log.debug("アメゴールドの取引キャンセル処理を待っている間に、割り込みが発生しました", ee);
                            }
                        }
                        if (cancelHistoryResultListener.exception != null) {
                            listener.onFailure(cancelHistoryResultListener.exception);
                        }
                        // The caller gets the draw's own exception if one arrived before the
                        // interrupt, and otherwise the InterruptedException. Any cancel failure is
                        // reported before that.
                        if (drawPointResultListener.exception == null) {
                            listener.onFailure(e);
                        } else {
                            listener.onFailure(drawPointResultListener.exception);
                        }
                        // Returning here keeps the failure and success checks below from running
                        // after an interrupt.
                        return;
                    }

                    // After a draw failure, the method cancels the transaction and waits for that
                    // to finish. It reports any cancel failure, then the draw failure. The
                    // cancel's result bean is not passed on.
                    if (drawPointResultListener.exception != null) {
                        // 減算失敗時は取引をキャンセルする
                        final CountDownLatch latch2 = new CountDownLatch(1);
                        final CancelHistoryResultListener cancelHistoryResultListener =
                                new CancelHistoryResultListener(latch2);
                        cancelHistory(String.valueOf(historyId), pointMasterId, cancelHistoryResultListener);
                        try {
                            latch2.await();
                        } catch (final InterruptedException e) {
                            if (log.isDebugEnabled()) {
                                log.debug("アメゴールドの取引キャンセル処理を待っている間に、割り込みが発生しました", e);
                            }
                        }
                        if (cancelHistoryResultListener.exception != null) {
                            listener.onFailure(cancelHistoryResultListener.exception);
                        }
                        listener.onFailure(drawPointResultListener.exception);
                    }

                    // Success is reported only when the draw produced a result. A failed draw
                    // stores only an exception, so this does not run after the failure path.
                    if (drawPointResultListener.result != null) {
                        listener.onSuccess(drawPointResultListener.result);
                    }
                }
            }
        });
    }

    /**
     * 取引ID取得
     * @param listener 結果リスナ
     */
    public void getHistoryId(final MelvozaOAuthRequestListener<GetHistoryIdResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.AMEGOLD_CLIENT_ID, MelvozaOAuthConst.AMEGOLD_CLIENT_SECRET,
                MelvozaOAuthConst.AMEGOLD_SCOPE);

        // Unlike drawPoint, this method does not go through runNeedLoginTask, and it posts an
        // empty parameter map.
        final String url = BASE_URL + "draw/getHistoryId/" + MelvozaPlatformConst.DATA_FORMAT;

        final Map<String, String> parameterMap = new HashMap<String, String>();

        oauthManager.sendPostRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<GetHistoryIdResult>() {

                    @Override
                    public GetHistoryIdResult convert(final String responseStr) throws Exception {
                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        final GetHistoryIdResult result = ClassUtil.adjustObjectType(jsonMap.get("data"),
                                GetHistoryIdResult.class);
                        return result;
                    }
                });
    }

    /**
     * 取引キャンセル API
     * @param historyId 取引ID
     * @param pointMasterId ポイントマスターID
     * @param listener 結果リスナ
     */
    public void cancelHistory(final String historyId, final String pointMasterId,
            final MelvozaOAuthRequestListener<CancelHistoryResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.AMEGOLD_CLIENT_ID, MelvozaOAuthConst.AMEGOLD_CLIENT_SECRET,
                MelvozaOAuthConst.AMEGOLD_SCOPE);

        final String url = BASE_URL + "draw/cancelHistory/" + MelvozaPlatformConst.DATA_FORMAT;

        final Map<String, String> parameterMap = new HashMap<String, String>();
        // Both values are put as given, so drawPoint's cancel sends the same historyId and
        // pointMasterId used for the draw.
        parameterMap.put("historyId", historyId);
        parameterMap.put("pointMasterId", pointMasterId);

        oauthManager.sendPostRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<CancelHistoryResult>() {

                    @Override
                    public CancelHistoryResult convert(final String responseStr) throws Exception {
                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        final CancelHistoryResult result = ClassUtil.adjustObjectType(jsonMap.get("data"),
                                CancelHistoryResult.class);
                        return result;
                    }
                });
    }

    /**
     * The raw listener type lets drawPoint pass a listener of any result type. Only onFailure is
     * called on it, so the type argument does not matter.
     */
    private void runNeedLoginTask(final MelvozaOAuthRequestListener listener, final Runnable task) {
        // The task runs only from onSuccess, so nothing in it runs when login fails.
        oauthManager.login(new MelvozaOAuthRequestListener<Void>() {

            @Override
            public void onSuccess(final Void result) {
                // ログイン成功後にタスクを実行
                task.run();
            }

            @Override
            public void onFailure(final Throwable exception) {
                // ログイン失敗
                if (listener != null) {
                    listener.onFailure(exception);
                }
            }
        });
    }

    /**
     * The fields are public so drawPoint's waiting thread can read them after await. Everything
     * written before countDown is visible to a thread whose await returned because of that
     * countDown.
     */
    protected static class CancelHistoryResultListener implements MelvozaOAuthRequestListener<CancelHistoryResult> {
        public CancelHistoryResult result = null;

        /**
         * Set by onFailure. Each callback sets just one of result or exception.
         */
        public Throwable exception = null;

        private final CountDownLatch latch;

        public CancelHistoryResultListener(final CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onSuccess(final CancelHistoryResult result) {
            this.result = result;
            // The count goes down after storing, so the waiter sees the result.
            latch.countDown();
        }

        @Override
        public void onFailure(final Throwable exception) {
            this.exception = exception;
            latch.countDown();
        }
    }

    /**
     * Same pattern as CancelHistoryResultListener, used for the draw request in drawPoint.
     */
    protected static class DrawPointResultListener implements MelvozaOAuthRequestListener<DrawPointResult> {
        public DrawPointResult result = null;

        public Throwable exception = null;

        private final CountDownLatch latch;

        public DrawPointResultListener(final CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onSuccess(final DrawPointResult result) {
            this.result = result;
            latch.countDown();
        }

        @Override
        public void onFailure(final Throwable exception) {
            this.exception = exception;
            latch.countDown();
        }
    }

    /**
     * Same pattern as CancelHistoryResultListener, used for the historyId request that opens
     * drawPoint.
     */
    protected static class GetHistoryIdResultListener implements MelvozaOAuthRequestListener<GetHistoryIdResult> {
        public GetHistoryIdResult result = null;

        public Throwable exception = null;

        private final CountDownLatch latch;

        public GetHistoryIdResultListener(final CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onSuccess(final GetHistoryIdResult result) {
            this.result = result;
            latch.countDown();
        }

        @Override
        public void onFailure(final Throwable exception) {
            this.exception = exception;
            latch.countDown();
        }
    }
}
