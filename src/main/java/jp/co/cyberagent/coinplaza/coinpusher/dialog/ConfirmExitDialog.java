/*
 * Shows an exit confirmation overlay. The overlay is inflated from game_end_dialog and added to
 * the anchor at full size, and it stays invisible until show fades it in. Yes, no and close taps
 * share one isClicked latch, so only the first tap after each show is handled. Each handled tap
 * plays the tap sound, runs a select animation, and then reports onPermit or onDeny to the
 * listener when that animation ends. dismiss fades the overlay out, hides the loading spinner,
 * notifies the dismiss listener and then removes the view from its parent. After that the instance
 * has no view left.
 */
package jp.co.cyberagent.coinplaza.coinpusher.dialog;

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

import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.SoundObject;
import jp.co.cyberagent.common.util.TrackerUtil;

public class ConfirmExitDialog implements CommonConstants{

    /**
     * In milliseconds for the fade-in in show, and also passed to fadeoutView in dismiss.
     */
    private static final int DURATION = 400;

    private final ViewGroup anchor;
    private View root;
    private ImageView yesBtn;
    private ImageView noBtn;
    /**
     * Set by the first handled tap and reset only in show, so further taps are ignored until the
     * dialog is shown again.
     */
    private boolean isClicked;
    /**
     * True only after the yes animation has ended. The no animation and show set it back to false.
     */
    private boolean isConfirm;
    private OnConfirmExitDialogListener listener;
    private PopupWindow.OnDismissListener dismissListener;
    private SoundManager sndMgr;

    public ConfirmExitDialog(final ViewGroup anchor) {
        this.anchor = anchor;
        // Must run before the lookups below, because they read root.
        setContentView(R.layout.game_end_dialog);

        yesBtn = (ImageView) this.root.findViewById(R.id.game_btn_yes_normal);
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isClicked) {
                    isClicked = true;
                    playSE();
                    selectedYes();
                }
            }
        });
        noBtn = (ImageView) this.root.findViewById(R.id.game_btn_no_normal);
        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isClicked) {
                    isClicked = true;
                    playSE();
                    selectedNo();
                }
            }
        });

        // Animates game_btn_close_sub rather than the close button itself, then reports onDeny
        // without changing isConfirm.
        final View closeBtn = this.root.findViewById(R.id.game_end_dialog_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!isClicked) {
                    isClicked = true;
                    playSE();
                    final View v = ConfirmExitDialog.this.root.findViewById(R.id.game_btn_close_sub);
                    AnimationUtils.selectAnimation(v, new AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (listener != null) {
                                listener.onDeny();
                            }
                        }
                    });
                }
            }
        });

        // 配置時はOffにしておく
        root.setVisibility(View.INVISIBLE);

    }

    public void setSoundManager(SoundManager sndMgr) {
        this.sndMgr = sndMgr;
    }
    
    /**
     * Does nothing without a SoundManager; the "tap" sound plays only if it is registered, and
     * playAll runs either way.
     */
    private void playSE() {
        if (sndMgr != null) {
            SoundObject obj = sndMgr.get("tap");
            if ( obj!=null ) {
                obj.play();
            }
            sndMgr.playAll();
        }
    }

    /**
     * MATCH_PARENT in both directions makes the overlay cover the whole anchor.
     */
    private void setContentView(View root) {
        this.root = root;
        this.anchor.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) this.anchor.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout params come only from the explicit addView call.
        setContentView(inflater.inflate(layoutResID, null));
    }

    public void setOnConfirmExitDialogListener(OnConfirmExitDialogListener listener) {
        this.listener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Only reports onDeny; the overlay stays shown and attached.
     */
    public void cancel() {
        if (listener != null) {
            listener.onDeny();
        }
    }

    public boolean isConfirm() {
        return isConfirm;
    }

    public void dismiss() {
        // Skips the call while root still has an animation attached, so a repeated dismiss does
        // not start a second fade-out.
        if (root != null && root.getAnimation() == null) {
            AnimationUtils.fadeoutView(root, DURATION, new AnimationAdapter() {

                public void onAnimationEnd(Animation animation) {
                    hideLoading();
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }

                    // Posted, so the view is removed on a later UI message rather than inside the
                    // animation-end callback.
                    root.post(new Runnable() {

                        @Override
                        public void run() {

                            dispose();
                        }
                    });
                }
            });
        }
    }

    /**
     * root is cleared only when it had a parent; a detached root stays referenced.
     */
    private void dispose() {
        if (root != null) {
            root.setVisibility(View.INVISIBLE);
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
                root = null;
            }
        }
    }

    /**
     * Resets both flags, so a fresh round of taps is accepted and isConfirm reads false. Also logs
     * a page view under ANALYTICS_FINISH_TAG.
     */
    public void show() {

        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(alphaAnim);
        animSet.setDuration(DURATION);
        root.startAnimation(animSet);

        root.setVisibility(View.VISIBLE);

        isClicked = false;

        isConfirm = false;
        TrackerUtil.trackPageView(ANALYTICS_FINISH_TAG);
    }

    /**
     * onPermit runs before isConfirm is set, so inside onPermit isConfirm() still returns false.
     */
    private void selectedYes() {

        final View v = root.findViewById(R.id.game_btn_yes_on);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {

                v.setVisibility(View.INVISIBLE);

                if (listener != null) {
                    listener.onPermit();
                    
                }
                isConfirm = true;
            }
        });
    }

    private void selectedNo() {
        final View v = root.findViewById(R.id.game_btn_no_on);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);

                if (listener != null) {
                    listener.onDeny();
                }
                isConfirm = false;
            }
        });

    }
    
    /**
     * Hides only the normal button images; the highlighted images are handled by the select
     * callbacks.
     */
    private void hideButton() {
    	yesBtn.setVisibility(View.INVISIBLE);
    	noBtn.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The pivot is the view's centre at its current size, so an 80x80 view turns about (40,40); a
     * view not yet laid out has size 0 and turns about its top-left corner. Each turn takes 6000
     * ms, at linear speed, repeating without end.
     */
    public void showLoading() {
    	if (root != null) {
    		hideButton();
    		View view = root.findViewById(R.id.game_exit_loading);
    		view.setVisibility(View.VISIBLE);
    		int cx = view.getWidth();
    		int cy = view.getHeight();

    		RotateAnimation animation = new RotateAnimation(0, 360, cx / 2, cy / 2);
    		AnimationSet animationSet = new AnimationSet(true);
    		animationSet.addAnimation(animation);
    		animationSet.setDuration(6000);
    		animationSet.setInterpolator(new LinearInterpolator());
    		animationSet.setRepeatCount(Animation.INFINITE);

    		view.startAnimation(animationSet);
    	}
        
    }
    
    /**
     * dismiss also calls this when its fade-out ends, which stops the spinner.
     */
    public void hideLoading() {

    	if (root != null) {
    		View view = root.findViewById(R.id.game_exit_loading);
    		view.setVisibility(View.INVISIBLE);
    		view.clearAnimation();
    	}
    }

    /**
     * onPermit comes only from yes; onDeny comes from no, from close and from cancel.
     */
    public interface OnConfirmExitDialogListener {

        public void onDeny();

        public void onPermit();
    }
}
