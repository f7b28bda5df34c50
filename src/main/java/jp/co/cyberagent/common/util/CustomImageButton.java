/*
 * An ImageView used as a button. A click shows the pressed image, may take a KeyLock, plays a
 * "tap" sound and runs a grow-then-shrink animation. The click listener fires when the grow
 * animation ends, not at click time. The end of the shrink animation restores the image and clears
 * isClicked, so taps made during the animation are ignored. A shared Switcher can veto clicks, and
 * through onSwitched it shows the pressed image on the chosen button and the normal image on the
 * others.
 */
package jp.co.cyberagent.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 効果音・拡大アニメーション付きの汎用ボタンクラス.
 *
 */
public class CustomImageButton extends ImageView
		implements Animation.AnimationListener, Switcher.OnSwitchedListener {

	/**
	 * ButtonのOnClickListener.
	 *
	 */
	public interface OnButtonClickListener {
		/**
		 * Called once for each accepted click, after the grow animation ends.
		 */
		public void onClick(CustomImageButton button);
	}

	/** 有効・無効フラグ. */
	private boolean isEnabled 					= 	true;

	/** 画像ファイル：OFF. */
	private int imageOffClickRes;
	/** 画像ファイル：通常. */
	private int imageNormalRes;
	/** 画像ファイル：ON. */
	private int imageOnClickRes;

	/** クリック中か否か. */
	private boolean isClicked					=	false;

	/** 拡大アニメーション. */
	private AnimationSet largerAnim;
	/** 縮小アニメーション. */
	private AnimationSet smallerAnim;
	/** 押下時ロック. */
	private KeyLock keyLock						=	null;

	/** リスナー. */
	private OnButtonClickListener mOnButtonClickListener;

	/** 効果音クラス. */
	private SoundManager sndMgr;

	/** 押下時アニメーションの有効・無効. */
	private boolean isEnabledPushAnimation		=	true;

	/** ボタン間の排他的な切り替えを制御する機構 */
	private Switcher switcher					=	null;

	/**
	 * 拡大アニメーションのスケール指定値
	 */
	private float largeAnimationScale			=	1.1F;

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 *            コンテキストインスタンス
	 */
	public CustomImageButton(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 *            コンテキストインスタンス
	 * @param attrs
	 *            属性値
	 */
	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are matched by bare name only; a value that is not a resource reference is
		// read as 0.
		for (int i=0; i<attrs.getAttributeCount(); i++) {
		    String name = attrs.getAttributeName(i);
		    if (name.equals("srcImgOn")) {
		    	imageOnClickRes = attrs.getAttributeResourceValue(i, 0);
		    } else if (name.equals("srcImgOff")) {
		    	imageOffClickRes = attrs.getAttributeResourceValue(i, 0);
		    } else if (name.equals("srcImgNormal")) {
		    	imageNormalRes = attrs.getAttributeResourceValue(i, 0);
		    }
		}
	}

	@Override
	public boolean performClick() {
		// The Switcher is consulted before the enabled and in-progress checks, so doSwitch runs
		// even when the rest of the click is then skipped.
		if (hasSwitcher()) {
			if (!switcher.isSwitchable(this)) {
				return false;
			}
			switcher.doSwitch(this);
		}

		// 無効状態であれば何もしない.
		if (!isEnabled) {
			// A disabled button swallows the click and reports it as handled.
			return true;
		}

		// クリック中であれば何もしない.
		if (this.isClicked) {
			// A second tap during the animation is ignored until onAnimationEnd clears isClicked.
			return true;
		}
		// クリック中フラグを立てる.
		this.isClicked = true;
		// アクティブ画像をセットする.
		setImageResource(imageOnClickRes);

		// キーロック機構がある場合はロックを取得する.
		if (keyLock != null) {
			// すでにロック中の場合は処理しない (押下状態を戻し、次のタップを受け付ける).
			if (keyLock.isLocked()) {
				// If the lock is already held, the pressed state is undone so a later tap can
				// retry, and the click is reported as not handled.
				isClicked = false;
				setImageResource(this.imageNormalRes);
				return false;
			}
			// ロックを取得
			keyLock.lock(this);
		}

		// クリック時に拡大・縮小アニメーションを行う
		float w = this.getWidth();
		float h = this.getHeight();
		float s = this.largeAnimationScale;
		// ScaleAnimation without a pivot grows from the top-left corner, so this shift keeps the
		// growth centred. With w=100 and s=1.1, the view shifts -5 px while growing 10 px, which
		// is 5 px on each side.
		Animation trans = new TranslateAnimation(0f, (1f - s) * w / 2f, 0f, (1f - s) * h / 2f);
		Animation scale = new ScaleAnimation(1f, s, 1f, s);
		largerAnim = new AnimationSet(false);
		largerAnim.addAnimation(trans);
		largerAnim.addAnimation(scale);
		// Each phase lasts 200 ms: the listener fires after about 200 ms, and new taps are
		// accepted after about 400 ms.
		largerAnim.setDuration(200);
		largerAnim.setAnimationListener(this);

		// Mirror of the grow animation, from the shifted, scaled state back to offset 0 and scale
		// 1.
		trans = new TranslateAnimation((1f - s) * w / 2f, 0f, (1f - s) * h / 2f, 0f);
		scale = new ScaleAnimation(s, 1f, s, 1f);
		smallerAnim = new AnimationSet(false);
		smallerAnim.addAnimation(trans);
		smallerAnim.addAnimation(scale);
		smallerAnim.setDuration(200);
		smallerAnim.setAnimationListener(this);

		// 拡大アニメーションを開始する. 以降の処理は onAnimationEnd で行う
		startAnimation(largerAnim);

		// 効果音をセットする.
		if (sndMgr != null) {
			// Sound plays only if a SoundManager is set and it holds an entry named "tap".
			SoundObject obj = this.sndMgr.get("tap");
			if (obj != null) {
				obj.play();
				this.sndMgr.playAll();
			}
		}
		// super.performClick runs any standard OnClickListener at once, before the custom listener
		// fires.
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 押下時イメージリソースの設定.
	 * @param imageOnClickResourceId
	 */
	public void setImageOnClickResourceId(int imageOnClickResourceId) {
		this.imageOnClickRes = imageOnClickResourceId;
	}

	/**
	 * 押下時イメージリソースの取得.
	 * @return
	 */
	public int getImageOnClickResourceId() {
		return imageOnClickRes;
	}

	/**
	 * ボタンを無効にする.
	 */
	public void disable() {
		isEnabled = false;
		// performClick checks isEnabled itself, so a disabled button ignores clicks even if it is
		// made clickable again.
		setImageResource(this.imageOffClickRes);
		setClickable(false);
	}

	/**
	 * ボタンを有効にする.
	 */
	public void enable() {
		isEnabled = true;
		setImageResource(this.imageNormalRes);
		setClickable(true);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// nop.
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// 拡大アニメーションが終了した場合は縮小アニメーションに切り替える.
		if (animation == largerAnim) {

			// アニメーション終了後に縮小アニメーションを実行する.
			startAnimation(smallerAnim);

			if (mOnButtonClickListener != null) {
				mOnButtonClickListener.onClick(this);
			}

		// 縮小アニメーションが終了した際はタップ可能状態にする.
		} else if (animation == smallerAnim) {

			// An enabled button with a Switcher keeps whatever image onSwitched last set.
			if (isEnabled) {
				// スイッチャーがない場合は通常画像に戻す.
				if (!hasSwitcher()) {
					setImageResource(this.imageNormalRes);
				}
			} else {
				// 無効状態の画像にする.
				setImageResource(this.imageOffClickRes);
			}

			// クリック中フラグを戻す.
			isClicked = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// nop.
	}

	/**
	 * 押下時イベントのリスナーをセットする.
	 *
	 * @param listener
	 *            リスナー
	 */
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.mOnButtonClickListener = listener;
	}

	/**
	 * 効果音クラスを設定する.
	 * @param sndMgr
	 */
	public void setSoundManager(SoundManager sndMgr) {
		this.sndMgr = sndMgr;
	}

	/**
	 * 効果音クラスを取得する.
	 * @return
	 */
	public SoundManager getSoundManager() {
		return this.sndMgr;
	}

	/**
	 * キーロックインスタンスを設定する. null が渡された場合キーロックが解除される<br>
	 * 外部から押下中フラグの制御を行う場合に利用する.
	 *
	 * @param keyLock
	 */
	public void setKeyLock(KeyLock keyLock) {
		this.keyLock = keyLock;
	}

	/**
	 * キーロックインスタンスを取得する.<br>
	 * Buttonがキーロック機構をもっているかを外部から判断する場合に利用する.
	 * @return
	 */
	public KeyLock getKeyLock() {
		return this.keyLock;
	}

	/**
	 * キーロック機構をもっている場合にロックを解除する.
	 */
	public void releaseKeyLock() {
		//	ロックを解除
		if (keyLock != null) {
			// Nothing else in this class unlocks, so a lock taken in performClick stays held until
			// this is called.
			keyLock.unlock(this);
		}

	}

	/**
	 * 拡大・縮小のアニメーションが有効か否かを取得する.
	 * @return
	 */
	public boolean isEnabledPushAnimation() {
		return isEnabledPushAnimation;
	}

	/**
	 * 拡大・縮小のアニメーション有効・無効をセットする.
	 * @param isEnabledPushAnimation
	 */
	public void setEnabledPushAnimation(boolean isEnabledPushAnimation) {
		this.isEnabledPushAnimation = isEnabledPushAnimation;
	}

	public Switcher getSwitcher() {
		return switcher;
	}

	public void setSwitcher(Switcher switcher) {
		this.switcher = switcher;
		// Registers this button for onSwitched calls, so the Switcher can update its image.
		this.switcher.registListener(this);
	}

	public boolean hasSwitcher() {
		return this.switcher != null;
	}

	/**
	 * フォーカス時のスケール値を取得する
	 * @return
	 */
	public float getFocusAnimationScale() {
		return this.largeAnimationScale;
	}

	/**
	 * フォーカス時のスケール値を指定する
	 * @param scale
	 */
	public void setFocusAnimationScale(float scale) {
		this.largeAnimationScale = scale;
	}

	@Override
	public void onSwitched(Object switchee) {
		// Only the button the Switcher selected shows the pressed image; every other registered
		// button goes back to normal.
		if (switchee != this) {
			setImageResource(this.imageNormalRes);
		} else {
			setImageResource(this.imageOnClickRes);
		}
	}
}
