/*
 * Starts the notification watch service when a screen of this type is created, and resolves
 * pending OAuth requests when the login or logout screen returns a result. Each result carries a
 * requestID extra, which is used to take the matching request info out of the shared
 * MelvozaOAuthRequestInfoHolder. A login result of OK sends that request again through its own
 * manager. A logout result of OK calls the listener's success callback with null. Any other result
 * code calls the failure callback with AuthorizedCancelByUserException. A missing result intent or
 * an unknown ID is only logged, and then no listener is called from here.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.melvoza.amebasp.common.android.notification.NotificationWatchService;
import jp.melvoza.amebasp.common.android.util.ServiceUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.exception.AuthorizedCancelByUserException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfo;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfoHolder;

/**
 * OAuth2.0認証画面制御クラス
 *
 */
public abstract class MelvozaOAuthClientActivity extends Activity {

    private static final String TAG = MelvozaOAuthClientActivity.class
            .getSimpleName();
    /**
     * Only ever assigned when this activity starts the service, so it stays null when the service
     * was already running.
     */
    Intent intent;

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The running check keeps a second start request from being sent when another screen
            // already started the service. Any exception from the check or the start is only
            // logged, so the screen still opens.
            if (ServiceUtil.isServiceRunning(MelvozaOAuthClientActivity.this,
                    NotificationWatchService.class) == false) {
                // The static holdActivity field is set before startService, so it already refers
                // to this activity when the start request goes out.
                ServiceUtil.holdActivity = this;
                intent = new Intent(this, NotificationWatchService.class);
                intent.setAction("start");
                startService(intent);// 通知サービスを起動する
                SpLog.d(TAG, "通知サービスを起動しました。");
            }
        } catch (Exception e) {
            SpLog.d(TAG, "通知サービスの起動に失敗しました。", e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login request code and the logout code below are handled. Results for any other
        // request code pass through untouched.
        if (requestCode == MelvozaOAuthManagerAndroidImpl.LOGIN_REQUEST_CODE) {
            // 認可画面から戻ってきたとき

            SpLog.d(TAG, "認証画面から戻ってきました");
            if (data == null) {
                // 結果のインテントが取得できなかった場合

                SpLog.d(TAG, "結果のインテントが取得できませんでした");
            } else {
                // A missing extra gives -1, which is passed to the holder like any other ID.
                long requestID = data.getLongExtra("requestID", -1L);
                SpLog.d(TAG, "requestID=" + requestID);
                // getAndRemove takes the entry out of the shared holder. A second result for the
                // same ID therefore finds nothing, so the listener is resolved at most once from
                // this code.
                MelvozaOAuthRequestInfo requestInfo = MelvozaOAuthRequestInfoHolder
                        .getInstance().getAndRemove(requestID);

                if (requestInfo == null) {
                    // リクエスト情報が取得できない場合

                    SpLog.d(TAG,
                            "認証画面から戻ってきましたが、リクエスト情報が取得できませんでした");
                } else {
                    // リクエスト情報が取得できている場合

                    if (resultCode == RESULT_OK) {
                        SpLog.d(TAG, "結果コードがOKなので、自動リトライします");

                        // The same request info goes back to its own manager to be sent again now
                        // that login returned OK.
                        requestInfo.oauthManager.sendRequest(requestInfo);
                    } else {
                        // OK以外はNGとして処理する

                        SpLog.d(TAG, "結果コードがNGなので、イベントリスナーのリクエスト失敗時の処理を呼び出します");

                        // Any code other than RESULT_OK fails the request as a user cancel. This
                        // includes the RESULT_CANCELED that the login screen sets before showing
                        // its page.
                        requestInfo.oauthManager.callListenerOnFailure(
                                requestInfo.listener,
                                new AuthorizedCancelByUserException(
                                        "Authorized cancel by user operation."));
                    }
                }
            }
        } else if (requestCode == 123454322) {
            // ログアウト画面から戻ってきたとき

            SpLog.d(TAG, "ログアウト画面から戻ってきました");
            if (data == null) {
                // 結果のインテントが取得できなかった場合

                SpLog.d(TAG, "結果のインテントが取得できませんでした");
            } else {
                // The logout branch uses the same lookup as login, so the same rules for a missing
                // or reused ID apply.
                long requestID = data.getLongExtra("requestID", -1L);
                SpLog.d(TAG, "requestID=" + requestID);
                MelvozaOAuthRequestInfo requestInfo = MelvozaOAuthRequestInfoHolder
                        .getInstance().getAndRemove(requestID);

                if (requestInfo == null) {
                    // リクエスト情報が取得できない場合

                    SpLog.d(TAG,
                            "ログアウト画面から戻ってきましたが、リクエスト情報が取得できませんでした");
                } else {
                    // リクエスト情報が取得できている場合

                    if (resultCode == RESULT_OK) {
                        SpLog.d(TAG,
                                "結果コードがOKなので、イベントリスナーのリクエスト成功時の処理を呼び出します");

                        // Logout reports success with a null result. Any other result code is a
                        // cancel, as on the login screen.
                        requestInfo.oauthManager.callListenerOnSuccess(
                                requestInfo.listener, null);
                    } else {
                        requestInfo.oauthManager.callListenerOnFailure(
                                requestInfo.listener,
                                new AuthorizedCancelByUserException(
                                        "Authorized cancel by user operation."));
                    }
                }
            }
        }

    }

}
