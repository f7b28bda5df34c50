/*
 * Plays a queue of AnimationData entries one after another on a single View. start resets the
 * position and calls next, which runs or delays the current entry and then advances index; each
 * entry's end callback either starts the following entry or, after the last, reports completion.
 * setView must be called before start, since delays and animations both go through the view.
 */
package jp.co.cyberagent.common.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

public class AnimationList {
	public static final int TYPE_LINEAR = 0;
	public static final int TYPE_EASING_IN = 1;
	public static final int TYPE_EASING_OUT = 2;
	/**
	 * Sentinel for an unset field; any value equal to it, even a real Float.MIN_VALUE, is treated
	 * as missing.
	 */
	public static final float NO_DATA = Float.MIN_VALUE;

	private ArrayList<AnimationData> list;
	private OnAnimationListener listener;
	private View v;
	private int index;

	public static abstract class OnAnimationListener {
		public void onAnimationEnd(int index) {
		}

		public void onAnimationAllEnd() {
		}
	}

	public static class AnimationData {
		public float fromX = NO_DATA;
		public float fromY = NO_DATA;

		public float toX = NO_DATA;
		public float toY = NO_DATA;

		public float fromScale = NO_DATA;
		public float toScale = NO_DATA;

		public float fromAlpha = NO_DATA;
		public float toAlpha = NO_DATA;

		public float fromRotate = NO_DATA;
		public float toRotate = NO_DATA;

		public long delay = 0;
		public long time = 0;

		/**
		 * Defaults to 0, which is TYPE_LINEAR.
		 */
		public int type;
	}

	public AnimationList() {
		list = new ArrayList<AnimationData>();
	}

	public void start() {
		index = 0;
		next();
	}

	private void next() {
		final AnimationData data = list.get(index);
		if (data != null) {
			if (data.delay <= 0) {
				animation(data);
			} else {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						animation(data);
					}
				}, data.delay);
			}
		}
		// Incremented even when the entry is delayed, so by the time an entry ends, index already
		// holds the position of the following one.
		index++;
	}

	private void animation(AnimationData data) {
		final AnimationSet set = new AnimationSet(true);

		// Each transform is added only when both its from and to values are set.
		if (data.fromRotate != NO_DATA && data.toRotate != NO_DATA) {
			// The pivot is the view's centre in pixels, e.g. a 200x100 view rotates about (100,
			// 50).
			final int w = v.getWidth() / 2;
			final int h = v.getHeight() / 2;
			final RotateAnimation rotate = new RotateAnimation(data.fromRotate, data.toRotate, w, h);
			set.addAnimation(rotate);
		}
		if (data.fromScale != NO_DATA && data.toScale != NO_DATA) {
			// One factor serves both axes, and with no pivot given the scaling is about the view's
			// top-left corner.
			final ScaleAnimation scale = new ScaleAnimation(data.fromScale, data.toScale, data.fromScale,
					data.toScale);
			set.addAnimation(scale);
		}
		if (data.fromAlpha != NO_DATA && data.toAlpha != NO_DATA) {
			final AlphaAnimation alpha = new AlphaAnimation(data.fromAlpha, data.toAlpha);
			set.addAnimation(alpha);
		}
		if (data.fromX != NO_DATA && data.toX != NO_DATA) {
			final TranslateAnimation translate = new TranslateAnimation(data.fromX, data.toX, data.fromY, data.toY);
			set.addAnimation(translate);
		}

		switch (data.type) {
			case TYPE_LINEAR:
				set.setInterpolator(new LinearInterpolator());
				break;
			case TYPE_EASING_IN:
				set.setInterpolator(new AccelerateInterpolator());
				break;
			case TYPE_EASING_OUT:
				set.setInterpolator(new DecelerateInterpolator());
				break;
			default:
				break;
		}
		// Set on the AnimationSet so it applies to every child added above.
		set.setDuration(data.time);

		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// With three entries, index is 1 and then 2 after the first two end, firing
				// onAnimationEnd(1) and onAnimationEnd(2); after the third it equals 3, the list
				// size, so only onAnimationAllEnd fires.
				if (index == list.size()) {
					if (listener != null) {
						// Posted rather than called directly, so it runs after the framework
						// finishes this end callback.
						v.post(new Runnable() {
							@Override
							public void run() {
								listener.onAnimationAllEnd();
							}
						});
					}
				} else {
					if (listener != null) {
						listener.onAnimationEnd(index);
					}
					next();
				}
			}
		});

		v.startAnimation(set);
		v.setVisibility(View.VISIBLE);
	}

	public void setView(View v) {
		this.v = v;
	}

	public void addAnimationData(AnimationData data) {
		list.add(data);
	}

	public void setAnimationListener(OnAnimationListener listener) {
		this.listener = listener;
	}
}
