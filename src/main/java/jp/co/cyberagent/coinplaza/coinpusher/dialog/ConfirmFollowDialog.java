/*
 * Shows a follow confirmation overlay inflated from game_follow_dialog and added to the anchor at
 * full size. Follow, no-follow and close taps share an isClicked latch that show resets. Follow
 * and no-follow animate their focused image, hide both buttons, start a spinning loading image and
 * then report onPermit or onDeny. Close reports onDeny after its own animation, without the
 * loading image. cancel reports onCancel, drops the listener and dismisses. dismiss fades the
 * overlay out, hides the loading image, notifies the dismiss listener and removes the view.
 */
package jp.co.cyberagent.coinplaza.coinpusher.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.TrackerUtil;

public class ConfirmFollowDialog implements CommonConstants{
    private final ViewGroup anchor;
    private View root;
    private OnConfirmFollowDialogListener listener;
    /**
     * Set by the first handled tap and cleared only in show.
     */
    private boolean isClicked;
    private PopupWindow.OnDismissListener dismissListener;

    private SoundManager sndMgr;
    
    public ConfirmFollowDialog(final ViewGroup anchor) {
        this.anchor = anchor;

        setContentView(R.layout.game_follow_dialog);

        ImageView yesBtn = (ImageView) this.root.findViewById(R.id.game_btn_follow);
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isClicked) {
                    isClicked = true;
                    playTap();
                    selectedYes();
                }
            }

        });
        ImageView noBtn = (ImageView) this.root.findViewById(R.id.game_btn_nofollow);
        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isClicked) {
                    isClicked = true;
                    playTap();
                    selectedNo();
                }
            }

        });

        // The close view is game_btn_close_sub itself. After its animation, the boolean dismiss
        // only reports onDeny and leaves the overlay in place.
        View closeBtn = this.root.findViewById(R.id.game_btn_close_sub);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!isClicked) {
                    isClicked = true;
                    playTap();
                    final View v = ConfirmFollowDialog.this.root.findViewById(R.id.game_btn_close_sub);
                     AnimationUtils.selectAnimation(v, new AnimationAdapter() {

                         @Override
                         public void onAnimationEnd(Animation animation) {
                             dismiss(false);
                         }
                     });
                    
                }
            }
        });
    }

    public void setSoundManager(SoundManager sndMgr) {
        this.sndMgr = sndMgr;
    }
    
    /**
     * Expects a "tap" sound to be registered whenever a SoundManager is set, because the lookup
     * result is used directly.
     */
    private void playTap() {
        if ( sndMgr!=null ) {
            sndMgr.get("tap").play();
            sndMgr.playAll();
        }
    }
    
    private void setContentView(View root) {
        this.root = root;
        this.anchor.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) this.anchor.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(layoutResID, null));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnConfirmFollowDialogListener(OnConfirmFollowDialogListener listener) {
        this.listener = listener;

    }

    /**
     * The listener is dropped before dismissing, so onCancel fires once and no later callback
     * reaches that listener.
     */
    public void cancel() {
        
        if ( listener!= null ) {
            listener.onCancel();
            listener = null;
        }
        dismiss();
    }

    /**
     * hideLoading runs right after the fade starts, not when it ends. The dismiss listener and
     * dispose run in the end callback.
     */
    public void dismiss() {

        if (root != null && root.getAnimation() == null) {
            // The same 297 ms as the fade-in in show.
            int duration = 297;

            AnimationUtils.fadeoutView(root, duration, new AnimationAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                    dispose();
                }
            });
            hideLoading();
        }
    }

    /**
     * Unlike the exit dialog, root is cleared even when it has no parent.
     */
    private void dispose() {
        if (root != null) {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root );
            }
            root.setVisibility(View.INVISIBLE);
            root = null;
        }
    }

    /**
     * Only notifies the listener (true gives onPermit, false gives onDeny); it neither fades nor
     * removes the view.
     */
    private void dismiss(boolean permit) {
        if (listener != null) {
            if (permit) {
                listener.onPermit();
            } else {
                listener.onDeny();
            }
        }
    }

    /**
     * Only fades the view in and leaves visibility as it is. Resets the tap latch and logs
     * ANALYTICS_FOLLOW_TAG.
     */
    public void show() {
        final int duration = 297;
        
        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(alphaAnim);
        animSet.setDuration(duration);
        root.startAnimation(animSet);
    
        isClicked = false;
        
        TrackerUtil.trackPageView(ANALYTICS_FOLLOW_TAG);
    }

    /**
     * After the focused image's animation ends, hides that image and both buttons and starts the
     * spinner, then calls onPermit. The spinner keeps turning until dismiss hides it.
     */
    private void selectedYes() {
        final View v = root.findViewById(R.id.game_btn_follow_focused);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
                hideButton();
                showLoading();
                if (listener != null) {
                    listener.onPermit();
                }
            }
        });
    }

    private void selectedNo() {
        final View v = root.findViewById(R.id.game_btn_nofollow_focused);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
                hideButton();
                showLoading();
                if (listener != null) {
                    listener.onDeny();
                }
            }
        });
    }

    /**
     * Looks the buttons up each time, so after dispose has cleared root this does nothing.
     */
    private void hideButton() {
        if (root != null) {
            View yesBtn = root.findViewById(R.id.game_btn_follow);
            View noBtn = root.findViewById(R.id.game_btn_nofollow);

            yesBtn.setVisibility(View.INVISIBLE);
            noBtn.setVisibility(View.INVISIBLE);
        }
    } 
    
    /**
     * Pivots at the view's current centre and takes 1000 ms per turn, repeating without end. No
     * interpolator is set here, unlike the exit dialog's linear spinner.
     */
    private void showLoading() {
        if (root != null) {
            View view = root.findViewById(R.id.game_follow_loading);
            view.setVisibility(View.VISIBLE);
            int cx = view.getWidth();
            int cy = view.getHeight();

            RotateAnimation animation = new RotateAnimation(0, 360, cx / 2, cy / 2);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation);
            animationSet.setDuration(1000);
            animationSet.setRepeatCount(Animation.INFINITE);

            view.startAnimation(animationSet);
        }
    }

    private void hideLoading() {

        if (root != null) {
            View view = root.findViewById(R.id.game_follow_loading);
            view.setVisibility(View.INVISIBLE);
            view.clearAnimation();
        }
    }
    
    /**
     * onPermit comes from follow, onDeny from no-follow and close, and onCancel only from cancel.
     */
    public interface OnConfirmFollowDialogListener {

        /** 同意 */
        public void onPermit();

        /** 拒否 */
        public void onDeny();

        public void onCancel();

    }

}
