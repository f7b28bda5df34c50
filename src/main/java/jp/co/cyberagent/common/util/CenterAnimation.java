/*
 * Shows a layout over a root ViewGroup: the constructor attaches it, start fades and zooms it in
 * over 250 ms, holds it, then fades it out over 500 ms and removes it. An optional KeyLock is
 * locked for the whole run, and a key event through sendEvent cuts the run short by disposing at
 * once.
 */
package jp.co.cyberagent.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import jp.co.cyberagent.common.R;

public class CenterAnimation implements KeyLock.Callback {

	private Context context;
	private View layout;

	private AnimationListener listener;
	private ViewGroup root;
	private KeyLock lock;

	public static class AnimationListener {
		public void onAnimationStart() {
		}

		public void onAnimationEnd() {
		}
	}

	public CenterAnimation(ViewGroup root, View layout) {
		this.root = root;
		this.context = root.getContext();
		this.layout = layout;
		root.addView(layout);
	}

	// -----------------------------------------------------------------------------------------------
	// public methods
	// -----------------------------------------------------------------------------------------------
	public void start() {
		if (lock != null) {
			lock.lock(this);
		}
		Animation zoom = android.view.animation.AnimationUtils.loadAnimation(context,
				R.anim.zoom);
		AlphaAnimation in = new AlphaAnimation(0f, 1f);
		// Passing false lets each child keep its own interpolator, while setDuration below still
		// gives both children 250 ms.
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(in);
		set.addAnimation(zoom);
		set.setDuration(250);

		if (layout != null) {
			layout.startAnimation(set);
		}
		if (listener != null) {
			listener.onAnimationStart();
		}

		// The 2500 ms delay is counted from start, so the layout stays fully shown for about 2250
		// ms after the 250 ms entrance.
		root.postDelayed(new Runnable() {
			@Override
			public void run() {
				final AlphaAnimation out = new AlphaAnimation(1F, 0f);
				out.setDuration(500);
				out.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						dispose();
					}
				});
				// After sendEvent has disposed, layout is null here, so both the fade-out and a
				// second dispose are skipped.
				if (layout != null) {
					layout.startAnimation(out);
				}
			}
		}, 2500);
	}

	private void dispose() {
		if (root != null) {
			if (layout != null) {
				root.removeView(layout);
			}
		}
		// Clearing layout is what tells the delayed runnable in start that the animation has
		// already finished.
		if (layout != null) {
			layout = null;
		}
		if (listener != null) {
			listener.onAnimationEnd();
		}
		if (lock != null) {
			lock.unregisterListener(this);
			lock.unlock(this);
		}
	}

	public void setAnimationListener(AnimationListener listener) {
		this.listener = listener;
	}

	// -----------------------------------------------------------------------------------------------
	// KeyLock.Callback
	// -----------------------------------------------------------------------------------------------
	public void setKeyLock(KeyLock lock) {
		this.lock = lock;
		this.lock.registerListener(this);
	}

	private boolean isEnableKeyCallback = true;

	public void setEnableKeyCallback(boolean isEnable) {
		isEnableKeyCallback = isEnable;
	}

	@Override
	public void sendEvent() {
		// When disabled, key events leave the animation to run its full course.
		if (!isEnableKeyCallback) {
			return;
		}

		if (layout != null) {
			layout.clearAnimation();
		}
		dispose();
	}
}
