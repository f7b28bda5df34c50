/*
 * Shows a yes/no purchase confirmation inside a full-screen, focusable PopupWindow over an anchor
 * view. The constructor inflates the layout straight into the window, registers the tap sound and
 * wires both buttons. show applies the window settings, places the window at the top-left and
 * fades the content in over 297 ms. A tap plays the sound and a press animation. Yes then tells
 * the listener and switches to a spinning loading image, while No tells the listener and fades the
 * window out before dismissing it.
 */
package jp.co.cyberagent.common.shop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.SoundManager;

public class ConfirmPurchaseDialog {
    private final PopupWindow window;
    private final View anchor;
    private View root;
    private SoundManager sndMgr;
    private OnConfirmPurchaseListener listener;
    /**
     * Starts true and is only ever cleared, never set again, so each instance accepts a single
     * button press over its whole life.
     */
    private Boolean clickable = true;
 
    public interface OnConfirmPurchaseListener {
        public abstract void onPermitPurchase();
        public abstract void onDenyPurchase();
    }

    public ConfirmPurchaseDialog(View anchor) {
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
       
        // 画面外を押下した場合、ダイアログを閉じる
        this.window.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean isHandled = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    isHandled = true;
                }
                return isHandled;
            }
        });

        // Each dialog builds its own SoundManager, and selectedYes and selectedNo look up the tap
        // sound by the name "tap".
        sndMgr = new SoundManager(anchor.getContext());
        sndMgr.add(R.raw.common_pigu_tap, "tap");
       
        // Must come before the button lookups below, which read root.
        setContentView(R.layout.shop_confirm_dialog);
       
        // OKボタン
        ImageView yes = (ImageView) root.findViewById(R.id.coinplaza_common_btn_yes_normal);
        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (lockClick()) {
            		selectedYes();
            	}
            }
        });
       
        // NGボタン
		ImageView no = (ImageView) root.findViewById(R.id.coinplaza_common_btn_no_normal);
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (lockClick()) {
            		selectedNo();
            	}
            }
        });

    }
   
    /**
     * Throws IllegalStateException if no content view was set. Otherwise it applies every window
     * setting and the content view again on each show, with width and height filling the parent.
     */
    private void preShow() {
        if (root == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        window.setHeight(WindowManager.LayoutParams.FILL_PARENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setContentView(root);
    }

    private void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    private void setContentView(int layoutResId) {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(layoutResId, null);
        setContentView(root);
    }

    public void setOnConfirmPurchaseListener(OnConfirmPurchaseListener listener) {
        this.listener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.window.setOnDismissListener(listener);
    }

    /**
     * The window is dismissed only after the 297 ms fade ends, and PopupWindow then calls the
     * listener passed to setOnDismissListener.
     */
    public void dismiss() {
        AnimationUtils.fadeoutView(root, 297, new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                window.dismiss();
            }
        });
    }

    public void show() {
        preShow();

        // Placed at (0, 0) with no gravity, so with full-size width and height it covers the
        // anchor's window.
        window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, 0, 0);

        final View v = root;
        AlphaAnimation a = new AlphaAnimation(0, 1);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(a);
        set.setDuration(297);
        // The end callback is empty, so nothing happens when the fade-in finishes.
        set.setAnimationListener(new Animation.AnimationListener() {
                                 public void onAnimationStart(Animation animation) {}
                                 public void onAnimationRepeat(Animation animation) {}
                                 public void onAnimationEnd(Animation animation) {
                                 }
                             });
        v.startAnimation(set);

    }

	private void selectedYes() {
        sndMgr.get("tap").play();
        sndMgr.playAll();
		final View v = root.findViewById(R.id.coinplaza_common_btn_yes_on);
		AnimationUtils.selectAnimation(v, new Animation.AnimationListener() {
			public void onAnimationEnd(Animation anim) {
				// INVISIBLE keeps the space of the pressed image in the layout.
				v.setVisibility(View.INVISIBLE);
				if (listener != null) listener.onPermitPurchase();
				// The window stays open after Yes; only a later call to dismiss, or an outside
				// touch, closes it.
				startLoadingView();
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	}

	private void selectedNo() {
        sndMgr.get("tap").play();
        sndMgr.playAll();
		final View v = root.findViewById(R.id.coinplaza_common_btn_no_on);
		AnimationUtils.selectAnimation(v, new Animation.AnimationListener() {
			public void onAnimationEnd(Animation anim) {
				v.setVisibility(View.INVISIBLE);
				if (listener != null) listener.onDenyPurchase();
				// The listener gets the denial before the fade-out starts.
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
		// The pivot is taken from the spinner's current size. One turn lasts 6000 ms, and a repeat
		// count of -1 repeats it without end.
		RotateAnimation ani = new RotateAnimation(0, 360, loadingView.getWidth()/2, loadingView.getHeight()/2);
		ani.setDuration(6000);
		ani.setRepeatCount(-1);
		ani.setInterpolator(new LinearInterpolator());
		loadingView.setAnimation(ani);
	}

	/**
	 * synchronized keeps the check and clear of clickable atomic, so near-simultaneous taps on Yes
	 * and No let only one through.
	 */
	private synchronized boolean lockClick() {
		boolean b = false;
		if (clickable) {
			b = true;
			clickable = false;
		}
		return b;
	}
	
}
