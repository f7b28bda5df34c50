/*
 * Shows a send dialog inside the layout where the player posts a coin-count message directly or
 * through Twitter, or closes it. The constructor inflates the layout straight into the anchor.
 * setGetCoin fills the editable text and its 140-minus-length counter. show wires the buttons, can
 * start in the loading state, and fades the root in. A shared isClicked flag lets one button act
 * until show, resume or the error animation clears it. A send swaps the buttons for a spinner and
 * hands the edited text to the listener. dismiss fades the root out, removes it and reports
 * onDismiss, plus onCancel when cancel started it.
 */
package jp.co.cyberagent.coinplaza.coinpusher.dialog;

import android.content.Context;
import android.os.Handler;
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
 * Confirm the PostCoin Dialog.
 */
public class ConfirmSendDialog implements ConfirmPostDialog, CommonConstants {

    /** Root{@link View} */
    private View root;
    /** listener to be commanded{@link OnConfirmSendDialogListener} */
    private OnConfirmSendDialogListener sendListener;
    /** A {@link View} to be anchor */
    private final ViewGroup anchor;
    /** Send now Button */
    private ImageView nowBtn;
    /** Send Twitter Button */
    private ImageView twitterBtn;
    /** The button is clicked */
    private boolean isClicked;
    /** Post String */
    private String post;
    /** is canceled */
    private boolean isCanceled;
    /** is hidden */
    private boolean isHidden;
    /** is showing loadingView */
    private boolean isLoading;
    /** Dismiss Listener */
    private PopupWindow.OnDismissListener dismissListener;
    /** Sound Manager */
    private SoundManager sndMgr;

    /**
     * Constructor.
     * @param anchor A {@link ViewGroup} to be anchor
     */
    public ConfirmSendDialog(final ViewGroup anchor) {
        super();
        // The layout is inflated and attached to the anchor here, before show is called. show only
        // wires and fades it in, so setGetCoin can run in between.
        this.anchor = anchor;
        setContentView(R.layout.game_send_dialog);
    }

    /**
     * Sets{@link SoundManager}
     * @param sndMgr
     */
    public void setSoundManager(final SoundManager sndMgr) {
        this.sndMgr = sndMgr;
    }

    /**
     * Cancel
     */
    public void cancel() {
        // The flag makes the end-of-fade callback in dismiss send onCancel. preShow clears it
        // again on the next show.
        isCanceled = true;
        dismiss();
    }

    /**
     * Plays Sound
     */
    private void playSE() {
        // Without a SoundManager the tap is silent. Otherwise the "tap" sound is played when
        // registered, and then playAll is called on the manager.
        if (sndMgr != null) {
            SoundObject obj = sndMgr.get("tap");
            if (obj != null) {
                obj.play();
            }
            sndMgr.playAll();
        }
    }

    /**
     * Prepare
     */
    private void preShow() {
        isCanceled = false;
        // The button fields are looked up on each show, so hideButton, showButton and resume work
        // only after show has run at least once.
        nowBtn =
            (ImageView) root
                .findViewById(R.id.game_btn_send_now_normal);
        nowBtn
            .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        // isClicked is shared by all three buttons, so the first
                                        // tap blocks the others. It stays set until show, resume
                                        // or the end of startErrorAnim resets it.
                                        if (!isClicked) {
                                        isClicked = true;
                                        playSE();
                                        selectedNow();
                                    }
                                    }
                                });
        twitterBtn =
            (ImageView) root
                .findViewById(R.id.game_btn_send_twitter_normal);
        twitterBtn
            .setOnClickListener(new View.OnClickListener() {
                                    @Override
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
                    // The pressed image plays its select animation first, and cancel runs only
                    // when it ends. cancel goes through dismiss and so reports onCancel.
                    final View v =
                        root.findViewById(R.id.game_btn_close_sub);
                    AnimationUtils.selectAnimation(v,
                        new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                cancel();
                            }
                        });
                }
            }
        });
        // The flag is reset last so each showing accepts its first tap, even if a tap from an
        // earlier showing left it set.
        isClicked = false;
    }

    /**
     * Sets the content view{@link View}
     * @param root is{@link View}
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
     * Sets the content view from Resources
     * @param layoutResID is Layout ID
     */
    private void setContentView(final int layoutResID) {
        LayoutInflater inflater =
            (LayoutInflater) anchor.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout params come only from the addView call above.
        setContentView(inflater.inflate(layoutResID, null));
    }

    public void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
        // Runs when the fade-out in dismiss ends, after the root has already been removed.
        this.dismissListener = listener;
    }

    /**
     * SetsConfirmSendDialogListener{@link OnConfirmSendDialogListener}
     * @param listener is{@link OnConfirmSendDialogListener}
     */
    public void setOnConfirmSendDialogListener(
        final OnConfirmSendDialogListener listener) {
        // dismiss drops this listener after delivering onCancel, so a later cancel reports nothing
        // unless the listener is set again.
        this.sendListener = listener;
    }

    @Override
    public void dismiss() {
        // Ignored when already disposed, or while root still has an animation attached, such as
        // the 297 ms fade-in from show or a running fade-out. This keeps repeated calls to a
        // single fade-out.
        if (root != null && root.getAnimation() == null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes any soft keyboard the edit field opened before the view goes away.
            inputMethodManager.hideSoftInputFromWindow(root.getWindowToken(), 0);

            AnimationUtils.fadeoutView(root, 297, new AnimationAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // dispose runs first, so root is already null when the dismiss and cancel
                    // listeners run.
                    dispose();
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                    // onCancel is sent only when cancel started the dismissal. hide and a plain
                    // dismiss report only onDismiss.
                    if (isCanceled && sendListener != null) {
                        sendListener.onCancel();
                        sendListener = null;
                    }
                }
            });
            // This runs right after the fade-out starts, while root is still present, so the
            // spinner stops before the view is removed.
            hideLoading();
        }
    }

    /**
     * Removes Dialog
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

    @Override
    public void hide() {
        // The view is removed like any other dismissal. isHidden only records that it went away
        // through hide, until resume clears it.
        isHidden = true;
        dismiss();
    }

    @Override
    public void resume() {
        // Works on the button fields kept from the last show. hideLoading does nothing once root
        // has been disposed.
        isHidden = false;
        isClicked = false;
        hideLoading();
        twitterBtn.setVisibility(View.VISIBLE);
        nowBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows dialog
     */
    public void show() {
        // preShow also clears isCanceled and isClicked, so each showing starts fresh.
        preShow();
        // After setLoading(true), the dialog opens with the spinner in place of the buttons.
        if (isLoading) {
            hideButton();
            showLoading();
        }
        View v = root;

        AlphaAnimation alphaAnime = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet anime = new AnimationSet(true);
        anime.addAnimation(alphaAnime);
        anime.setDuration(297);

        // The fade-in stays attached to root while it runs, and dismiss ignores calls during those
        // 297 ms.
        v.startAnimation(anime);
        TrackerUtil.trackPageView(ANALYTICS_CONTRIBUTE_TAG);
    }

    /**
     * Sets the coins obtained in this play
     * @param num is the number of coins
     */
    public void setGetCoin(final int num) {
        // Needs root, so call it after construction and before the dialog is dismissed.
        final EditText text =
            (EditText) root
                .findViewById(R.id.game_send_edittext);

        // The message is the coin count followed by the resource text. For example, 25 and a
        // 12-character suffix give a 14-character post.
        post =
            String.valueOf(num)
                + anchor.getContext().getResources()
                    .getString(R.string.game_send_text);

        // setRawInputType changes only what the keyboard is told, here the multi-line flag, and
        // keeps the field's existing key handling.
        text.setRawInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        text.setText(post);
        text.setTextSize(16.0f);
        // The watcher is added after setText, so the initial text does not trigger it. The counter
        // is set directly below instead.
        text.addTextChangedListener(watcher);

        final TextView textview =
            (TextView) root
                .findViewById(R.id.game_send_textview);

        // Remaining characters out of 140: the 14-character post above shows 126. The value goes
        // negative once the text exceeds 140, since nothing clamps it.
        textview.setText(String.valueOf(
            (140 - post.length())));

    }

    /**
     * Plays failed Animation
     * Restores normal state to let user retry later
     */
    @Override
    public void startErrorAnim(final Animation.AnimationListener listener) {
        // Does nothing once the dialog has been disposed.
        if (root != null) {
            hideLoading();
            final View view = root.findViewById(R.id.game_send_failed);
            // Measured size of the failure image. It is zero if the image has not been measured
            // yet, which removes the offset.
            final float hx = view.getMeasuredWidth();
            final float hy = view.getMeasuredHeight();
            // With the scale from 2 to 1, the image starts doubled and shifted left and up by half
            // its size, then settles into place over 500 ms. For a 200 by 80 image that shift is
            // 100 and 40 pixels.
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
            // The Handler binds to the calling thread's Looper, so this must be called from a
            // thread that has one, normally the UI thread.
            Handler handler = new Handler();
            // The failure image stays up for 1500 ms from now, which includes the 500 ms zoom-in,
            // then fades out over 500 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final AlphaAnimation alpha = new AlphaAnimation(1, 0);
                    alpha.setDuration(500);
                    alpha.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // When the fade-out ends, the buttons return and isClicked is cleared
                            // so the user can send again. The caller's listener is told last.
                            view.setVisibility(View.INVISIBLE);
                            showButton();
                            isClicked = false;
                            listener.onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                            listener.onAnimationRepeat(animation);
                        }

                        @Override
                        public void onAnimationStart(final Animation animation) {
                            listener.onAnimationStart(animation);
                            hideLoading();
                        }
                    });
                    view.startAnimation(alpha);
                }
            }, 1500);
        }
    }

    /**
     * Handles the send-now button and passes the post text to the listener.
     */
    private void selectedNow() {
        // The pressed image plays its select animation, and the tap is acted on only when that
        // animation ends.
        final View v = root.findViewById(R.id.game_btn_send_now_on);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                v.setVisibility(View.INVISIBLE);
                // The buttons give way to the spinner before the listener is called. A listener
                // that fails at once can call startErrorAnim, which restores them.
                hideButton();
                showLoading();
                if (sendListener != null) {
                    EditText text =
                        (EditText) root
                        .findViewById(R.id.game_send_edittext);
                    // The text is read from the field at this moment, so the user's edits are sent
                    // rather than the post built in setGetCoin.
                    sendListener.onSendNow(text.getText().toString());
                }
            }
        });
    }

    /**
     * Handles the Twitter button and passes the post text to the listener.
     */
    private void selectedTwitter() {
        // Same flow as selectedNow, using the Twitter pressed image and onSendTwitter.
        final View v = root.findViewById(R.id.game_btn_send_twitter_on);
        AnimationUtils.selectAnimation(v, new AnimationAdapter() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                v.setVisibility(View.INVISIBLE);
                hideButton();
                showLoading();
                if (sendListener != null) {
                    EditText text =
                        (EditText) root
                            .findViewById(R.id.game_send_edittext);
                    sendListener
                        .onSendTwitter(text.getText().toString());
                }
            }
        });
    }


    /** The TextWatcher to count the number of characters. */
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void afterTextChanged(final Editable s) {
            // Recomputed after each edit from the whole text, using the same 140-minus-length rule
            // as setGetCoin.
            final TextView text =
                    (TextView) root
                        .findViewById(R.id.game_send_textview);
            text.setText(String.valueOf(
                    (140 - s.toString().length())));
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                                      final int count, final int after) {
            // Left blank do not do anything.
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {
            // Left blank do not do anything.
        }
    };


    /**
     * OnConfirmSendDialog Listener
     *
     */
    public interface OnConfirmSendDialogListener {

        /**
         * OnSendNow
         * @param post is Post Text
         */
        void onSendNow(String post);

        /**
         * OnSendTwitter
         * @param post is Post Text
         */
        void onSendTwitter(String post);

        /**
         * OnCancel
         */
        void onCancel();
    }
    /**
     * hides the buttons it`s be clicked.
     */
    private void hideButton() {
        // Uses the button fields set by preShow, so show must have run first.
        twitterBtn.setVisibility(View.INVISIBLE);
        nowBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows buttons
     */
    private void showButton() {
        twitterBtn.setVisibility(View.VISIBLE);
        nowBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows loading icon
     */
    private void showLoading() {
        // The rotation pivots on the view's current centre. Before layout its size is zero, so it
        // pivots on the top-left corner. One turn takes 6000 ms and repeats until hideLoading
        // clears it.
        View v = root.findViewById(R.id.game_send_loading);
        v.setVisibility(View.VISIBLE);
        int w = v.getWidth();
        int h = v.getHeight();
        RotateAnimation rad = new RotateAnimation(0, 360, (w / 2), (h / 2));
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(rad);
        as.setDuration(6000);
        as.setInterpolator(new LinearInterpolator());
        as.setRepeatCount(Animation.INFINITE);
        v.startAnimation(as);
    }

    /**
     * Hides loading icon
     */
    private void hideLoading() {
        // The root check lets resume and the error-animation callbacks call this after dispose.
        if (root != null) {
            View v = root.findViewById(R.id.game_send_loading);
            v.setVisibility(View.INVISIBLE);
            v.clearAnimation();
        }
    }

    /**
     * return if the dialog is hidden
     * @return boolean
     */
    public boolean isHidden() {
        // Set by hide and cleared only by resume; show leaves it unchanged.
        return isHidden;
    }

    public void setLoading(boolean isLoading) {
        // Only show reads this, and opens in the loading state when it is true. Nothing in this
        // class resets it.
        this.isLoading = isLoading;
    }
}
