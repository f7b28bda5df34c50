/*
 * Runs Twitter's PIN-based OAuth authorization inside a WebView and stores the resulting account.
 * onCreate fetches a request token and loads its authorization URL. When the PIN page finishes
 * loading, injected JavaScript passes the page HTML through a prompt that the chrome client
 * intercepts. WebViewTrace pulls the PIN out of the code element and, through ProgressAsyncTask,
 * calls authorize on a background thread. authorize exchanges the PIN using the same requestToken,
 * saves the account and sets RESULT_AUTHORIZE. The activity then finishes whether or not
 * authorization succeeded.
 */
package jp.melvoza.amebasp.common.android.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.amebasp.common.android.util.SpLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuth認証するためのActivity.
 *
 */
public class TwitterAuthorizeActivity extends Activity {
    /**
     * Result code set only after a token has been obtained and saved. Callers compare it with the
     * code they receive in onActivityResult.
     */
    public static final int RESULT_AUTHORIZE = 123456783;
    public static final int AUTHORIZE_REQUEST_CODE = 123456784;

    /**
     * Twitter OAuth URL(PIN).
     */
    private static final String PINCODE_URL = "https://api.twitter.com/oauth/authorize";

    private static final String TAG = TwitterAuthorizeActivity.class.getSimpleName();

    private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * OAuth リクエストトークン.
     */
    private RequestToken requestToken = null;

    /** ハンドラ. */
    private Handler handler = new Handler();

    /** Layout. */
    private LinearLayout linearLayout = null;
    private WebView webView = null;

    /** Layout. */
    private LinearLayout pincodeLayout = null;
    private EditText editpin = null;
    private Button btnpin = null;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FP, FP));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linearLayout);

        webView = new WebView(this);
        // A weight of 1.0 lets the WebView take the remaining vertical space in the layout.
        webView.setLayoutParams(new LinearLayout.LayoutParams(WC, WC, 1.0f));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        linearLayout.addView(webView);

        // Makes canceled the default result, so leaving the activity by any path other than a
        // successful authorize reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // 認証開始
        MelvozaSPTwitterClient client = new MelvozaSPTwitterClient();
        TwitterFactory factory = client.createTwitterFactory();
        Twitter twitter = factory.getInstance();
        String url = "";
        try {
            // The request token is kept in the field because authorize must exchange the PIN
            // against this same token.
            requestToken = twitter.getOAuthRequestToken();
            url = requestToken.getAuthorizationURL();
        } catch (TwitterException e) {
            SpLog.d(TAG, "error", e);
            // finish() does not return from onCreate, so the remaining setup still runs with url
            // left as an empty string.
            TwitterAuthorizeActivity.this.finish();
        }

        WebSettings setting = webView.getSettings();
        // JavaScript must be enabled for the prompt call injected in onPageFinished to run.
        setting.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                    JsPromptResult result) {
                // Only a prompt raised on the PIN page with the 'trace' marker is consumed.
                // confirm() completes it without showing a dialog, and message carries the page
                // HTML. All other prompts get the default handling.
                if (PINCODE_URL.equals(url) && "trace".equals(defaultValue)) {
                    result.confirm();
                    new WebViewTrace().out(message);
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                SpLog.d(TAG, "onPageFinished url = " + url);
                // PIN表示ページのHTMLをWebViewTraceに渡す
                if (url.equals(PINCODE_URL)) {
                    // This prompt call is the handshake: it sends the HTML as the message and
                    // 'trace' as the default value, which are the two things onJsPrompt checks.
                    view.loadUrl("javascript:prompt(document.documentElement.outerHTML, 'trace');");
                }
                super.onPageFinished(view, url);
            }
        });

        webView.loadUrl(url);
    }

    /**
     * PIN Codeを取得して認証して 保存する.
     * 
     * @param pin
     *            認証時に得たPINコード
     * @throws Throwable
     */
    private void authorize(String pin) throws Throwable {

        MelvozaSPTwitterClient client = new MelvozaSPTwitterClient();
        try {
            // OAuthAccessToken 取得
            TwitterAccount twitterAccount = client.getAccessTokenByOAuth(requestToken, pin.trim());
            // 取得した情報を保存する
            client.saveTwitterAccount(TwitterAuthorizeActivity.this, twitterAccount);

            setResult(RESULT_AUTHORIZE);
        } catch (Exception e1) {
            SpLog.d(TAG, "OAuth Token Error", e1);
            // The exception is rethrown so that ProgressAsyncTask routes it to onFailure, where
            // the toast is shown. The result stays RESULT_CANCELED.
            throw e1;
        }
    }

    class WebViewTrace {
        public void out(final String src){
            // The work is posted to the handler created with the activity, so the prompt callback
            // returns before the dialog and the task start.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String tmpPin = "";

                    // <code>と</code>の間の文字列(PINコード)を抜き出す
                    Pattern p = Pattern.compile("(<code>)(.+)(</code>)");
                    Matcher m = p.matcher(src);
                    if (m.find() && m.groupCount() > 1) {
                        tmpPin = m.group(2);
                    }
                    final String pin = tmpPin;

                    SpLog.d(TAG, "pin:" + pin);

                    // Passing true makes the progress dialog non-cancelable, through
                    // ProgressAsyncTask.onPreExecute.
                    new ProgressAsyncTask(TwitterAuthorizeActivity.this, "認証中・・・", true) {

                        @Override
                        protected Object executeBackground() throws Throwable {
                            authorize(pin);
                            return null;
                        }

                        @Override
                        protected void onSuccess(Object result) {
                            TwitterAuthorizeActivity.this.finish();
                        }

                        @Override
                        protected void onFailure(Throwable throwable) {
                            // The activity is finished before the toast is shown. The toast is
                            // created with the activity as its context.
                            TwitterAuthorizeActivity.this.finish();
                            Toast.makeText(TwitterAuthorizeActivity.this, "トークンが取得出来ませんでした。",
                                    Toast.LENGTH_LONG).show();
                        }

                    }.execute();
                }
            });
        }
    }

}
