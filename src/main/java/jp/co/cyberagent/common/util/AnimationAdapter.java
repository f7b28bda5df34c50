/*
 * Implements all three AnimationListener callbacks as empty methods, so subclasses override only
 * those they need.
 */
package jp.co.cyberagent.common.util;

import android.view.animation.Animation;

/**
 * 何もしない AnimationListener. 必要なメソッドだけをオーバーライドして使う.
 */
public class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
