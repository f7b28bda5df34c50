/*
 * Shows a fading full-screen web panel inside a host ViewGroup and manages the session that its
 * pages need. show() adds the inflated layout, fades it in, starts a session and then loads the
 * URL chosen by Type. dismiss() deletes the session, fades the layout out and removes it. A
 * WebViewClient keeps the footer tabs in step with the page being loaded, and after a failed load
 * it builds a new session and retries once. An optional KeyLock is locked while the panel opens
 * and unlocked when the fade-in ends or when dismiss starts.
 */
package jp.co.cyberagent.common.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.amebasp.CoinPlazaClient;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.CustomImageButton;
import jp.co.cyberagent.common.util.KeyLock;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.Switcher;

/**
 * Full-screen web panel placed into a host ViewGroup. It fades in and out over 400 ms, creates a
 * session through EventSessionManager before loading a page, and tracks its progress in State. The
 * tab footer exists only when melvozaId is null.
 */
public class EventWindow implements
		CustomImageButton.OnButtonClickListener, View.OnClickListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "EventWindow";

	public enum State {
		OPENING, OPENED, CLOSING, CLOSED
	};

	public interface OnDismissListener {
		void onDismiss();
	}

	public interface OnShowListener {
		void onShow();
	}

	/**
	 * toString returns the short name, and onPageStarted matches page URLs against EVENT_LIST's
	 * name.
	 */
	public enum Type {
		EVENT_LIST("event"), MYPAGE("mypage"), STAMP_LIST("stamp");

		private String name = null;

		private Type(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	};

	/**
	 * Host that the inflated layout is added to and removed from.
	 */
	private ViewGroup root;
	/**
	 * Optional; show locks it with this window as owner, and the fade-in end or dismiss unlocks
	 * it.
	 */
	private KeyLock lock;
	/**
	 * Written only through setState; pressBackKey reads it to choose between dismissing and doing
	 * nothing.
	 */
	private State state;
	private CoinPlazaClient client;
	private EventSessionManager sessionMgr;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Inflated layout; dismiss sets it to null once the fade-out ends.
	 */
	private View view;
	/**
	 * Null until show and again after dismiss, so session callbacks that arrive late load nothing.
	 */
	private WebView webView;

	private CustomImageButton backBtn;
	private View backBtnArea;
	private CustomImageButton closeBtn;
	private View closeBtnArea;

	private CustomImageButton stampBtn;
	private CustomImageButton eventBtn;

	/**
	 * Keeps one footer tab selected; it is null when melvozaId is set, because the footer then
	 * stays hidden.
	 */
	private Switcher switcher;
	private ProgressDialog progressDialog;

	private String melvozaId;

	private OnDismissListener mOnDismissListener;
	private OnShowListener mOnShowListener;

	/**
	 * Inflates the layout once and wires every button to this object, which then routes clicks by
	 * identity in the two onClick methods.
	 */
	public EventWindow(ViewGroup root, String melvozaId, SoundManager soundManager) {

		setState(State.CLOSED);
		this.root = root;
		this.melvozaId = melvozaId;
		sessionMgr = new EventSessionManager((Activity) root.getContext());

		if (root != null) {
			context = root.getContext();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.coinplaza_common_event, null);

			backBtn = (CustomImageButton) view
					.findViewById(R.id.common_event_btn_back);
			backBtnArea = view
					.findViewById(R.id.common_event_btn_back_area);
			backBtn.setOnButtonClickListener(this);
			backBtnArea.setOnClickListener(this);
			
			backBtn.setSoundManager(soundManager);

			closeBtn = (CustomImageButton) view
					.findViewById(R.id.common_event_btn_close);
			closeBtnArea = view
					.findViewById(R.id.common_event_btn_close_area);
			closeBtn.setOnButtonClickListener(this);
			closeBtnArea.setOnClickListener(this);
			
			closeBtn.setSoundManager(soundManager);

			// アメーバIDがない場合
			if (melvozaId == null) {
				stampBtn = (CustomImageButton) view
						.findViewById(R.id.common_event_btn_stamp);
				stampBtn.setOnButtonClickListener(this);
				stampBtn.setFocusAnimationScale(1.0f);
				
				stampBtn.setSoundManager(soundManager);

				eventBtn = (CustomImageButton) view
						.findViewById(R.id.common_event_btn_event);
				eventBtn.setOnButtonClickListener(this);
				eventBtn.setFocusAnimationScale(1.0f);
				
				eventBtn.setSoundManager(soundManager);

				switcher = new Switcher();

				stampBtn.setSwitcher(switcher);
				eventBtn.setSwitcher(switcher);

				// The stamp tab starts selected until show or a page load picks another.
				switcher.doSwitch(stampBtn);
			}
			else {
				// With melvozaId set, the footer holds no tabs, so stampBtn, eventBtn and switcher
				// stay null.
				view.findViewById(R.id.common_event_footer).setVisibility(
						View.GONE);
			}

			// One dialog is shared by show, both load methods and the page callbacks, and each of
			// them shows or dismisses it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("読み込み中...");
			progressDialog.setCancelable(true);
		}
	}

	/**
	 * Scales the resource to the screen width and keeps its aspect ratio. For a 640x88 bitmap on a
	 * 1080 px wide screen, h = (int)(88 * 1.6875) = 148.
	 */
	private void fixWidth(ImageView view, int resId) {

		if (view != null) {

			Bitmap originalBitmap = BitmapFactory.decodeResource(
					context.getResources(), resId);

			if (originalBitmap != null) {
				int vw = originalBitmap.getWidth(), vh = originalBitmap.getHeight();

				Context context = view.getContext();
				DisplayMetrics met = context.getResources().getDisplayMetrics();
				int w = met.widthPixels, h = (int) (vh * ((float) w / vw));

				Bitmap fixedBitmap = Bitmap.createScaledBitmap(originalBitmap, w, h, true);
				view.setImageBitmap(fixedBitmap);

				// createScaledBitmap may return its input when the size is unchanged, so the
				// original is recycled only when a new bitmap was made.
				if (fixedBitmap != originalBitmap) {
					originalBitmap.recycle();
				}
			}
		}
	}

	public View findViewById(int id) {
		return (view != null) ? view.findViewById(id) : null;
	}

	/**
	 * Removes the layout at once, with no fade, and frees any key lock the buttons hold. State and
	 * session stay as they are.
	 */
	public void cancel() {
		if (view != null) {
			if (root != null) {
				root.removeView(view);
			}
		}
		if (backBtn != null) {
			backBtn.releaseKeyLock();
		}
		if (closeBtn != null) {
			closeBtn.releaseKeyLock();
		}
		if (stampBtn != null) {
			stampBtn.releaseKeyLock();
		}
		if (eventBtn != null) {
			eventBtn.releaseKeyLock();
		}
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}

	/**
	 * Forwards the event to the layout and always reports it consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (view != null) {
			view.dispatchTouchEvent(event);
		}
		return true;
	}

	public void dismiss() {

		// クローズ時
		setState(State.CLOSING);

		if (lock != null) {
			lock.unlock(this);
		}

		// Deleted before the fade starts, so a later show or retry builds a new session.
		sessionMgr.deleteSession();

		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new LinearInterpolator());
		fadeOut.setDuration(400);
		fadeOut.setAnimationListener(new AnimationAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs only after 400 ms. Until then view stays set and the state stays CLOSING.
				view.setVisibility(View.INVISIBLE);
				root.removeView(view);

				view = null;
				webView = null;

				if (mOnDismissListener != null) {
					mOnDismissListener.onDismiss();
				}
				setState(State.CLOSED);
			}
		});
		view.startAnimation(fadeOut);
	}

	public void show(final Type type) {

		setState(State.OPENING);
		if (lock != null) {
			lock.lock(this);
		}

		// ボタン切り替え
		if (type == Type.EVENT_LIST && switcher != null) {
			switcher.doSwitch(eventBtn);
		}
		else if (type == Type.MYPAGE && switcher != null) {
			switcher.doSwitch(stampBtn);
		}

		// WebViewオブジェクトを生成
		webView = createWebView();

		// Added while invisible; the fade-in end makes it visible.
		view.setVisibility(View.INVISIBLE);

		root.addView(view);

		// ヘッダーの長さを調整する
		ImageView header = (ImageView) view.findViewById(R.id.common_event_header);
		fixWidth(header, R.drawable.common_header_webview);

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new LinearInterpolator());
		fadeIn.setDuration(400);
		fadeIn.setAnimationListener(new AnimationAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (lock != null) {
					lock.unlock(EventWindow.this);
				}
				view.setVisibility(View.VISIBLE);

				setState(State.OPENED);
				if (mOnShowListener != null) {
					mOnShowListener.onShow();
				}
			}
		});
		view.startAnimation(fadeIn);

		// Dismissed by either session callback. The page callbacks then show and hide it again for
		// each load.
		progressDialog.show();

		sessionMgr.startSession(new EventSessionManager.Listener<String>() {

			@Override
			public void onSuccess(String sessionId) {

				progressDialog.dismiss();

				// Stays null only if type is null, which skips the load.
				String url = null;
				switch (type) {
				case EVENT_LIST:
					url = sessionMgr.getEventListUrl();
					break;
				case MYPAGE:
					url = sessionMgr.getEventMyPageUrl();
					break;
				case STAMP_LIST:
					url = sessionMgr.getStampListUrl(melvozaId);
					break;
				}

				// The window may have been closed while the session was being made.
				if (url != null && webView != null) {
					webView.loadUrl(url);
				}
			}

			@Override
			public void onError(EventSessionManager.Error error) {
				progressDialog.dismiss();

				// Only a server error shows an alert, and its button also closes the window. Any
				// other error just hides the spinner and leaves the page blank.
				if (error == EventSessionManager.Error.INTERNAL_SERVER_ERROR) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("エラー");
					builder.setMessage("通信中にエラーが発生しました: \n500 Internal Server Error");
					builder.setPositiveButton("閉じる",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null) {
										dialog.dismiss();
									}
									dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	/**
	 * Configures the layout's existing WebView instead of making a new one, so each call adds a
	 * new client with fresh retry counters.
	 */
	private WebView createWebView() {

		WebView webView = (WebView) view.findViewById(R.id.common_event_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient() {

			private int retryCount = 0;

			/** Set by a failed load; its onPageFinished then keeps retryCount. */
			private boolean failed = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The default returns false, so links open inside this WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (melvozaId == null) {
					// Any URL holding the text "event" (Type.EVENT_LIST's name) selects the event
					// tab. The stamp tab is selected only on an exact match with the my-page URL.
					// Tabs exist only without melvozaId, hence the outer check.
					if (url.contains(Type.EVENT_LIST.toString())) {
						switcher.doSwitch(eventBtn);
					}
					else if (url.equals(sessionMgr.getEventMyPageUrl())) {
						switcher.doSwitch(stampBtn);
					}
				}
				// Each page start shows the spinner again; onPageFinished hides it.
				progressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Example: a load fails and retryCount becomes 1. That failed load's
				// onPageFinished keeps the 1, so a second failure does not retry again. A later
				// clean load resets the count to 0.
				if (!failed) {
					retryCount = 0;
				}
				failed = false;
				progressDialog.dismiss();
				super.onPageFinished(webView, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				failed = true;

				// セッションを作り直して一度だけ再読み込みする
				if (retryCount < 1) {
					++retryCount;
					sessionMgr.deleteSession();
					load(failingUrl);
				}
			}
		});

		webView.requestFocus();
		
		return webView;
	}

	/**
	 * Returns true when the key was handled: it goes back in history or dismisses an open window.
	 * While OPENING or CLOSING it returns true and does nothing. It returns false when closed or
	 * when no WebView exists.
	 */
	public boolean pressBackKey() {

		boolean ret = false;

		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
			else if (isOpened()) {
				dismiss();
			}
			else if (isClosed()) {
				return ret;
			}
			ret = true;
		}
		return ret;
	}

	public void setOnDismissListener(OnDismissListener l) {
		mOnDismissListener = l;
	}

	public void setOnShowListener(OnShowListener l) {
		mOnShowListener = l;
	}

	/**
	 * Used by the footer tabs. Each call starts a new session, then loads the URL for that type.
	 */
	private void load(final Type type) {

		sessionMgr.startSession(new EventSessionManager.Listener<String>() {

			@Override
			public void onSuccess(String sessionId) {
				// Hides a spinner left from show or an earlier page; onPageStarted shows it again
				// for the new page.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (sessionMgr != null) {
					String url = null;
					switch (type) {
					case EVENT_LIST:
						url = sessionMgr.getEventListUrl();
						break;
					case MYPAGE:
						url = sessionMgr.getEventMyPageUrl();
						break;
					case STAMP_LIST:
						url = sessionMgr.getStampListUrl(melvozaId);
						break;
					}
					if (url != null) {
						if (webView != null) {
							webView.loadUrl(url);
						}
					}
				}
			}

			@Override
			public void onError(EventSessionManager.Error error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Retry path for onReceivedError: same session step as load(Type), but the caller gives the
	 * URL.
	 */
	private void load(final String url) {

		sessionMgr.startSession(new EventSessionManager.Listener<String>() {

			@Override
			public void onSuccess(String sessionId) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (sessionMgr != null) {
					if (url != null) {
						if (webView != null) {
							webView.loadUrl(url);
						}
					}
				}
			}

			@Override
			public void onError(EventSessionManager.Error error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * The back button walks history before closing, and the close button always starts the
	 * fade-out.
	 */
	@Override
	public void onClick(CustomImageButton button) {
		if (button == backBtn) {
			pressBackKey();
		}
		else if (button == closeBtn) {
			dismiss();
		}
		// ヘッダースタンプメニュー
		else if (button == stampBtn) {
			load(Type.MYPAGE);
		}
		// ヘッダーイベントメニュー
		else if (button == eventBtn) {
			load(Type.EVENT_LIST);
		}
	}

	/**
	 * The larger areas around the back and close buttons forward a tap as a click on their button,
	 * so either one triggers the same action.
	 */
	@Override
	public void onClick(View v) {
		if (v == backBtnArea) {
			if (backBtn != null) {
				backBtn.performClick();
			}
		}
		else if (v == closeBtnArea) {
			if (closeBtn != null) {
				closeBtn.performClick();
			}
		}
	}

	public void setKeyLock(KeyLock lock) {
		this.lock = lock;
	}

	/**
	 * The state changes through show and dismiss: OPENING, then OPENED when the fade-in ends, then
	 * CLOSING, then CLOSED when the fade-out ends.
	 */
	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public boolean isClosed() {
		return (getState() == State.CLOSED);
	}

	public boolean isOpened() {
		return (getState() == State.OPENED);
	}

	/**
	 * In the code shown, the client is only stored and returned here.
	 */
	public CoinPlazaClient getCoinPlazaClient() {
		return client;
	}

	public void setCoinPlazaClient(CoinPlazaClient client) {
		this.client = client;
	}
}
