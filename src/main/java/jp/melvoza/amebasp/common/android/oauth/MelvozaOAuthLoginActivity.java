/*
 * Shows the OAuth authorize page in a WebView and reports the outcome to the caller, keyed by the
 * requestID from the launching intent. onCreate reads the client settings, finishes at once if any
 * required value is missing, builds a manager, presets a RESULT_CANCELED result and loads the
 * authorize URL. CustomWebViewClient watches each navigation. On the success page it passes the
 * code from the query to the manager and finishes with RESULT_OK. On the registration URL it asks
 * whether to send an empty mail instead. A spinner shows while the authorize URL loads and is
 * closed when a page finishes, on an error, or before another dialog opens.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;

/**
 * OAuth2.0ログイン画面制御クラス
 *
 */
public class MelvozaOAuthLoginActivity extends Activity {

    private static final String TAG = MelvozaOAuthLoginActivity.class
            .getSimpleName();

    // 新規登録URL
    private static final String NEW_USER_REGIST_URL = "https://user.service.example/regist/registerIntro.do";
    // 空メール送信用のTOアドレス
    private static final String EMPTY_MAIL_TO = "registsp-3419-__replace__@m.user.service.example";
    // 空メール送信確認ダイアログのメッセージ
    private static final String EMPTY_MAIL_SEND_CONFIRM_DIALOG_MESSAGE = "新規会員登録するために空メールを送ってもよろしいですか?";
    // 空メール送信確認ダイアログの「はい」ボタン表示文字列
    private static final String EMPTY_MAIL_SEND_CONFIRM_DIALOG_YES = "はい";
    // 空メール送信確認ダイアログの「いいえ」ボタン表示文字列
    private static final String EMPTY_MAIL_SEND_CONFIRM_DIALOG_NO = "いいえ";

    // リクエストID
    private long requestID = -1L;
    // アプリケーションスキーム
    private String applicationScheme = null;
    // WebViewインスタンス
    private WebView webView;
    // OAuth管理オブジェクト
    private MelvozaOAuthManager oauthManager = null;
    // 開いているダイアログ
    private Dialog dialog = null;
    // ローディング表示用のダイアログ
    private ProgressDialog waitDialog = null;

    /**
     * Webview内部遷移を制御したWebViewClient
     *
     */
    private class CustomWebViewClient extends WebViewClient {

        /*
         * (非 Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
         * .WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                final String url) {

            // 「新規会員登録」ボタン押下時の処理
            // 新規会員登録のURLが呼ばれた時にユーザに確認ダイアログをだして、
            //アプリ側で空メールを送信する。
            if (url.startsWith(NEW_USER_REGIST_URL)
                    && !TextUtils.isEmpty(applicationScheme)) {
                // Registration is intercepted only when a scheme was supplied, because the mail
                // address is built from it. Without a scheme the WebView handles the URL as usual.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MelvozaOAuthLoginActivity.this);
                // Not cancelable, so the dialog closes only through its Yes or No button.
                builder.setCancelable(false);
                builder.setMessage(EMPTY_MAIL_SEND_CONFIRM_DIALOG_MESSAGE);
                builder.setPositiveButton(EMPTY_MAIL_SEND_CONFIRM_DIALOG_YES,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    final DialogInterface dialogInterface,
                                    final int which) {
                                // The __replace__ token in the address is swapped for the
                                // application scheme, so the recipient varies with the scheme
                                // passed in.
                                String sendTo = EMPTY_MAIL_TO.replace(
                                        "__replace__", applicationScheme);
                                // ACTION_SENDTO with a mailto URI hands the address to a mail app.
                                // The WebView stays on the page it was showing.
                                Intent intent = new Intent(
                                        Intent.ACTION_SENDTO, Uri
                                                .parse("mailto:" + sendTo));
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(EMPTY_MAIL_SEND_CONFIRM_DIALOG_NO,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialogInterface,
                                    final int which) {
                                // Declining falls back to opening the intercepted registration
                                // page in the WebView.
                                view.loadUrl(url);
                            }
                        });

                // Closes the spinner first, so it does not remain above the confirm dialog.
                closeWaitDialog();

                // Kept in a field so onPause can dismiss it.
                dialog = builder.create();
                dialog.show();

                // Returning true stops the WebView from loading the registration URL now.
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(final WebView view, final String url,
                final Bitmap favicon) {
            SpLog.d(TAG, "URL=" + url);
            // Success is detected in onPageStarted, so the code is read from the URL as soon as
            // navigation to the success page begins.
            if (url.startsWith(MelvozaOAuthConst.OAUTH_SERVER_URL
                    + "static/connect_authorize_success.html") == true) {
                // 認可成功時
                closeWaitDialog();

                String code = null;

                try {
                    // Takes the text after the first "?" and splits it on "=". For example,
                    // "...success.html?code=abc" gives ["code","abc"] and a code of "abc". A URL
                    // without "?" throws here and is caught below.
                    String[] codes = url.split("\\?")[1].split("=");
                    if (codes.length >= 2) {
                        code = codes[1];
                        SpLog.d(TAG, "認証コード:****");
                        // Called before the OK result is set, so any exception it throws skips
                        // RESULT_OK and lands in the catch.
                        oauthManager.setOAuthTokenByCode(code);

                        // The caller reads requestID from this intent to find and resolve its
                        // pending request.
                        Intent intent = new Intent();
                        intent.putExtra("requestID", requestID);

                        setResult(RESULT_OK, intent);

                        finish();
                        return;
                    }
                } catch (Exception e) {
                    SpLog.d(TAG, "認証失敗", e);
                }

                // Reached when no code was found or an exception occurred. The RESULT_CANCELED
                // preset in onCreate still stands, so the caller reports a user cancel.
                finish();
            } else {
                // 認可成功画面以外のページ

                super.onPageStarted(view, url, favicon);
                // The spinner shows only while the authorize URL loads. Other pages load without
                // it.
                if (url.startsWith(MelvozaOAuthConst.OAUTH_SERVER_URL
                        + "authorize?client_id=") == true) {
                    showWaitDialog();
                }
            }
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // Every finished page closes the spinner, whichever URL opened it.
            closeWaitDialog();
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView
         * , int, java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                final String description, final String failingUrl) {
            // An error closes the spinner too, so a failed load does not leave it on screen.
            closeWaitDialog();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no intent, the activity finishes without setting any result.
        if (intent == null) {
            finish();
            return;
        }

        requestID = intent.getLongExtra("requestID", -1L);
        String clientId = intent.getStringExtra("clientId");
        String clientSecret = intent.getStringExtra("clientSecret");
        String scope = intent.getStringExtra("scope");
        applicationScheme = intent.getStringExtra("applicationScheme");

        SpLog.d(TAG, "requestID=" + requestID);
        SpLog.d(TAG, "clientId=" + clientId);
        SpLog.d(TAG, "clientSecret=****");
        SpLog.d(TAG, "scope=" + scope);
        SpLog.d(TAG, "applicationScheme=" + applicationScheme);

        // applicationScheme is not required here. Only the registration interception depends on
        // it.
        if (requestID < 0 || TextUtils.isEmpty(clientId)
                || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(scope)) {
            // パラメータ不正のため何もせず終了

            SpLog.d(TAG, "**** インテントから必要な情報の取得失敗 ****");
            finish();
            return;
        }


        // OAuth管理クラス作成
        oauthManager = new MelvozaOAuthManagerAndroidImpl(this);
        // The manager gets the client settings before getOAuthAuthorizeURL is called below.
        oauthManager.setOAuthClientInfo(clientId, clientSecret, scope);

        // 結果情報の設定
        intent = new Intent();
        // The requestID goes into a RESULT_CANCELED result now. Pressing Back, or any finish
        // without success, still returns the ID, and the caller fails the request as a cancel.
        intent.putExtra("requestID", requestID);

        // アクティビティの結果設定

        setResult(RESULT_CANCELED, intent);

        // 画面表示
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient());
        // clearCache(true) also removes cached files on disk, so the authorize page is fetched
        // fresh.
        webView.clearCache(true);
        webView.loadUrl(oauthManager.getOAuthAuthorizeURL());
        webView.requestFocus();
        setContentView(webView);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Dismisses the registration confirm dialog when the activity pauses, so it is not left
        // showing over a paused screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean ret = true;

        // Back steps through WebView history first. Only when there is no history does the key go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            ret = false;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    /**
     * 待機表示用のダイアログを表示します。
     */
    private void showWaitDialog() {
        // A new spinner is created on each call, and the field holds the latest one for
        // closeWaitDialog.
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("読み込み中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();
    }

    /**
     * 待機表示用のダイアログを閉じます。
     */
    private void closeWaitDialog() {

        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            // The field is cleared after dismissing, so later calls see null and do nothing.
            waitDialog = null;
        }
    }
}
