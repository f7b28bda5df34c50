/*
 * Shows a Twitter login page in a WebView added to a caller-supplied ViewGroup, then reports the
 * OAuth result to a listener. The caller must call setRequestURL, and normally setListener, before
 * show, because show builds the WebView and loads the stored URL straight away. While a page
 * loads, a centered spinner overlay is added and then removed when the page finishes. When a
 * finished page's decoded URL contains the callback marker, getOAuthInfo reads oauth_token and
 * oauth_verifier from its query string, reports them, and destroys the WebView. The isWaitingAuth
 * flag tracks whether the WebView is up, and either dismiss or that callback handling clears it.
 */
package jp.co.cyberagent.common.twitter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.net.URLDecoder;

/**
 * Twitterにログインするためのコンポーネント
 */
public class TwitterLogin {
	private static final String TAG = "TwitterLogin";
	private static final boolean DEBUG = false;
	
	/**
	 * Matched as a substring anywhere in the decoded URL, not only against the host.
	 */
	private static final String CALLBACK_URL = "callback.jp";
	
	private TwitterLoginListener listener;
	
	/**
	 * True from show until dismiss or getOAuthInfo tears the WebView down.
	 */
	private boolean isWaitingAuth;
	private ViewGroup view;
	private String url;
	private WebView webView;
	private ProgressBar progress;
	private FrameLayout layout;
	
	public TwitterLogin(ViewGroup anchor) { 
		view = anchor;
	}
	
	/**
	 * ログイン画面表示.
	 */
	public void show(){
		isWaitingAuth = true;
		webView = createWebView();
    	view.addView(webView);
	}
	
	/**
	 * ログイン周りのコンポーネントを抹殺.
	 */
	public void dismiss(){		
    	// A second call does nothing, because the first one sets webView to null.
    	if(webView!=null){
			isWaitingAuth = false;
    		// The spinner and its layout exist only between onPageStarted and onPageFinished, so
    		// they are removed here only if a load is still in progress.
    		if(progress!=null){
	    		layout.removeView(progress);
	    		webView.removeView(layout);
	    		progress = null;
	    		layout = null;    			
    		}
    		view.removeView(webView);
    		webView.stopLoading();
    		webView.destroy();
    		webView = null;
    		System.gc();
    		System.runFinalization();
    	}
	}
	
	/**
	 * ログインURL設定.
	 * @param pUrl
	 */
	public void setRequestURL(String pUrl){
		url = pUrl;
	}
	
	/**
	 * リスナ設定.
	 * @param pListener
	 */
	public void setListener(TwitterLoginListener pListener){
		this.listener = pListener;
	}
	
	/**
	 * WebViewの生成
	 * @return
	 */
	private WebView createWebView(){
		// This local shadows the field; the client callbacks below capture the local, so they
		// still reach this WebView after the field is cleared.
		final WebView webView = new WebView(view.getContext());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(
				new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					return super.shouldOverrideUrlLoading(view, url);
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					progress = new ProgressBar(webView.getContext());
					layout = new FrameLayout(webView.getContext());
					layout.addView(progress, new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT, 
							Gravity.CENTER));
					webView.addView(layout, new ViewGroup.LayoutParams(
							LayoutParams.FILL_PARENT, 
							LayoutParams.FILL_PARENT));
				}
				
				@Override
				public void onPageFinished(WebView view, String url){
					// Decoding lets a percent-encoded callback address still match CALLBACK_URL.
					url = URLDecoder.decode(url);
					if(progress!=null){
			    		layout.removeView(progress);
			    		webView.removeView(layout);
			    		progress = null;
			    		layout = null;    			
		    		}
					if(url.contains(CALLBACK_URL)){
						getOAuthInfo(view, url);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description,
						String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					String decodedUrl = URLDecoder.decode(failingUrl);
					
					// コールバックURLのホスト解決失敗はエラー扱いしない
					if(errorCode != WebViewClient.ERROR_HOST_LOOKUP || !decodedUrl.contains(CALLBACK_URL)){
						if(listener!=null){
								listener.onError(errorCode, description, failingUrl);
						}
					}
				}
		});
		// Loads whatever setRequestURL stored, so it must be called before show.
		webView.loadUrl(url);
		webView.setBackgroundColor(Color.GRAY);
		webView.requestFocus();
		return webView;
	}

	/**
	 * 認証結果を取得.
	 * @param view
	 * @param url
	 */
	private void getOAuthInfo(final WebView view, String url){
		String[] sep = url.split("\\?");
		String[] params = null;
		for(int i=0; i<sep.length;i++){
			String elem = sep[i];
			if(elem.contains("oauth_token")||elem.contains("oauth_verifier")){
				params = elem.split("&");
			}
		}
		// If no segment names either key, the listener gets code 101 with empty description and
		// URL.
		if(params==null){			
			if(listener!=null){
				listener.onError(101, "", "");
			}
		} else { 
			String token = "";
			String verify = "";
			// Only the first two parameters are checked, so the token and the verifier may come in
			// either order; a missing key leaves its value as "".
			if(params[0].startsWith("oauth_token"))
				token = params[0].split("=")[1];
			else if(params[1].startsWith("oauth_token"))
				token = params[1].split("=")[1];
			if(params[0].startsWith("oauth_verifier"))
				verify = params[0].split("=")[1];
			else if(params[1].startsWith("oauth_verifier"))
				verify = params[1].split("=")[1];
			if(listener!=null){
				listener.onLogin(token, verify);
			}
		}

	    // The WebView is removed and destroyed whether the result was a login or an error.
	    ViewGroup vg = (ViewGroup)view.getParent();  
	    if(vg!=null)vg.removeView(view);
		view.getSettings().setJavaScriptEnabled(false);
		view.stopLoading();
		view.destroy();
		// Clearing the field makes a later dismiss a no-op, and isWaitingAuth now returns false.
		webView = null;
		isWaitingAuth = false;
		System.gc();
		System.runFinalization();
	}
	
	/**
	 * 認証中かどうか.
	 * @return
	 */
	public boolean isWaitingAuth(){
		return isWaitingAuth;
	}
	
	public interface TwitterLoginListener {
		/**
		 * ログイン成功
		 */
		public void onLogin(String pToken, String pVerify);
		
		/**
		 * 失敗
		 * @param errorCode
		 * @param description
		 * @param failingUrl
		 */
		public void onError(int errorCode, String description, String failingUrl);
	}
}
