/*
 * SurfaceView that draws a loading animation on its own thread: a background scaled to the view, a
 * word image spinning one degree per frame, a still word image at the same spot, and navizoBitmap
 * below the centre. Surface callbacks drive the lifecycle. Creation stores the holder and starts
 * the Runner thread, while destruction or stop() clears isAnimation so the loop ends and frees its
 * bitmaps. Bitmaps are decoded lazily on the drawing thread and recycled when it finishes, so a
 * restart decodes them again.
 */
package jp.co.cyberagent.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LoadingView extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceHolder		holder;
	private int					bgID;
	private Bitmap				bgBitmap;
	private int					navizoID;
	private Bitmap				navizoBitmap;
	private int					rotate;
	private boolean				isAnimation;
	private Matrix				matrix	= new Matrix();
	private Paint				paint	= new Paint();

	private Bitmap[]			wordBitmap 	= new Bitmap[2];
	/**
	 * Two resource ids: index 0 is the rotating image and index 1 the still one, and load reads
	 * both.
	 */
	private int[]				resID;
	private LoadingViewListener		listener = null;
	/**
	 * Stays false after the first Runner run, so onAnimationStart fires once per view even across
	 * restarts.
	 */
	private boolean						isFirst = true;


	public interface LoadingViewListener {
		public void onAnimationStart();
	}

	public LoadingView(final Context context) {
		super(context);
		init();
	}
	public LoadingView(final Context context, final int bgID, final int navizoID, final int[] resID,
			final LoadingViewListener listener) {
		super(context);

		this.listener = listener;

		this.bgID = bgID;

		this.navizoID = navizoID;

		this.resID = resID;

		init();
	}

	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
			final int height) {
		start();
	}

	public void surfaceCreated(final SurfaceHolder holder) {
		this.holder = holder;
		start();
	}

	public void surfaceDestroyed(final SurfaceHolder holder) {
		isAnimation = false;
	}

	public boolean onTouchEvent(final MotionEvent event) {
		// Consumes every touch, so nothing beneath the loading screen receives it.
		return true;
	}

	public void start() {
		if (!isAnimation) {
			isAnimation = true;
			Thread thread = new Thread(new Runner());
			thread.start();
		}
	}
	public void stop() {
		// さっさと殺す
		isAnimation = false;
	}
	private void init() {
		getHolder().addCallback(this);
	}

	private void load() {

		Resources res = getContext().getResources();
		if (bgBitmap == null) {
			bgBitmap = BitmapFactory.decodeResource(res, bgID);
		}
		for (int i = 0; i < 2; i++) {
			if (wordBitmap[i] == null) {
				wordBitmap[i] = BitmapFactory.decodeResource(res, resID[i]);
			}
		}
		if (navizoBitmap == null) {
			navizoBitmap = BitmapFactory.decodeResource(res, navizoID);
		}
	}

	private void doDraw() {
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			// The scale factors stretch the background to the view; a 240x400 bitmap on a 480x800
			// view gives sx = sy = 2.
			final float sx = (float) getWidth() / (float) bgBitmap.getWidth();
			final float sy = (float) getHeight() / (float) bgBitmap.getHeight();
			matrix.reset();
			matrix.postScale(sx, sy);
			if (bgBitmap != null) {
				canvas.drawBitmap(bgBitmap, matrix, paint);
			}
			rotate++;
			// The angle runs from 1 to 360 and wraps, so at 50 ms per frame one full turn takes
			// about 18 seconds.
			if (rotate > 360) {
				rotate -= 360;
			}

			final float cx = (float)getWidth() / 2.0f;
			final float cy = (float)getHeight() / 2.0f;

			// 回転アニメ-ション
			{
				float x = cx - wordBitmap[0].getWidth() / 2;
				float y = cy - 200.0f - wordBitmap[0].getHeight() / 2;
				matrix.reset();
				// Rotation is about the bitmap's own centre. The translate then places that centre
				// in the horizontal middle, 200 pixels above the view's centre.
				matrix.postRotate(rotate, wordBitmap[0].getWidth() / 2, wordBitmap[0].getHeight() / 2);
				matrix.postTranslate(x, y);
				canvas.drawBitmap(wordBitmap[0], matrix, paint);
			}

			// 静止画
			{
				float x = cx - wordBitmap[1].getWidth() / 2;
				float y = cy - 200.0f- wordBitmap[1].getHeight() / 2;
				matrix.reset();
				matrix.postTranslate(x, y);
				canvas.drawBitmap(wordBitmap[1], matrix, paint);
			}

			{
				float x = cx - navizoBitmap.getWidth() / 2;
				// The top edge sits 100 pixels below the centre rather than the image being
				// centred vertically.
				float y = cy + 100.0f;
				matrix.reset();
				matrix.postTranslate(x, y);
				if (navizoBitmap != null) {
					canvas.drawBitmap(navizoBitmap, matrix, paint);
				}
			}

			holder.unlockCanvasAndPost(canvas);
		}
	}

	private class Runner implements Runnable {

		private long		oldTime		= 0;
		private long		frameDuration	= 50;		// 0.05 sec /
														// 1フレーム

		public void run() {
			if (isFirst && listener != null) {
				listener.onAnimationStart();
			}
			isFirst = false;
			load();

			while (isAnimation) {
				long nowTime = SystemClock.uptimeMillis();
				// sleepTime is the previous frame's start plus 50 ms; a previous start of 1000 and
				// a now of 1020 give a 30 ms sleep after drawing. On the first pass oldTime is 0,
				// so no sleep happens.
				long sleepTime = oldTime + frameDuration;
				oldTime = nowTime;

				doDraw();

				if (nowTime < sleepTime) {
					long s = sleepTime - nowTime;
					if (s <= 0) {
						s = 1;
					}
					try {
						Thread.sleep(s);
					} catch (InterruptedException e) {
					}

				} else {
					oldTime = nowTime;
				}
			}

			// clean
			bgBitmap.recycle();
			bgBitmap = null;
			for (int i = 0; i < 2; i++) {
				wordBitmap[i].recycle();
				wordBitmap[i] = null;
			}
			if (navizoBitmap != null) {
				navizoBitmap.recycle();
				navizoBitmap = null;
			}
			System.gc();
			System.runFinalization();
		}
	}
}
