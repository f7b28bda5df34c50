package jp.co.cyberagent.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.CustomImageButton;
import jp.co.cyberagent.common.util.KeyLock;
import jp.co.cyberagent.common.util.SoundManager;

public class WebBrowser implements CommonConstants, CustomImageButton.OnButtonClickListener, View.OnClickListener {

	/**
	 * Taken from the inflated layout by show() and cleared when the dismiss fade ends;
	 * pressBackKey treats null as nothing showing.
	 */
	private WebView webView;
	private Context context;
	private ViewGroup root;
	private View view;
	private LayoutInflater inflater;
	private CustomImageButton backBtn;
	private CustomImageButton closeBtn;
	private View backBtnArea;
	private View closeBtnArea;
	private ProgressDialog progressDialog;
	private CookieManager cookieManager;
	private OnDismissListener mOnDismissListener;
	private OnShowListener mOnShowListener;
	
	// 外部ブラウザで開くURL（正規表現可）
	private static final String[] EXTERNAL_LINK_URL = {
		"http://link.melvoza.jp/103532/",
		"http://link.melvoza.jp/108407/",
		
		"http://link.melvoza.jp/103533/",
		"http://link.melvoza.jp/112891/",
		"http://link.melvoza.jp/112892/",
		"http://link.melvoza.jp/112893/",
		"http://link.melvoza.jp/112894/",
		"http://link.melvoza.jp/112895/",
		"http://link.melvoza.jp/114158/",
		"http://link.melvoza.jp/114159/",
		"http://link.melvoza.jp/114160/",
		"http://link.melvoza.jp/114161/",
		"http://link.melvoza.jp/114162/",
		"http://link.melvoza.jp/114163/",
		"http://link.melvoza.jp/114164/",
		"http://link.melvoza.jp/114165/",
		"http://link.melvoza.jp/114166/",
		"http://link.melvoza.jp/114167/",
		"http://link.melvoza.jp/128849/",
		
		"http://shopping.melvoza.jp/app/.*",
	};

	/**
	 * With a null root every other field stays null, so only the null-tolerant methods (cancel,
	 * findViewById, onTouchEvent, pressBackKey) can be used. The root's context is cast to
	 * Activity when external or market links open, so it must be one.
	 */
	public WebBrowser(ViewGroup root, SoundManager soundMgr) {
		this.root = root;
		if (root == null) return;
		
		// 各種定義
		context = root.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// レイアウト
		view = inflater.inflate(R.layout.coinplaza_common_create_pigg, null);
		
		// Cookie管理
		CookieSyncManager.createInstance(context);
		cookieManager = CookieManager.getInstance();
		
		// headerボタン
		backBtn = (CustomImageButton) view.findViewById(R.id.common_create_pigg_btn_back);
		backBtnArea = view.findViewById(R.id.common_create_pigg_btn_back_area);
		// Both the button and its larger surrounding area report here; the area forwards to the
		// button's performClick, so every tap takes the button's own click path.
		backBtn.setOnButtonClickListener(this);
		backBtnArea.setOnClickListener(this);
		backBtn.setSoundManager(soundMgr);
		
		closeBtn = (CustomImageButton) view.findViewById(R.id.common_create_pigg_btn_close);
		closeBtnArea = view.findViewById(R.id.common_create_pigg_btn_close_area);
		closeBtn.setOnButtonClickListener(this);
		closeBtnArea.setOnClickListener(this);
		closeBtn.setSoundManager(soundMgr);
		
		// プログレスダイアログ
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("読み込み中...");
		// Cancelable, so the user can hide the spinner while a page loads; the next onPageStarted
		// shows it again.
		progressDialog.setCancelable(true);
	}
	
	// 画像のサイズを画面の横幅に合わせる
	private void fixWidth(ImageView view, int resourceId) {
		// Scales the decoded resource to the display width and keeps its aspect ratio. For
		// example, a 480x100 bitmap on a 720 px wide screen gives scale 1.5 and a 720x150 result.
		if (view != null) {
			// 原寸画像の取得
			Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			// If the resource cannot be decoded as a bitmap, the image view is left unchanged.
			if (originalBitmap == null) return;
			
			// 画像のサイズ
			int vw = originalBitmap.getWidth(); // 原寸画像の横幅
			int vh = originalBitmap.getHeight(); // 原寸画像の縦幅
			
			// 画面のサイズ
			Context context = view.getContext();
			DisplayMetrics met = context.getResources().getDisplayMetrics();
			int w = met.widthPixels; // 画面の横幅
			
			// 画面サイズから縮尺を計算
			float scale = (float) w / vw;
			
			// 画像のサイズを修正
			int h = (int)(vh * scale); // 新しい高さ
			Bitmap fixedBitmap = Bitmap.createScaledBitmap(originalBitmap, w, h, true);
			
			// 拡大縮小した画像をViewに設定
			view.setImageBitmap(fixedBitmap);
			
			// 原寸画像を開放 (同じ大きさなら表示中の画像なので残す)
			if (fixedBitmap != originalBitmap) originalBitmap.recycle();
		}
	}
	
	
	/**
	 * Searches the inflated layout, not root; returns null before a successful construction or
	 * after the dismiss fade has cleared view.
	 */
	public View findViewById(int id) {
		return (view != null) ? view.findViewById(id) : null;
	}
	
	/**
	 * Removes the layout at once, with no fade, unlike dismiss. It keeps view and webView set and
	 * calls the dismiss listener synchronously.
	 */
	public void cancel() {
		// 閉じる
		if (view != null && root != null) {
			root.removeView(view);
		}
		
		// キーロックを解除
		if (backBtn != null) backBtn.releaseKeyLock();
		if (closeBtn != null) closeBtn.releaseKeyLock();
		
		// 消去リスナーを呼び出す
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}

	/**
	 * Hands the event to the layout and always reports it consumed, even when nothing is showing.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (view != null) view.dispatchTouchEvent(event);
		return true;
	}

	/**
	 * The dismiss listener fires when the 400 ms fade ends, not when dismiss is called. Only then
	 * is the layout removed and view and webView cleared, after which pressBackKey returns false.
	 */
	public void dismiss() {
		if (lock != null) {
			lock.unlock(this);
		}
		
		Animation anim = new AlphaAnimation(1f, 0f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(400L);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
				root.removeView(view);
				view = null;
				webView = null;
				// 消去リスナーを呼び出す
				if (mOnDismissListener != null) {
					mOnDismissListener.onDismiss();
				}
			}
		});
		view.startAnimation(anim);
	}

	/**
	 * Hides root and removes it from its parent in a posted runnable, so the removal runs after
	 * the current pass over the view tree rather than during it.
	 */
	private void dispose() {
		if (root != null) {
			root.setVisibility(ViewGroup.GONE);
			final ViewGroup vg = (ViewGroup) root.getParent();
			if (vg != null) {
				vg.post(new Runnable() {
					@Override
					public void run() {
						vg.removeView(root);
						root = null;
					}
				});
			}
		}
		
		// キーロックを解除
		if (lock != null) {
			lock.unlock(this);
		}
	}
	
	/**
	 * Optional; if set before show(), it is locked for the length of the fade-in and unlocked when
	 * the fade-in ends.
	 */
	private KeyLock lock;

	/**
	 * The WebView is set up and starts loading before the layout is attached. The layout then
	 * stays INVISIBLE until the fade-in ends, at which point it turns VISIBLE and the show
	 * listener fires. The header image is scaled only after the layout has been added.
	 */
	public void show(String url) {
		if (lock != null) {
			lock.lock(this);
		}
		
		webView = createWebView();
		
		// URLのロード
		webView.loadUrl(url);

		view.setVisibility(View.INVISIBLE);
		root.addView(view);
		
		// ヘッダー画像
		ImageView header = (ImageView)view.findViewById(R.id.common_create_pigg_header);
		fixWidth(header, R.drawable.common_header_webview);
		// 遷移
		Animation anim = new AlphaAnimation(0F, 1F);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(400L);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (lock != null) {
					lock.unlock(WebBrowser.this);
				}
				
				view.setVisibility(View.VISIBLE);
				
				// 表示リスナーを呼び出す
				if (mOnShowListener != null) {
					mOnShowListener.onShow();
				}
			}
		});
		view.startAnimation(anim);
	}
	
	/**
	 * Reuses the WebView declared in the layout rather than creating one, so each show() replaces
	 * its clients and settings on the same view.
	 */
	private WebView createWebView() {
		String url = "http://shopping.melvoza.jp/index.html?sid=4";
		cookieManager.getCookie(url);
		
		// WebView
		WebView webView = (WebView) view.findViewById(R.id.common_create_pigg_webview);
		webView.setBackgroundColor(Color.WHITE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		webView.setWebChromeClient(new WebChromeClient());
		// Returning true tells the WebView this client has handled the URL and it must not load
		// it; unmatched URLs fall through to the default handling.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Each entry is tried as an exact string and then as a regular expression that
				// must span the whole URL. An entry ending in .* therefore covers every URL with
				// that prefix, while the other entries need the full URL to match.
				for (String exp : EXTERNAL_LINK_URL) {
					// 外部ブラウザで開く指定URL
					if (url.equals(exp) || url.matches(exp)) {
						Log.i(TAG, "-> OpenURL: " + url);
						webView.stopLoading();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    ((Activity)context).startActivity(intent);
						return true;
					}
				}
				
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, "メールアプリが見つかりませんでした", Toast.LENGTH_LONG).show();
					}
					return true;
				} else if (url.startsWith("market://")) { // マーケットリンク
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					((Activity)context).startActivity(intent);
					return true;
				}
				return super.shouldOverrideUrlLoading(webView, url);
			}
			
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				// Shown at every page start, redirects included, and hidden at each page finish.
				super.onPageStarted(webView, url, favicon);
				// プログレスダイアログの表示
				progressDialog.show();
			}
			
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				// プログレスダイアログの非表示
				progressDialog.dismiss();
				
				cookieManager.getCookie(url);
			}
			
			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView, errorCode, description, failingUrl);
			}
		});
		
		webView.requestFocus();
		return webView;
	}
	
	/**
	 * Returns true while a page is showing: it steps back in the WebView history or, on the first
	 * page, starts the fade-out. Returning false lets the caller handle the back key itself.
	 */
	public boolean pressBackKey() {
		if (webView != null) {
			// 1つ前の履歴に戻る
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				dismiss();
			}
			return true;
		}
		return false;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public void setOnShowListener(OnShowListener listener) {
		mOnShowListener = listener;
	}

	public static interface OnDismissListener {
		public void onDismiss();
	}
	
	public static interface OnShowListener {
		public void onShow();
	}

	/**
	 * Receives clicks from the custom buttons themselves; the back button goes through
	 * pressBackKey, so it only dismisses when there is no history left.
	 */
	@Override
	public void onClick(CustomImageButton view) {
		if (view == backBtn) {
			pressBackKey();
		} else if (view == closeBtn) {
			dismiss();
		}
	}

	/**
	 * Taps on the surrounding areas become performClick on the matching button, if it exists.
	 */
	@Override
	public void onClick(View v) {
		if (v == backBtnArea) {
			if (backBtn != null) backBtn.performClick();
		} else if (v == closeBtnArea) {
			if (closeBtn != null) closeBtn.performClick();
		}
	}

	/**
	 * Takes effect only for show() and dismiss() calls made afterwards.
	 */
	public void setKeyLock(KeyLock lock) {
		this.lock = lock;
	}

}
