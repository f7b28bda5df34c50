/*
 * Shows a congratulations dialog whose editable message is sent directly or through Twitter, or
 * closed with a close button. The constructor does all setup: it inflates the layout into the
 * anchor, fills the text and its 140-minus-length counter, and wires the three buttons. show then
 * only fades the root in and re-enables taps. A shared isClicked flag lets one tap act at a time.
 * A send reads the current text, passes it to the listener and swaps the buttons for a spinner,
 * and startErrorAnim brings them back. dismiss fades the root out, reports onDismiss and then
 * removes the view.
 */
package jp.co.cyberagent.coinplaza.coinpusher.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.SoundObject;
import jp.co.cyberagent.common.util.TrackerUtil;

/**
 * CongratulationsDialog.
 */
public class CongratulationsDialog implements ConfirmPostDialog, CommonConstants {
    /** Root */
    private View root;
    /** SendListener */
    private OnConfirmSendDialogListener listener;
    /** Anchor */
    private final ViewGroup anchor;
    /** Post */
    private String post;
    /** IsClicked */
    private boolean isClicked;
    /** is hidden */
    private boolean isHidden;
    /** Dismiss Listener */
    private PopupWindow.OnDismissListener dismissListener;
    /** Sound Manager */
    private SoundManager sndMgr;

    /**
     * Constructor.
     * @param anchor view
     * @param post message
     */
    public CongratulationsDialog(final ViewGroup anchor, final String post) {
        super();
        this.anchor = anchor;
        // The layout is attached to the anchor immediately, so the dialog is already in the view
        // tree before show is called.
        setContentView(R.layout.game_tweet_dialog);
        final EditText text =
            (EditText) root
                .findViewById(R.id.game_tweet_edittext);
        text.setRawInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        text.setText(post);
        text.setTextSize(16.0f);
        // The watcher is added after setText, so the counter below is set by hand for the initial
        // text.
        text.addTextChangedListener(watcher);
        final TextView textview =
            (TextView) root
                .findViewById(R.id.game_tweet_textview);
        // post must be non-null, since its length is read here. Remaining characters out of 140: a
        // 30-character post shows 110, and the count goes negative past 140.
        textview.setText(String.valueOf(
            (140 - post.length())));

        final ImageView nowBtn =
            (ImageView) root
                .findViewById(R.id.game_btn_tweet_now_normal);
        nowBtn
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // isClicked is shared by all three buttons. It starts false and is cleared
                    // again by show, resume and the end of startErrorAnim.
                    if (!isClicked) {
                        isClicked = true;
                        playSE();
                        selectedNow();
                    }
                    }
                });
        final ImageView twitterBtn =
            (ImageView) root
                .findViewById(R.id.game_btn_tweet_twitter_normal);
        twitterBtn
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    if (!isClicked) {
                        isClicked = true;
                        playSE();
                        selectedTwitter();
                    }
                    }
                });
        final View closeBtn =
            root
                .findViewById(R.id.game_btn_close_sub_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (!isClicked) {
                    isClicked = true;
                    playSE();
                    final View v =
                        root.findViewById(R.id.game_btn_close_sub);
                    // The close image animates first, and when it ends onCancel is sent, then
                    // dismiss. Unlike cancel, this keeps the listener, so a later cancel call
                    // reports onCancel again.
                    AnimationUtils.selectAnimation(v, new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                            dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets{@link SoundManager}
     * @param sndMgr
     */
    public void setSoundManager(final SoundManager sndMgr) {
        this.sndMgr = sndMgr;
    }

    /**
     * Plays Sound
     */
    private void playSE() {
        // Plays the "tap" sound when the manager has one, then calls playAll. Without a manager
        // nothing plays.
        if (sndMgr != null) {
            SoundObject obj = sndMgr.get("tap");
            if (obj != null) {
                obj.play();
            }
            sndMgr.playAll();
        }
    }

    @Override
    public void hide() {
        // The view is removed just as in dismiss. Afterwards resume can only reset the flags,
        // because root is gone.
        isHidden = true;
        dismiss();
    }

    public boolean isHidden() {
        return isHidden;
    }

    @Override
    public void resume() {
        isHidden = false;
        isClicked = false;
        // hide() disposes the view, and then there is nothing left to show.
        if (root != null) {
            hideLoading();
            showButton();
        }
    }

    /**
     * TextWatcher.
     */
    private final TextWatcher watcher = new TextWatcher() {
        // Recounts after each edit using the same 140-minus-length rule as the constructor.
        public void afterTextChanged(final Editable s) {
            final TextView text =
                (TextView) root
                    .findViewById(R.id.game_tweet_textview);
            text.setText(String.valueOf(
                    (140 - s.toString().length())));
        }
        public void beforeTextChanged(final CharSequence s, final int start,
                                      final int count, final int after) {

        }
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {

        }
    };

    /**
     * setContentView.
     * @param root view
     */
    private void setContentView(final View root) {
        this.root = root;
        // Fill-parent in both directions, so the dialog covers the whole anchor.
        anchor.addView(root,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * setContentView.
     * @param layoutResID layoutResID
     */
    private void setContentView(final int layoutResID) {
        LayoutInflater inflater =
            (LayoutInflater) anchor.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout params come only from addView.
        setContentView(inflater.inflate(layoutResID, null));
    }

    public void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
       // Invoked at the end of the fade-out, before the view is removed.
       this.dismissListener = listener;
    }

    /**
     * setOnConfirmSendDialogListener{@link OnConfirmSendDialogListener}
     * @param listener OnConfirmSendDialogListPost listener
     */
    public void setOnConfirmSendDialogListener(
                                          final OnConfirmSendDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Cancel{@link OnConfirmSendDialogListener}
     */
    public void cancel() {
        // onCancel fires at once, before the fade-out starts. The listener is then dropped, so
        // each set listener hears it at most once, even if dismiss ignores the call.
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        // Ignored once disposed, or while root still has an animation attached, such as the 297 ms
        // fade-in. This keeps it to a single fade-out.
        if (root != null && root.getAnimation() == null) {
            InputMethodManager inputMethodManager =
                (InputMethodManager) root.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(root.getWindowToken(), 0);

            AnimationUtils.fadeoutView(root, 297, new AnimationAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // onDismiss runs before dispose, so root is still in its parent while the
                    // listener runs.
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                    dispose();
                }
            });
        }
    }

    /**
     * Remove Dialog.
     */
    private void dispose() {
        if (root != null) {
            ViewGroup vg = (ViewGroup) root.getParent();
            if (vg != null) {
                vg.removeView(root);
            }
            root.setVisibility(View.INVISIBLE);
            root = null;
        }
    }

    /**
     * Shows{@link ConfirmPostDialog}.
     */
    public void show() {
        // Assumes root is still present; after dismiss or hide it is null.
        View v = root;

        AlphaAnimation alphaAnime = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet anime = new AnimationSet(true);
        anime.addAnimation(alphaAnime);
        anime.setDuration(297);

        v.startAnimation(anime);

        // Taps are re-enabled on every show.
        isClicked = false;

        TrackerUtil.trackPageView(ANALYTICS_CONGRATULATIONS_TAG);
    }

    @Override
    public void startErrorAnim(final Animation.AnimationListener listener) {
        // There is no root check here, so this must be called before the dialog is disposed.
        hideLoading();
        final View view = root.findViewById(R.id.game_tweet_failed);
        final float hx = view.getMeasuredWidth();
        final float hy = view.getMeasuredHeight();
        // With the scale from 2 to 1, the image starts doubled and shifted left and up by half its
        // measured size, then settles over 500 ms. For a 200 by 80 image that shift is 100 and 40
        // pixels.
        final TranslateAnimation translate = new TranslateAnimation(-hx / 2, 0, -hy / 2, 0);
        final ScaleAnimation scale = new ScaleAnimation(2, 1, 2, 1);
        final AlphaAnimation alpha = new AlphaAnimation(0, 1);

        final AnimationSet as = new AnimationSet(true);
        as.addAnimation(scale);
        as.addAnimation(translate);
        as.addAnimation(alpha);
        as.setDuration(500);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(as);
        // Posted through the failure view itself. The fade-out begins 1500 ms from now, counting
        // the 500 ms zoom-in.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                final AlphaAnimation alpha = new AlphaAnimation(1, 0);
                alpha.setDuration(500);
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        // The buttons return and isClicked clears when the fade-out ends, so the
                        // user can retry.
                        view.setVisibility(View.INVISIBLE);
                        showButton();
                        isClicked = false;
                        // The caller's listener is optional here, unlike in ConfirmSendDialog.
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        if (listener != null) {
                            listener.onAnimationRepeat(animation);
                        }
                    }

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        if (listener != null) {
                            listener.onAnimationStart(animation);
                        }
                        hideLoading();
                    }
                });
                view.startAnimation(alpha);
             }
        }, 1500);
    }

    /**
     * Send now.
     */
    private void selectedNow() {
        final View v = root.findViewById(R.id.game_btn_send_now_on);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                v.setVisibility(View.INVISIBLE);
                final EditText text = (EditText) root.findViewById(R.id.game_tweet_edittext);
                // The edited text is read at this moment and stored in post, so the user's changes
                // are what gets sent.
                post = text.getText().toString();
                if (listener != null) {
                    listener.onSendNow(post);
                }
                // The listener is called before the buttons give way to the spinner, the reverse
                // of ConfirmSendDialog.
                hideButton();
                showLoading();
            }
        });
    }

    /**
     * Send Twitter.
     */
    private void selectedTwitter() {
        // Same flow as selectedNow, using the Twitter pressed image and onSendTwitter.
        final View v = root.findViewById(R.id.game_btn_tweet_twitter_on);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                v.setVisibility(View.INVISIBLE);
                final EditText text =
                    (EditText) root
                        .findViewById(R.id.game_tweet_edittext);
                post = text.getText().toString();
                if (listener != null) {
                    listener.onSendTwitter(post);
                }
                hideButton();
                showLoading();
            }
        });
    }

    /**
     * OnConfirmSendDialogListener.
     *
     */
    public interface OnConfirmSendDialogListener {

        /**
         * OnSendNow.
         * @param post is Post Text
         */
        void onSendNow(String post);

        /**
         * OnSendTwitter.
         * @param post is Post Text
         */
        void onSendTwitter(String post);

        /**
         * OnCancel.
         */
        void onCancel();
    }

    /**
     * Shows Buttons.
     */
    private void showButton() {
        // The buttons are looked up through root on every call, so root must still be present.
        final View v1 = root.findViewById(R.id.game_btn_tweet_now_normal);
        final View v2 = root.findViewById(R.id.game_btn_tweet_twitter_normal);
        v1.setVisibility(View.VISIBLE);
        v2.setVisibility(View.VISIBLE);
    }

    /**
     * Hides Buttons.
     */
    private void hideButton() {
        final View v1 = root.findViewById(R.id.game_btn_tweet_now_normal);
        final View v2 = root.findViewById(R.id.game_btn_tweet_twitter_normal);
        v1.setVisibility(View.INVISIBLE);
        v2.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows loading animation.
     */
    private void showLoading() {
         // The pivot is the view's current centre, or its top-left corner if it has not been laid
         // out. One turn takes 1000 ms and repeats until hideLoading.
         View v = root.findViewById(R.id.game_tweet_loading);
        v.setVisibility(View.VISIBLE);
        int w = v.getWidth();
        int h = v.getHeight();
        RotateAnimation rad = new RotateAnimation(0, 360, (w / 2), (h / 2));
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(rad);
        as.setDuration(1000);
        as.setInterpolator(new LinearInterpolator());
        as.setRepeatCount(Animation.INFINITE);
        v.startAnimation(as);
    }

    /**
     * Hides loading.
     */
    private void hideLoading() {
         // There is no root check here; resume checks root before calling it.
         View v = root.findViewById(R.id.game_tweet_loading);
        v.setVisibility(View.INVISIBLE);
        v.clearAnimation();
    }
}
