/*
 * Shows an in-app web page for creating a pigg, layered over a ViewGroup supplied by the caller.
 * The constructor inflates the layout, wires the back and close buttons and prepares a loading
 * spinner. show() loads URL followed by the melvozaId into the layout's WebView, adds the view to
 * the root and fades it in; dismiss() fades it out, detaches it and clears view and webView. An
 * optional KeyLock is held from the start of show() until its fade-in ends. The show and dismiss
 * listeners fire when those animations end, while cancel() detaches the view at once without
 * animation.
 */
package jp.co.cyberagent.common.pigg;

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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.CustomImageButton;
import jp.co.cyberagent.common.util.KeyLock;
import jp.co.cyberagent.common.util.SoundManager;

/**
 * PIGG作成ウィンドウ（HTML部分）を表示するクラス
 *
 */
public class CreatePiggWindow implements CustomImageButton.OnButtonClickListener, View.OnClickListener {
	
	/** pigg作成画面URL */
	public static final String				URL							= "http://pigg.example/fromapp/create?"
																				+ "appId=APP_ID_PLACEHOLDER&platform=2&url=coinpusher&melvozaId=";
	
	/** pigg作成dialog dismiss listener*/
	private OnDismissListener				mOnDismissListener;
	/** pigg作成dialog show listener*/
	private OnShowListener					mOnShowListener;
	
	/** pigg作成画面のルートview */
	private ViewGroup						root;
	/** pigg作成画面のコンテキスト */
	private Context							context;
	/** Inflaterオブジェクト */
	private LayoutInflater					inflater;
	/** PIGG作成画面のView */
	private View							view;
	
	/** PIGG作成画面等の戻るボタン */
	private CustomImageButton				backBtn;
	/** 戻るボタンのタッチエリア */
	private View							backBtnArea;
	/** PIGG作成画面等の閉じるボタン */
	private CustomImageButton				closeBtn;
	/** 閉じるボタンのタッチエリア */
	private View							closeBtnArea;
	
	/** WebView */
	private WebView							webView;
	/** 読み込み中のダイアログ */
	private ProgressDialog					progressDialog;

	/** コントロールのロックを行うオブジェクト */
	private KeyLock							lock;
	
	/** アメーバID */
	private String							melvozaId;
	
	/**
	 * コンストラクタ
	 * 
	 * @param root ViewGraphのルートグループ
	 * @param melvozaId アメーバID
	 * @param sm サウンドマネージャ
	 */
	public CreatePiggWindow(ViewGroup root, String melvozaId, SoundManager sm) {
		// ルートViewの保持
		this.root = root;
		// アメーバIDを保持
		this.melvozaId = melvozaId;
		
		// With a null root nothing is inflated, so view and both buttons stay null; show() and
		// dismiss() dereference view and so need a non-null root here.
		if (root != null) {
			// 画面コントロール読み込み
			context = root.getContext();
			// Inflaterオブジェクトの取得
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; the view joins root only in show().
			view = inflater.inflate(R.layout.coinplaza_common_create_pigg, null);
			
			// 戻るボタンの初期化処理
			backBtn = (CustomImageButton) view.findViewById(R.id.common_create_pigg_btn_back);
			// Each button has a separate touch-area view, and taps on that area are forwarded to
			// the button in onClick(View).
			backBtnArea = view.findViewById(R.id.common_create_pigg_btn_back_area);
			backBtn.setOnButtonClickListener(this);
			backBtnArea.setOnClickListener(this);
			backBtn.setSoundManager(sm);
			
			// 閉じるボタンの初期化処理
			closeBtn = (CustomImageButton) view.findViewById(R.id.common_create_pigg_btn_close);
			closeBtnArea = view.findViewById(R.id.common_create_pigg_btn_close_area);
			closeBtn.setOnButtonClickListener(this);
			closeBtnArea.setOnClickListener(this);
			closeBtn.setSoundManager(sm);

			// progressDialogの初期化
			progressDialog = new ProgressDialog(context);
	        // The WebViewClient in createWebView shows this spinner at every page start and hides
	        // it at every page finish; because it is cancelable, the user can close it while a
	        // page loads.
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setMessage("読み込み中...");
	        progressDialog.setCancelable(true);
	    }
	}
	
	/**
	 * 画面の横幅に収まるように、画像をリサイズ
	 * 
	 * @param imageView ImageView
	 * @param resourceId 画像リソースID
	 */
	private void fixWidth(ImageView imageView, int resourceId) {
		// Scales the header image to the full display width and keeps its aspect ratio.
		if (imageView != null) {
			Bitmap thumbnail = BitmapFactory.decodeResource(context.getResources(), resourceId);
			if (thumbnail != null) {
	    		int vw = thumbnail.getWidth();
	    		int vh = thumbnail.getHeight();
	    		
	    		// ディスプレイの大きさを取得
	    		Context context = imageView.getContext();
	            DisplayMetrics met = context.getResources().getDisplayMetrics();
	            int w = met.widthPixels;
	            // Height follows the width ratio; for example, a 640x100 image on a display 1080
	            // pixels wide gives h = (int)(100 * 1.6875) = 168.
	            int h = (int)(vh * ((float)w / vw));
	            // リサイズ
	            Bitmap bmp = Bitmap.createScaledBitmap(thumbnail, w, h, true);
	            imageView.setImageBitmap(bmp);
	            // createScaledBitmap can return the source bitmap when the size is unchanged, so
	            // the original is recycled only when a new bitmap was made; recycling the bitmap
	            // on display would break the ImageView.
	            if (bmp != thumbnail) thumbnail.recycle();
			}
        }
	}
	
	/**
	 * 画面からViewを検索します。
	 * 
	 * @param id Viewに対して設定されたID
	 * @return 見つかったView
	 */
	public View findViewById(int id) {
		// Returns null when the constructor got a null root, and after a dismiss has finished,
		// because that clears view.
		return view != null ? view.findViewById(id) : null;
	}

	/**
	 * PIGG作成画面を強制的に解除します。
	 */
	public void cancel() {
		// Removes the view immediately with no fade; unlike dismiss, it leaves view and webView
		// set.
		if (view != null && root != null) {
			root.removeView(view);
		}

		// Releases each button's own key lock; the buttons are null when the constructor got a
		// null root.
		if (backBtn != null) {
			backBtn.releaseKeyLock();
		}

		if (closeBtn != null) {
			closeBtn.releaseKeyLock();
		}
		// 解除のイベントを通知
		if (mOnDismissListener != null) {
			// The listener fires synchronously here, whereas in dismiss it fires only when the
			// fade-out ends.
			mOnDismissListener.onDismiss();
		}
	}

	/**
	 * タッチイベント時の動作
	 * 
	 * @param event イベント
	 * @return 常にtrue
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Forwards the touch to the window's view tree and returns true even when view is null, so
		// the caller treats every event as consumed.
		if (view != null) {
			view.dispatchTouchEvent(event);
		}
		return true;
	}
	
	/**
	 * PIGG作成画面を閉じる
	 */
	public void dismiss() {
		// The KeyLock is released before the 400 ms fade-out starts, not when it ends.
		if (lock != null) {
			lock.unlock(this);
		}
		
		// フェードアウトアニメーション
		AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(400);
        animation.setAnimationListener(new AnimationAdapter() {
        	/**
        	 * アニメーションの終了時に呼び出されます。
        	 * 
        	 * @param animation アニメーション情報
        	 */
        	@Override
        	public void onAnimationEnd(Animation animation) {
        		// Runs after the fade; clearing view and webView makes findViewById return null
        		// and pressBackKey return false from then on.
        		view.setVisibility(View.INVISIBLE);
        		root.removeView(view);
        		view = null;
        		
        		webView = null;
        		if (mOnDismissListener != null) {
        			mOnDismissListener.onDismiss();
        		}
        	}
        });
        // view must be non-null here, so dismiss must follow a show on a window built with a
        // non-null root.
        view.startAnimation(animation);
	}
	
	/**
	 * PIGG作成画面を破棄します。
	 */
	@SuppressWarnings("unused")
	private void dispose() {
		if (root != null) {
			root.setVisibility(View.GONE);
			// トップのViewGroupを取得後、解除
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
		// ロックされいてる場合は解除
		if (lock != null) {
			lock.unlock(this);
		}
	}
	
	/**
	 * PIGG作成画面を表示します。
	 */
	public void show() {
		// The lock is taken for this window and released in the fade-in end callback below, so it
		// is held for the whole 400 ms fade-in.
		if (lock != null) {
			lock.lock(this);
		}
		
		// WebViewを作成
		webView = createWebView(URL + melvozaId);
		
		// ルートViewに追加
		view.setVisibility(View.INVISIBLE);
		// Added without layout params, so the root's default params apply.
		root.addView(view);

		// ヘッダー画像をリサイズ
        ImageView header = (ImageView) view.findViewById(R.id.common_create_pigg_header);
        // The resize runs after the view is attached and reads the display width from the
        // ImageView's context.
        fixWidth(header, R.drawable.common_header_webview);
        
        // フェードインアニメーション
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(400);
        animation.setAnimationListener(new AnimationAdapter() {
        	/**
        	 * アニメーションの終了時に呼び出されます。
        	 * 
        	 * @param animation アニメーション情報
        	 */
        	@Override
        	public void onAnimationEnd(Animation animation) {
        		if (lock != null) {
        			lock.unlock(CreatePiggWindow.this);
        		}
        		// The view has been INVISIBLE since before addView and becomes VISIBLE only when
        		// the fade-in completes, just before onShow.
        		view.setVisibility(View.VISIBLE);
        		
        		if (mOnShowListener != null) {
        			mOnShowListener.onShow();
        		}
        	}
        });
        view.startAnimation(animation);
	}
	
	/**
	 * WebViewを作成します。
	 * 
	 * @param url 作成画面URL
	 * @return WebView
	 */
	private WebView createWebView(String url) {
		// The WebView comes from the inflated layout and is not newly created, so each call
		// configures and reloads the same instance.
		WebView webView = (WebView) view.findViewById(R.id.common_create_pigg_webview);
		
		// 背景の設定
		webView.setBackgroundColor(Color.WHITE);
		// JavaScriptを有効化
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 動的にタイトルを変更させる為WebChromeClientの設定
        webView.setWebChromeClient(new WebChromeClient());
        // 各種webviewイベント感知を行う為WebViewClientの設定
        webView.setWebViewClient(new WebViewClient() {
        	/**
        	 * URLの読み込み前に呼び出されます。
        	 * 
        	 * @param view WebView
        	 * @param url URL
        	 */
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Returning the default lets the WebView load the link itself, so navigation stays
        		// inside this window.
        		return super.shouldOverrideUrlLoading(view, url);
        	}
        	
        	/**
        	 * ページ読み込み開始時に呼び出されます。
        	 * 
        	 * @param view WebView
        	 * @param url URL
        	 * @param favIcon ファビコン
        	 */
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        		super.onPageStarted(view, url, favIcon);
        		// Every page start, including navigations made through goBack, shows the shared
        		// spinner again.
        		progressDialog.show();
        	}
        	
        	/**
        	 * ページ読み込み完了時に呼び出されます。
        	 * 
        	 * @param view WebView
        	 * @param url URL
        	 */
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// Hides the spinner for each finished page.
        		progressDialog.dismiss();
        		super.onPageFinished(webView, url);
        	}
        	
        	/**
        	 * ページ読み込み失敗時に呼び出されます。
        	 * 
        	 * @param view WebView
        	 * @param errorCode エラーコード
        	 * @param description 詳細説明
        	 * @param failingUrl 失敗したURL
        	 */
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description,
        			String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);
        	}
        });
        // The load starts only after the client is attached, so onPageStarted sees the first page.
        webView.loadUrl(url);
        webView.requestFocus();
        
        return webView;
	}
	
	/**
	 * 論理キーや物理キーが押下されたときの動作
	 * 
	 * @return 処理が行われた場合はtrue, そうでない場合はfalse
	 */
	public boolean pressBackKey() {
		// Returns true whenever a WebView exists, going back when there is history and otherwise
		// starting the fade-out dismiss; it returns false before show and after a dismiss has
		// finished.
		boolean result = false;
		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				dismiss();
		        return true;
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * PIGG作成画面解除のリスナーを設定
	 * 
	 * @param listener リスナー
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}
	
	/**
	 * PIGG作成画面表示のリスナーを設定
	 * 
	 * @param listener リスナー
	 */
	public void setOnShowListener(OnShowListener listener) {
		mOnShowListener = listener;
	}

	/**
	 * Buttonをタップしたときの動作
	 * 
	 * @param customImageButton ボタン(戻るボタン、閉じるボタン）
	 */
	@Override
	public void onClick(CustomImageButton customImageButton) {
		// The back button goes through pressBackKey, so it steps back through web history before
		// closing; the close button always dismisses.
		if (customImageButton == backBtn) {
			pressBackKey();
		} else if (customImageButton == closeBtn) {
			dismiss();
		}
	}
	
	/**
	 * Viewをタップしたときの動作
	 * 
	 * @param view View
	 */
	@Override
	public void onClick(View view) {
		// The touch areas around the buttons forward taps through performClick, so a tap on an
		// area acts like a tap on its button.
		if (view == backBtnArea) {
			if (backBtn != null) {
				backBtn.performClick();
			}
        } else if (view == closeBtnArea) {
            if (closeBtn != null) {
                closeBtn.performClick();
            }
        }
	}

	/**
	 * ロックを行うオブジェクトを設定します。
	 * 
	 * @param lock ロックを行うオブジェクト
	 */
	public void setKeyLock(KeyLock lock) {
		// Optional; when null, show and dismiss skip locking entirely.
		this.lock = lock;
	}
	
	/**
	 * PIGG作成画面解除のリスナーインターフェース
	 * 
	 */
	public interface OnDismissListener {
		
		/**
		 * PIGG作成画面解除時に呼び出されるメソッド
		 */
		void onDismiss();
		
	}
	
	/**
	 * PIGG作成画面表示のリスナーインターフェース
	 * 
	 */
	public interface OnShowListener {
		
		/**
		 * PIGG作成画面表示時に呼び出されるメソッド
		 */
		void onShow();
		
	}
	
}
