/*
 * Shows a profile web page in an inflated overlay added to a given root view group, fading it in
 * and out. The constructor inflates the layout, wires the close button and its wider touch area,
 * and prepares a spinner dialog; show loads the page for the stored ID into the layout's WebView
 * and fades the overlay in, while dismiss fades it out and removes it. A State value tracks the
 * phases, with OPENING reached only after fade-in ends. The root must be non-null, and show cannot
 * run again after dismiss completes because dismiss clears the view.
 */
package jp.co.cyberagent.coinplaza.mypage;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.CustomImageButton;

/**
 * プロフィールを表示させるためのWebView
 */
public class ProfileWindow implements CustomImageButton.OnButtonClickListener, View.OnClickListener {

	/**
	 * CLOSED at start and after cancel or dismiss; FADE_IN and FADE_OUT last for the 400 ms
	 * animations.
	 */
	public enum State {
		CLOSED, FADE_IN, OPENING, FADE_OUT,
	};

	public static interface OnDismissListener {
		void onDismiss();
	}

	public static interface OnShowListener {
		void onShow();
	}

	private OnDismissListener mOnDismissListener;
	private OnShowListener mOnShowListener;

	private static final String URL = "http://profile.melvoza.jp/";

	private LayoutInflater inflater;
	private Context context;
	
	private State state = State.CLOSED;

	private ViewGroup root;
	private View view;
	private CustomImageButton closeBtn;
	private View closeBtnArea;
	
	private WebView webView;

	// そのユーザのID
	private String melvozaId;
	
	private ProgressDialog progressDialog;

	/**
	 * コンストラクタ.
	 * 
	 * <ul>
	 * <li>イベントリスナーの設定をします。</li>
	 * <li>ダイアログのボタンクリック時のイベントを処理します。</li>
	 * </ul>
	 * 
	 * @param root root ビュー
	 * @param melvozaId 表示したい人のアメブロID
	 */
	public ProfileWindow(ViewGroup root, String melvozaId) {
		this.root = root;
		this.melvozaId = melvozaId;
		// With a null root nothing is inflated, so show and dismiss, which dereference view, must
		// not be called.
		if (root != null) {
			this.context = root.getContext();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.mypage_ranking_profile, null);
			closeBtn = (CustomImageButton) view.findViewById(R.id.mypage_ranking_profile_btn_close);
			closeBtnArea = view.findViewById(R.id.mypage_ranking_profile_btn_close_area);
			closeBtn.setOnButtonClickListener(this);
			closeBtnArea.setOnClickListener(this);
			
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("読み込み中...");
			// Cancelable, so the back key can hide the spinner while a page is still loading.
			progressDialog.setCancelable(true);
		}
	}
	
	/**
	 * Scales the drawable to the full screen width keeping its aspect ratio: a 320x40 bitmap on a
	 * 720-pixel screen gives scale 2.25 and height 90. createScaledBitmap may return the same
	 * bitmap when the size already matches, so the original is recycled only when a new one was
	 * made.
	 */
	private void fixWidth(ImageView v, int resId) {
		if (v != null) {
			Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), resId);
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				Context context = v.getContext();
				DisplayMetrics met = context.getResources().getDisplayMetrics();
				int sw = met.widthPixels;
				float scale = (float)sw / (float)w;
				int sh = (int)(h * scale);
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
				v.setImageBitmap(scaled);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * 表示されたダイアログ上のビューを取得します.
	 * 
	 * @param id ID
	 * @return View ビュー
	 */
	public View findViewById(int id) {
		return (view != null) ? view.findViewById(id) : null;
	}

	/**
	 * ダイアログをキャンセルする.
	 * 
	 * <ul>
	 * <li>ダイアログをキャンセルします.</li>
	 * </ul>
	 */
	public void cancel() {
		// Removes the overlay at once with no animation; view is kept, so show can run again
		// afterwards.
		if (view != null && root != null) {
			root.removeView(view);
		}
		if (closeBtn != null)
			closeBtn.releaseKeyLock();
		setState(State.CLOSED);
		if (mOnDismissListener != null)
		    mOnDismissListener.onDismiss();
	}

	/**
	 * 隠す.  フェードアウトさせる
	 */
	public void dismiss() {
		// State becomes FADE_OUT immediately; the overlay stays attached until the 400 ms fade
		// ends.
		setState(State.FADE_OUT);
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(400);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
				root.removeView(view);
				// Clearing webView makes pressBackKey return false from now on, handing the back
				// key back to the caller.
				view = null;
				webView = null;
				if (closeBtn != null)
					closeBtn.releaseKeyLock();
				setState(State.CLOSED);
				if (mOnDismissListener != null)
				    mOnDismissListener.onDismiss();
			}
		});
		view.startAnimation(anim);
	}
	
	/**
	 * 表示する. フェードインさせる
	 */
	public void show() {
		// The page starts loading before the overlay is attached; state turns OPENING and onShow
		// fires only when the 400 ms fade-in ends.
		setState(State.FADE_IN);
		webView = createWebView(URL + melvozaId + "/");
		view.setVisibility(View.INVISIBLE);
		root.addView(view);
		ImageView headerImage = (ImageView)view.findViewById(R.id.mypage_ranking_profile_header);
		fixWidth(headerImage, R.drawable.common_header_webview);
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(400);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
				setState(State.OPENING);
				if (mOnShowListener != null) {
					mOnShowListener.onShow();
				}
			}
		});
		view.startAnimation(anim);
	}

	private WebView createWebView(String url) {
		WebView webView = (WebView) view.findViewById(R.id.mypage_ranking_profile_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// The default WebViewClient answer to shouldOverrideUrlLoading is false, so links load
		// inside this WebView instead of opening another app.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Runs for every page start, including link navigation inside the overlay, so the
				// spinner reappears on each load.
				progressDialog.show();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
				super.onPageFinished(webView, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
		webView.loadUrl(url);
		webView.setBackgroundColor(Color.GRAY);
		webView.requestFocus();
		return webView;
	}


	/**
	 * 戻るキーが押された場合、履歴があれば戻り、なければ閉じる
	 * 
	 * @return
	 */
	public boolean pressBackKey() {
		// Returns true when the key was handled: back in history if possible, otherwise fade out.
		// Before show or after dismiss, webView is null and false is returned.
		boolean result;
		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				dismiss();
			}
			result = true;
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * OnDismissListener を設定します.
	 *  
	 * @param l OnDismissListener オブジェクト
	 */
	public void setOnDismissListener(OnDismissListener l) {
		mOnDismissListener = l;
	}

	/**
	 * OnShowListener を設定します.
	 *  
	 * @param l OnShowListener オブジェクト
	 */
	public void setOnShowListener(OnShowListener l) {
		mOnShowListener = l;
	}

	/**
	 * Always consumes the event, even when the overlay is gone.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (view != null) {
			view.dispatchTouchEvent(event);
		}
		return true;
	}
	
	
	// ----------------------------------
	// ------------STATE-----------------
	// ----------------------------------
	
	private void setState(State t) {
		state = t;
	}
	
	public State getState() {
		return state;
	}
	
	public boolean isOpening() {
		return getState() == State.OPENING;
	}

	// ----------------------------------
	// --------CUSTUM BTN CLICK----------
	// ----------------------------------
	
	@Override
	public void onClick(CustomImageButton btn) {
		if (btn == closeBtn) {
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// The wider area around the close button forwards taps to it through performClick, so the
		// area acts as part of the button.
		if (v == closeBtnArea) {
			if (closeBtn != null)
			    closeBtn.performClick();
		}
	}

}
