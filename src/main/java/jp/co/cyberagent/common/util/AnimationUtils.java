package jp.co.cyberagent.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Animation Utils.
 */
public final class AnimationUtils {

	private AnimationUtils() {
	}

	/**
	 * This performs the "Selected animation" to the View.
	 *
	 * @param v        View to perform "Selected animation"
	 * @param listener Animation callback. This will be called after this animation to perform.
	 */
	public static void selectAnimation(final View v, final Animation.AnimationListener listener) {
		v.setVisibility(View.VISIBLE);
		final float width = (1.1f - 1f) * v.getWidth();
		final float height = (1.1f - 1f) * v.getHeight();
		// Scaling pivots on the top-left corner. This shift by half the extra size keeps the view
		// centred. Example: width 200 gives 20 px of growth and a shift of -10.
		final TranslateAnimation translate = new TranslateAnimation(0f, -width / 2f, 0f, -height / 2f);
		final ScaleAnimation scale = new ScaleAnimation(1f, 1.1f, 1f, 1.1f);
		final AnimationSet set = new AnimationSet(true);
		set.addAnimation(scale);
		set.addAnimation(translate);
		// Each half takes 160 ms, so the select effect lasts 320 ms before the listener's
		// onAnimationEnd.
		set.setDuration(160L);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Reverses the first half from its end state, returning the view to its normal
				// size and position.
				final TranslateAnimation translate = new TranslateAnimation(-width / 2f, 0f, -height / 2f, 0f);
				final ScaleAnimation scale = new ScaleAnimation(1.1f, 1f, 1.1f, 1f);
				final AnimationSet shk = new AnimationSet(true);
				shk.addAnimation(scale);
				shk.addAnimation(translate);
				shk.setDuration(160L);
				// Attached to the second half only, so the caller is notified once the whole
				// effect ends.
				shk.setAnimationListener(listener);
				v.startAnimation(shk);
			}
		});

		v.startAnimation(set);
	}

	/**
	 * Create a AnimationList.
	 *
	 * @param param   Animation parameter(translate, scaling, alpha, and rotation).
	 * @param timings Animation timeing
	 */
	public static AnimationList createAnimation(final View v, final float[][] param, final int[][] timings) {
		final AnimationList animation = new AnimationList();
		// Each param row needs at least 10 values in this order: fromX, toX, fromY, toY,
		// fromScale, toScale, fromRotate, toRotate, fromAlpha, toAlpha. timings needs a {delay,
		// time} row for every param row. The interpolator type is left at linear.
		for (int i = 0; i < param.length; i++) {
			final AnimationList.AnimationData data = new AnimationList.AnimationData();
			data.fromX = param[i][0];
			data.toX = param[i][1];
			data.fromY = param[i][2];
			data.toY = param[i][3];
			data.fromScale = param[i][4];
			data.toScale = param[i][5];
			data.fromRotate = param[i][6];
			data.toRotate = param[i][7];
			data.fromAlpha = param[i][8];
			data.toAlpha = param[i][9];

			data.delay = timings[i][0];
			data.time = timings[i][1];
			animation.addAnimationData(data);
		}

		animation.setView(v);
		return animation;
	}

	/**
	 * This performs the "fadein animation" to the View.<br />
	 * It doesn't work if the View doesn't set the visibility to true(VISIBLE).
	 *
	 * @param v        View to perform "fadein animation"
	 * @param time     Animation duration
	 * @param listener Animation callback. This will be called after this animation to perform.
	 */
	public static void fadeinView(final View v, final long time, final Animation.AnimationListener listener) {
		final AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		final AnimationSet set = new AnimationSet(true);
		set.addAnimation(alpha);
		set.setDuration(time);
		set.setAnimationListener(listener);
		v.startAnimation(set);
	}

	/**
	 * This performs the "fadein animation" to the View.<br />
	 * It doesn't work if the View doesn't set the visibility to true(VISIBLE).
	 *
	 * @param v    View to perform "fadein animation"
	 * @param time Animation duration
	 */
	public static void fadeinView(final View v, final long time) {
		fadeinView(v, time, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Needed because the caller may have kept the view hidden until the fade-in
				// finished.
				v.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * This performs the "fadeout animation" to the View.<br />
	 * It doesn't work if the View doesn't set the visibility to true(VISIBLE).
	 *
	 * @param v        View to perform "fadeout animation"
	 * @param time     Animation duration
	 * @param listener Animation callback. This will be called after this animation to perform.
	 */
	public static void fadeoutView(final View v, final long time, final Animation.AnimationListener listener) {
		final AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		final AnimationSet set = new AnimationSet(true);
		set.addAnimation(alpha);
		set.setDuration(time);
		set.setAnimationListener(listener);
		v.startAnimation(set);
	}

	/**
	 * This performs the "fadeout animation" to the View.<br />
	 * It doesn't work if the View doesn't set the visibility to true(VISIBLE).
	 *
	 * @param v    View to perform "fadeout animation"
	 * @param time Animation duration
	 */
	public static void fadeoutView(final View v, final long time) {
		fadeoutView(v, time, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// Without a fill-after, the view returns to full alpha when the animation ends, so
				// it is hidden here to stay faded out.
				v.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Shrinks from ratio back to 1 while keeping the view centred. Example: ratio 1.5 and width
	 * 100 gives x = 50, starting at -25. Measured sizes are 0 before layout.
	 */
	public static Animation getZoomAnim(View v, float ratio, long duration) {
		float x = v.getMeasuredWidth() * (ratio - 1f);
		float y = v.getMeasuredHeight() * (ratio - 1f);
		TranslateAnimation transAnim = new TranslateAnimation(-x / 2, 0f, -y / 2, 0f);
		ScaleAnimation scaleAnim = new ScaleAnimation(ratio, 1f, ratio, 1f);
		AnimationSet anim = new AnimationSet(true);
		anim.addAnimation(scaleAnim);
		anim.addAnimation(transAnim);
		anim.setDuration(duration);
		return anim;
	}

}
