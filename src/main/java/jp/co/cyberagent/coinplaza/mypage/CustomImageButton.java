/*
 * A tappable image view that shows a pressed, disabled or normal image and plays a
 * grow-then-shrink animation on each accepted click. Image IDs come from layout attributes or from
 * setters. performClick turns away a disabled button, a repeat tap and a held KeyLock, then starts
 * the enlarge set. onAnimationEnd chains that set into the shrink set and notifies the
 * OnButtonClickListener, and the shrink end restores the image and clears isClicked. An optional
 * SoundManager plays the tap sound, and the KeyLock taken on click is unlocked by this class only
 * in releaseKeyLock.
 */
package jp.co.cyberagent.coinplaza.mypage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import jp.co.cyberagent.common.util.KeyLock;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.SoundObject;

/**
 * クリック時に拡大・縮小アニメーションするボタンクラス.<br>
 * 
 * レイアウトXMLの属性 srcImgOn / srcImgOff / srcImgNormal で
 * 押下時・無効時・通常時の画像リソースを指定する.<br>
 */
public class CustomImageButton extends ImageView implements Animation.AnimationListener {

    /**
     * Both sets are rebuilt on every accepted click, and onAnimationEnd compares against them by
     * identity to tell the enlarge phase from the shrink phase.
     */
    private AnimationSet largerAnim;
    private AnimationSet smallerAnim;

    private boolean isEnabled = true;
    /**
     * True from the moment a click is accepted until the shrink animation ends; while set, further
     * clicks are swallowed.
     */
    private boolean isClicked = false;

    /**
     * These stay 0 when the matching attribute is absent and no setter is called.
     */
    private int imageOnClickRes;
    private int imageOffClickRes;
    private int imageNormalRes;

    private SoundManager sndMgr;
    private KeyLock keyLock = null;

    /**
     * コンストラクタ.<br>
     */
    public CustomImageButton(Context context) {
        super(context);
    }

    /**
     * コンストラクタ.<br>
     */
    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read image resource IDs from layout attributes
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String s = attrs.getAttributeName(i);
            if (s.equals("srcImgOn")) {
                imageOnClickRes = attrs.getAttributeResourceValue(i, 0);
            } else if (s.equals("srcImgOff")) {
                imageOffClickRes = attrs.getAttributeResourceValue(i, 0);
            } else if (s.equals("srcImgNormal")) {
                imageNormalRes = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    /* (非 Javadoc)
     * @see android.widget.ImageView#performClick()
     */
    @Override
    public boolean performClick() {
        // Returning without calling super means no standard OnClickListener fires for a disabled
        // button, even when performClick is called from code.
        if (!isEnabled) {
            // Disabled state
            return true;
        }

        // A tap during the running animation returns true and does nothing else, so one press
        // yields one animation and one listener call.
        if (isClicked) {
            // Double Tap
            return true;
        }
        isClicked = true;
        // Set pressed image resource
        this.setImageResource(imageOnClickRes);
        
        // When another holder has the lock, the pressed image and flag are rolled back and false
        // is returned, so no animation, sound or listener runs.
        if(keyLock != null) {
            if(keyLock.isLocked()) {
                isClicked = false;
                this.setImageResource(imageNormalRes);
                return false;
            }
            // The button passes itself as lock owner; releaseKeyLock unlocks with the same owner.
            keyLock.lock(this);
        }
        
        // The size is read at click time so the offsets match the current layout.
        float w = this.getWidth();
        float h = this.getHeight();
        // Create animations
        Animation middle = new TranslateAnimation(0.0f,
                -(1.1f - 1.0f) * w / 2, 0.0f,
                -(1.1f - 1.0f) * h / 2);
        Animation larger = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f);
        // With false each child keeps its own interpolator; setDuration on the set applies the 200
        // ms to both children.
        largerAnim = new AnimationSet(false);
        largerAnim.addAnimation(middle);
        largerAnim.addAnimation(larger);
        largerAnim.setDuration(200);
        largerAnim.setAnimationListener(this);

        // The exact reverse of the enlarge set, moving from the shifted, 1.1x state back to the
        // original position and size.
        Animation middle2 = new TranslateAnimation(-(1.1f - 1.0f) * w / 2,
                0.0f, -(1.1f - 1.0f) * h / 2, 0.0f);
        Animation smaller = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f);
        smallerAnim = new AnimationSet(false);
        smallerAnim.addAnimation(middle2);
        smallerAnim.addAnimation(smaller);
        smallerAnim.setDuration(200);
        smallerAnim.setAnimationListener(this);

        // Start animation
        this.startAnimation(largerAnim);
        
        // Play tap sound
		if(sndMgr != null) {
			SoundObject obj = sndMgr.get("tap");
			if(obj != null) {
				obj.play();
				sndMgr.playAll();
			}
		}

        // The standard OnClickListener therefore fires at once, while the OnButtonClickListener
        // waits about 200 ms for the enlarge phase to end.
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Set OnClick image resource ID.<br>
     */
    public void setImageOnClickResourceId(int imageOnClickResourceId) {
        this.imageOnClickRes = imageOnClickResourceId;
    }

    /**
     * Get OnClick image resource ID.<br>
     */
    public int getImageOnClickResourceId() {
        return this.imageOnClickRes;
    }

    /**
     * Disable button.<br>
     */
    public void disable() {
        // Setting the flag as well as clickability also blocks performClick when it is called from
        // code.
        isEnabled = false;
        this.setImageResource(imageOffClickRes);
        this.setClickable(false);
    }

    /**
     * Enable button.<br>
     */
    public void enable() {
        isEnabled = true;
        this.setImageResource(imageNormalRes);
        this.setClickable(true);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.view.animation.Animation.AnimationListener#onAnimationStart(android
     * .view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation) {
        // Do nothing
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Any other animation ending on this view matches neither branch and is ignored.
        if (animation == largerAnim) {
            this.startAnimation(smallerAnim);

            // The custom listener is notified after the enlarge phase, while the shrink phase is
            // already running.
            if (mOnButtonClickListener != null) {
                mOnButtonClickListener.onClick(this);
            }
        } else if (animation == smallerAnim) {
            // Finish animation
            if (isEnabled) {
                this.setImageResource(imageNormalRes);
            } else {
                this.setImageResource(imageOffClickRes);
            }
            // This is the only place the flag is cleared, so no new click is accepted until the
            // shrink phase reports its end.
            isClicked = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Do nothing
    }

    /**
     * ボタンクリックリスナーイベント.<br>
     * 
     */
    public static interface OnButtonClickListener {
        /**
         * クリックイベント.<br>
         */
        public void onClick(CustomImageButton view);
    }

    /**
     * When null, the enlarge phase ends without any notification.
     */
    private OnButtonClickListener mOnButtonClickListener;

    /**
     * ボタンクリックリスナーイベント.<br>
     * 
     * @param l
     */
    public void setOnButtonClickListener(OnButtonClickListener l) {
        mOnButtonClickListener = l;
    }
    
    /**
     * SoundManagerを設定する.<br>
     * 
     * ボタンクリック音を鳴らす場合利用する.<br>
     * 
     * @param sndMgr SoundManager
     */
    public void setSoundManager(SoundManager sndMgr) {
    	this.sndMgr = sndMgr;
    }
    
    /**
     * SoundManagerを取得する.<br>
     * 
     * SoundManagerが設定されていない場合はnullを返す.<br>
     * 
     * @return SoundManager
     */
    public SoundManager getSoundManager() {
    	return this.sndMgr;
    }
    
    /**
     * Set KeyLock.<br>
     * @param keyLock
     */
    public void setKeyLock(KeyLock keyLock) {
        this.keyLock = keyLock;
    }
    
    /**
     * Get KeyLock.<br>
     * @return KeyLock
     */
    public KeyLock getKeyLock() {
        return this.keyLock;
    }
    
    /**
     * Release KeyLock.<br>
     */
    public void releaseKeyLock() {
        // Without a lock nothing happens; otherwise it unlocks with this button as the owner
        // passed to lock.
        if(this.keyLock != null) {
            keyLock.unlock(this);
        }
    }
}
