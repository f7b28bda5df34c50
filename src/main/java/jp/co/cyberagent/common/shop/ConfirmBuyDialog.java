/*
 * Shows a yes/no purchase confirmation as a full-size view added to an anchor ViewGroup. The
 * constructor inflates the layout and posts the work that adds it to the anchor, hidden, and then
 * the button wiring. show fades the view in and re-arms taps, and a tap plays a sound and a press
 * animation before telling the listener. Yes leaves the dialog up with a spinning loading image,
 * while No goes on to dismiss, which fades out, calls the dismiss listener and removes the view.
 * The KeyLock is locked during each fade and unlocked when that fade finishes.
 */
package jp.co.cyberagent.common.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import jp.co.cyberagent.common.IDialog;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.KeyLock;
import jp.co.cyberagent.common.util.SoundManager;

public class ConfirmBuyDialog implements IDialog {

	public static final int BUY_WINDOW = R.drawable.shop_window_buy_yesno;
	public static final int CHANGE_WINDOW = R.drawable.shop_window_change_yesno;
	/**
	 * Indexed by the item's money value in setItem: 1 gives the change window and 2 the buy
	 * window, 0 holds no drawable, and a value outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] WINDOW_RESOURCE_ID = new int[] { 0, CHANGE_WINDOW, BUY_WINDOW };
	private static final int DURATION = 400;
	private final ViewGroup anchor;
	private View root;
	private SoundManager sndMgr;
	private OnConfirmPurchaseListener listener;
	private PopupWindow.OnDismissListener dismissListener;
	private ImageView yesBtn;
	private ImageView noBtn;
	/**
	 * show sets this to true and the first tap clears it through lockClick, so only one button
	 * press counts each time the dialog is shown.
	 */
	private boolean isClickable;
	/**
	 * Becomes true when the Yes press animation ends, and show resets it to false.
	 */
	private boolean isConfirm;
	private KeyLock lock;
	private CheatItem item;

	public interface OnConfirmPurchaseListener {
		public abstract void onPermitPurchase();

		public abstract void onDenyPurchase();
	}

	public ConfirmBuyDialog(ViewGroup anchor) {
		super();
		this.anchor = anchor;
		setContentView(R.layout.shop_confirm_dialog);

		// Posted to root instead of run now, so yesBtn and noBtn stay null until this runnable has
		// run.
		root.post(new Runnable() {
			public void run() {
				// OKボタン
				yesBtn = (ImageView) root.findViewById(R.id.coinplaza_common_btn_yes_normal);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (lockClick()) {
							selectedYes();
						}
					}
				});

				// NGボタン
				noBtn = (ImageView) root.findViewById(R.id.coinplaza_common_btn_no_normal);
				noBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (lockClick()) {
							selectedNo();
						}
					}
				});

			}
		});
		
	}

	/**
	 * Does nothing once dispose has cleared root.
	 */
	public void setWindowImageResource(int resid) {
		if (root != null) {
			ImageView window = (ImageView) root.findViewById(R.id.shop_window_yesno);
			window.setImageResource(resid);
		}
	}

	public void setItem(CheatItem item) {
		if (item != null) {
			this.item = item;
			setWindowImageResource(WINDOW_RESOURCE_ID[this.item.money]);
		}
	}

	/**
	 * setSoundManager must be called before any tap, because sndMgr is used here with no null
	 * check. After the press animation this records the confirmation, tells the listener and
	 * replaces the buttons with the loading image, and the dialog stays up.
	 */
	private void selectedYes() {
		sndMgr.get("tap").play();
		sndMgr.playAll();
		final View v = root.findViewById(R.id.coinplaza_common_btn_yes_on);
		AnimationUtils.selectAnimation(v, new Animation.AnimationListener() {
			public void onAnimationEnd(Animation anim) {
				v.setVisibility(View.GONE);
				isConfirm = true;
				if (listener != null) listener.onPermitPurchase();
				startLoadingView();
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	}

	/**
	 * Unlike selectedYes, this path ends in dismiss, and the listener gets onDenyPurchase before
	 * the fade-out starts.
	 */
	private void selectedNo() {
		sndMgr.get("tap").play();
		sndMgr.playAll();
		final View v = root.findViewById(R.id.coinplaza_common_btn_no_on);
		AnimationUtils.selectAnimation(v, new Animation.AnimationListener() {
			public void onAnimationEnd(Animation anim) {
				v.setVisibility(View.GONE);
				if (listener != null) listener.onDenyPurchase();
				dismiss();
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	}
	
	public void startLoadingView() {
		final View yesNormalView = root.findViewById(R.id.coinplaza_common_btn_yes_normal);
		final View yesOnView     = root.findViewById(R.id.coinplaza_common_btn_yes_on);
		final View noNormalView  = root.findViewById(R.id.coinplaza_common_btn_no_normal);
		final View noOnView      = root.findViewById(R.id.coinplaza_common_btn_no_on);
		yesNormalView.setVisibility(View.GONE);
		yesOnView.setVisibility(View.GONE);
		noNormalView.setVisibility(View.GONE);
		noOnView.setVisibility(View.GONE);
		final ImageView loadingView = (ImageView) root.findViewById(R.id.shop_loading);
		loadingView.setVisibility(View.VISIBLE);
		// The pivot comes from the view's size read just after it is made visible. One turn takes
		// 6000 ms, and a repeat count of -1 repeats it without end.
		RotateAnimation ani = new RotateAnimation(0, 360, loadingView.getWidth()/2, loadingView.getHeight()/2);
		ani.setDuration(6000);
		ani.setRepeatCount(-1);
		ani.setInterpolator(new LinearInterpolator());
		loadingView.setAnimation(ani);	
	}

	public void setSoundManager(SoundManager sndMgr) {
		this.sndMgr = sndMgr;
	}

	/**
	 * Stores root at once but adds it to the anchor later on the UI thread, with visibility GONE
	 * until show runs.
	 */
	private void setContentView(final View view) {
		this.root = view;
		anchor.post(new Runnable(){
			public void run() {
				view.setVisibility(View.GONE);
				anchor.addView(view, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));				
			}
		});
	}

	public void setKeyLock(KeyLock lock) {
		this.lock = lock;
	}

	private void setContentView(int layoutResId) {
		// Inflated with no parent, so MATCH_PARENT layout params are supplied when it is added to
		// the anchor.
		LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(layoutResId, null);
		setContentView(root);
	}

	public void setOnConfirmPurchaseListener(OnConfirmPurchaseListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Only reports a denial to the listener; it neither hides nor removes the dialog.
	 */
	public void cancel() {
		 if (listener != null) {
			 listener.onDenyPurchase();
		 }
	}

	public boolean isConfirm() {
		return isConfirm;
	}

	@Override
	public void dismiss() {
		// Returns early after dispose has cleared root, or while root still carries an animation
		// such as a fade in progress, so repeated calls do nothing.
		if (root == null || root.getAnimation() != null) {
			return;
		}

		if (lock != null) {
			lock.lock(this);
		}

		AnimationUtils.fadeoutView(root, DURATION, new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Posted so the loading image is hidden, the listener is called and the view is
				// removed only after the animation callback has returned.
				root.post(new Runnable() {
					public void run() {
						hideLoading();
						if (dismissListener != null) dismissListener.onDismiss();
						dispose();
					}
				});
			}
		});

	}

	/**
	 * Hides root at once but leaves removeView and clearing root to a later post on the parent.
	 * The KeyLock taken in dismiss is unlocked here.
	 */
	private void dispose() {
		if (root != null) {
			root.setVisibility(View.GONE);
			final ViewGroup vg = (ViewGroup) root.getParent();
			if (vg != null) {
				vg.post(new Runnable(){
					public void run() {
						vg.removeView(root);
						root = null;
					}
				});
			}
		}
		if (lock != null) {
			lock.unlock(this);
		}
	}

	@Override
	public void show() {
		if (lock != null) {
			lock.lock(this);
		}
		// Queued on the anchor behind the addView the constructor posted, so root is already in
		// the anchor when it becomes visible.
		anchor.post(new Runnable(){
			public void run() {
				AlphaAnimation a = new AlphaAnimation(0, 1);
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(a);
                set.setDuration(DURATION);
                set.setAnimationListener(new AnimationAdapter() {
                        public void onAnimationEnd(Animation animation) {
                                if (lock != null) lock.unlock(ConfirmBuyDialog.this);
                        }
                });
                root.startAnimation(set);
                root.setVisibility(View.VISIBLE);
                // Re-arms both buttons and clears the previous answer on every show.
                isClickable = true;
                isConfirm = false;
			}
		});
	}
	
	private void hideButton() {
		root.post(new Runnable(){
			public void run() {
				yesBtn.setVisibility(View.GONE);
				noBtn.setVisibility(View.GONE);
				
			}
		});
	}

	/**
	 * Button hiding is posted again from inside this post, so the buttons go one message after the
	 * spinner appears. The rotation pivot is fixed at 15 by 15 pixels instead of half the view's
	 * size.
	 */
	public void showLoading() {
		if (root != null) {
			root.post(new Runnable() {
				public void run() {
					hideButton();
					View loading = root.findViewById(R.id.shop_loading);
					loading.setVisibility(View.VISIBLE);
					RotateAnimation anim = new RotateAnimation(0, 360, 30/2, 30/2);
					AnimationSet set = new AnimationSet(true);
					set.addAnimation(anim);
					set.setDuration(6000);
					set.setInterpolator(new LinearInterpolator());
					set.setRepeatCount(-1);
					loading.startAnimation(set);
				}
			});
		}
	}

	public void hideLoading() {
		if (root != null) {
			root.post(new Runnable() {
				public void run() {
					View loading = root.findViewById(R.id.shop_loading);
					loading.setVisibility(View.GONE);
					loading.clearAnimation();
				}
			});
		}
	}
	
	/**
	 * synchronized makes the test-and-clear atomic, so among taps on Yes and No only the first one
	 * after show returns true.
	 */
	private synchronized boolean lockClick() {
		boolean b = false;
		if (isClickable) {
			isClickable = false;
			b = true;
		}
		return b;
	}

	@Override
	public void setLoading(boolean loading) {
		// Passing false does nothing here; only hideLoading stops the spinner.
		if (loading == true) {
			showLoading();
		} 
	}

	@Override
	public boolean onPressBackKey() {
		cancel();
		return true;
	}
}
