/*
 * A frame layout that holds one PageLayout child and scrolls it one page at a time across a grid
 * whose column and row counts come from that child. Touches go through onInterceptTouchEvent and a
 * GestureDetector: a wide horizontal drag sets the dragging flag, moves shift the content
 * directly, and a release or fling picks a neighbouring page index. scrollPage turns an index into
 * a column and row offset and starts a Scroller, which computeScroll drives frame by frame,
 * clamped to the child's size. When the Scroller finishes, onScrollEnd resets the touch trigger
 * and reports the target page to the listener.
 */
package jp.co.cyberagent.coinplaza.mypage;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import jp.co.cyberagent.common.util.LogUtil;

/**
 * ページ単位でスクロールするビュー
 */
public class PageScrollView extends FrameLayout {

	public static final boolean DEBUG = false;

	// ページが切り替わった時にイベントを受け取るオブジェクト
	public interface OnPageChangedListener {
		void onPageChanged(int page);
	}

	/**
	 * TOUCH is set by onScroll once a drag passes the distance threshold; with scrollable false it
	 * makes canScrollPage refuse page changes, and onScrollEnd resets it to NONE.
	 */
	enum TriggerType {
		NONE, TOUCH,
	}

	/**
	 * Fling velocity limit in pixels per second, as GestureDetector reports it; below it on both
	 * axes a fling is ignored, and vertical velocity must exceed it to change row.
	 */
	private static final float THRESHOLD_SPEED = 100;
	/**
	 * Compared against onScroll's distanceX, which is the distance since the previous scroll
	 * callback, not since touch-down, so only a fast enough move counts as a drag.
	 */
	private static final int THRESHOLD_DISTANCE_X = 60;
	private static final int THRESHOLD_SCROLL = 3;

	private OnPageChangedListener mOnPageChangedListener;

	/**
	 * Touch-down position; onTouchMove and onTouchUp measure the finger's displacement from it.
	 */
	private final PointF pre = new PointF();
	/**
	 * Visible rect captured at touch-down; its left and top serve as the scroll origin that
	 * onTouchMove subtracts the displacement from.
	 */
	private final Rect rect = new Rect();

	/**
	 * These start at 0 and nothing in this class reassigns them, so the padding subtractions in
	 * measure and computeScroll leave values unchanged.
	 */
	private int mPaddingTop = 0;
	private int mPaddingBottom = 0;
	private int mPaddingLeft = 0;
	private int mPaddingRight = 0;

	private Scroller scroller;
	private GestureDetector gesture;

	private int pageWidth, pageHeight;
	private PageLayout layout;
	/**
	 * page is the target index set by scrollPage and setDefaultPage; left and top mirror the last
	 * onScrollChanged origin for getPageCount; scrollX and scrollY are this class's own record of
	 * the offset it last scrolled to.
	 */
	private int page, left, top, scrollX, scrollY;

	private static final String TAG = "ABC";

	/**
	 * Set by onScroll once a drag qualifies, which makes onInterceptTouchEvent return true so the
	 * rest of the gesture goes to onTouchEvent; cleared by scrollPage and onTouchUp.
	 */
	private boolean dragging;
	private boolean scrollable = true;
	private TriggerType trigger = TriggerType.NONE;

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPageChangedListener = listener;
	}

	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHapticFeedbackEnabled(false);
		this.initPageScrollView();
	}

	/**
	 * The interpolator argument is not passed on; initPageScrollView always builds the Scroller
	 * with a LinearInterpolator.
	 */
	public PageScrollView(Context context, Interpolator interpolator) {
		super(context);
		this.initPageScrollView();
	}

	public PageScrollView(Context context) {
		this(context, new LinearInterpolator());
	}

	private void initPageScrollView() {
		this.scroller = new Scroller(getContext(), new LinearInterpolator());
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setFadingEdgeLength(0);
		this.gesture = new GestureDetector(new OnGestureListenerImpl());
		// With long press enabled, GestureDetector stops reporting scrolls after a long press
		// fires, so disabling it keeps onScroll and onFling coming during slow drags.
		this.gesture.setIsLongpressEnabled(false);
	}

	/**
	 * 一画面分のサイズをセット(基本は画面サイズと同じ)
	 * @param w
	 * @param h
	 */
	public void setPageSize(int w, int h) {
		pageWidth = w;
		pageHeight = h;
	}

	/**
	 * 指定したページをデフォルトで表示している状態にする
	 * 
	 * @param page ページ位置
	 */
	public void setDefaultPage(int page) {
		// Example with 3 columns: page 4 gives column 1, row 1, offset (pageWidth, pageHeight).
		// scrollBy is relative, so the view lands on that page only when it starts at offset 0,0;
		// layout must already be set.
		int column = page % layout.getWCount();
		int row = page / layout.getWCount();
		int x = column * pageWidth;
		int y = row * pageHeight;
		this.page = page;
		scrollX = x;
		scrollY = y;
		scrollBy(x, y);
	}

	/**
	 * スクロール位置から現在のページ番号を返す
	 * 
	 * @return
	 */
	public int getPageCount() {
		// Adding half a page before integer division rounds to the nearest page: with pageWidth
		// 480, left 250 gives (250+240)/480 = 1 and left 200 gives 0. Row times column count plus
		// column gives the linear index.
		int w = ((left + pageWidth / 2) / pageWidth);
		int h = ((top + pageHeight / 2) / pageHeight);
		int count = h * layout.getWCount() + w;

		return count;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.widget.FrameLayout#onMeasure(int, int)
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width constraint the child keeps the size FrameLayout gave it and the page size
		// is left as it was.
		if (widthMode == MeasureSpec.UNSPECIFIED)
			return;

		if (getChildCount() > 0) {
			View child = getChildAt(0);
			int width = getMeasuredWidth();
			// A child narrower than this view is re-measured to exactly this view's width so each
			// page fills the viewport.
			if (child.getMeasuredWidth() < width) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				width -= this.mPaddingLeft;
				width -= this.mPaddingRight;
				int widthSpec = MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.EXACTLY);
				int heightSpec = getChildMeasureSpec(heightMeasureSpec,
						this.mPaddingTop + this.mPaddingBottom, lp.height);
				child.measure(widthSpec, heightSpec);
			}
			int height = getMeasuredHeight();
			if (child.getMeasuredHeight() < height) {
				height -= this.mPaddingTop;
				height -= this.mPaddingBottom;
			}
			// The child must be a PageLayout; the addView overrides only ever add one, so the cast
			// holds for children added through them.
			layout = (PageLayout) child;
			pageWidth = width;
			pageHeight = height;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Visible children are placed left to right from x = 0 at their measured sizes, ignoring
		// the given bounds; scrolling then moves this view's origin over the single child.
		int x = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(x, 0, x + width, child.getMeasuredHeight());
				x += width;
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#computeScroll()
	 */
	public void computeScroll() {
		// computeScrollOffset also returns true on the final frame, when it snaps to the end and
		// marks itself finished, so isScrolling is false on that pass and onScrollEnd runs exactly
		// once per animation.
		if (this.scroller.computeScrollOffset()) {
			int preX = this.scrollX;
			int preY = this.scrollY;
			int x = this.scroller.getCurrX();
			int y = this.scroller.getCurrY();
			// 計算
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				x = clamp(x, getWidth() - this.mPaddingRight - this.mPaddingLeft, child
						.getWidth());
				y = clamp(y, getHeight() - this.mPaddingBottom - this.mPaddingTop, child
						.getHeight());
				// scrollTo is skipped when the clamped position is unchanged, but postInvalidate
				// still requests the next frame so the animation keeps advancing.
				if (x != preX || y != preY) {
					this.scrollX = x;
					this.scrollY = y;
					scrollTo(x, y);
				}
			}
			postInvalidate();
			if (!isScrolling()) {
				onScrollEnd();
			}
		}
	}

	/**
	 * n is the wanted offset, my the viewport size and child the content size. Example with my 480
	 * and child 1440: n 1000 gives 960, n -5 gives 0, n 500 stays 500; if the content fits (my >=
	 * child) the result is always 0.
	 */
	private int clamp(int n, int my, int child) {
		if ((my >= child) || (n < 0))
			return 0;
		if ((my + n) > child)
			return child - my;
		return n;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.ViewGroup#addView(android.view.View)
	 */
	@Override
	public void addView(View child) {
		// Views that are not PageLayout are dropped without being added; each addView overload
		// makes the last PageLayout added the grid source.
		if (child instanceof PageLayout) {
			this.layout = (PageLayout) child;
			super.addView(child);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.ViewGroup#addView(android.view.View,
	 * android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (child instanceof PageLayout) {
			this.layout = (PageLayout) child;
			super.addView(child, params);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.ViewGroup#addView(android.view.View, int,
	 * int)
	 */
	@Override
	public void addView(View child, int width, int height) {
		if (child instanceof PageLayout) {
			this.layout = (PageLayout) child;
			super.addView(child, width, height);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.ViewGroup#addView(android.view.View, int,
	 * android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof PageLayout) {
			this.layout = (PageLayout) child;
			super.addView(child, index, params);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.ViewGroup#addView(android.view.View, int)
	 */
	@Override
	public void addView(View child, int index) {
		if (child instanceof PageLayout) {
			this.layout = (PageLayout) child;
			super.addView(child, index);
		}
	}

	/**
	 * ページがスクロール中かを返す
	 * 
	 * @return
	 */
	public boolean isScrolling() {
		return !this.scroller.isFinished();
	}

	/**
	 * Empty hook called by onScroll when a drag starts; subclasses may override it.
	 */
	public void onScrollStart() {
	}

	/**
	 * Reports page, the index scrollPage last targeted, not a value recomputed from the scroll
	 * position.
	 */
	public void onScrollEnd() {
		this.trigger = TriggerType.NONE;
		if (mOnPageChangedListener != null)
			mOnPageChangedListener.onPageChanged(this.page);
	}

	/**
	 * 指定のインデックスのページにスクロールする
	 * 
	 * @param index インデックス
	 * @return
	 */
	public boolean scrollPage(int index) {
		LogUtil.d(TAG, "scrollPage from=" + page + " to=" + index);
		boolean result;
		LogUtil.w(TAG, "canScrollPage: " + canScrollPage(index));
		if (!canScrollPage(index)) {
			result = false;
		} else {
			this.page = index;
			int column = index % layout.getWCount();
			int row = index / layout.getWCount();
			int preX = this.scrollX;
			int preY = this.scrollY;
			int w = column * pageWidth;
			int h = row * pageHeight;
			int deltaX = w - preX;
			int deltaY = h - preY;
			// This is the straight-line distance in pixels; halving it gives the duration in
			// milliseconds, so moving from (0,0) to (480,0) takes 240 ms.
			int speed = (int)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			this.scroller.startScroll(preX, preY, deltaX, deltaY, Math.abs(speed) / 2);
			// Passing the current offsets as the new position sets left and top to where the
			// animation starts, not where it ends.
			onScrollChanged(this.scrollX, this.scrollY, this.scrollX + this.pageWidth, this.scrollY
					+ this.pageHeight);
			invalidate();

			this.dragging = false;
			result = true;
		}

		return result;
	}

	public boolean hasLeftPage() {
		return canScrollPage(page - 1);
	}

	public boolean hasRightPage() {
		return canScrollPage(page + 1);
	}

	/**
	 * Refused while animating, during a short touch drag, or with no child. Example with a 3x2
	 * grid, pageWidth 480 and child width 1440: index 5 gives column 2, row 1 and is allowed;
	 * index 6 gives row 2 and is refused; index -1 gives column -1 in Java and is refused.
	 */
	public boolean canScrollPage(int index) {
		boolean result;
		if (trigger == TriggerType.TOUCH && scrollable == false) {
			result = false;
		} else if (isScrolling()) {
			result = false;
		} else {
			View child = getChildAt(0);
			if (child == null) {
				result = false;
			} else {
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();
				int column = index % layout.getWCount();
				int row = index / layout.getWCount();
				// 可動範囲ないなら無視
				if (layout.getHCount() <= row || column < 0 || pageWidth * column > w || row < 0
						|| pageHeight * row > h) {
					result = false;
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 右ページに
	 */
	public void scrollRightPage() {
		if (scrollPage(page + 1)) {
			scrollPage(page);
		} else {
			scrollPage(page);
		}
	}

	/**
	 * 左ページに
	 */
	public void scrollLeftPage() {
		if (scrollPage(page - 1)) {
			scrollPage(page);
		} else {
			scrollPage(page);
		}
	}

	/**
	 * スクローラーを返す
	 * 
	 * @return
	 */
	public Scroller getScroller() {
		return this.scroller;
	}

	// ------------------------------------
	// スクロール操作系の定義
	// ------------------------------------

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While animating every event is intercepted so children get no touches. The detector
		// returns true only when onFling started a page change; onDown returns false, so
		// ACTION_DOWN always reaches the switch below.
		if (isScrolling())
			return true;
		if (this.gesture.onTouchEvent(event)) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (dragging) {
			} else {
				onTouchUp(event);
			}
			break;
		}
		return dragging;
	}

	private void onTouchDown(MotionEvent event) {
		// A finished or aborted Scroller reports isScrolling false, so the next touch is handled
		// normally.
		if (isScrolling()) {
			scroller.abortAnimation();
		}
		this.pre.set(event.getX(), event.getY());
		// The rect is in this view's scrolled coordinates, so its left and top equal the scroll
		// offset when the view is fully on screen.
		getLocalVisibleRect(this.rect);
	}

	private void onTouchUp(MotionEvent event) {
		// One third of the page width is the threshold on both axes: with pageWidth 480, a
		// leftward move of 200 pixels (dx -200) advances one column unless already in the last
		// column.
		int threshold = this.pageWidth / 3;
		// 離した場所が移動したか
		float dx = event.getX() - this.pre.x;
		float dy = event.getY() - this.pre.y;

		int nextPage = page;
		// A touch moved under one pixel on both axes counts as a tap; it re-runs scrollPage(page)
		// unless the touch coordinates are exact multiples of the page size.
		if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
			if ((int)this.pre.x % this.pageWidth != 0 || (int)this.pre.y % this.pageHeight != 0)
				scrollPage(page);
		} else {
			// x方向
			if (dx < -threshold) {
				if (nextPage % layout.getWCount() < layout.getWCount() - 1) {
					nextPage++;
				}
			} else if (dx > threshold) {
				if (nextPage % layout.getWCount() > 0) {
					nextPage--;
				}
			}

			// y方向
			if (dy < -threshold) {
				if (nextPage / layout.getWCount() < layout.getHCount() - 1) {
					nextPage += this.layout.getWCount();
				}
			} else if (dy > threshold) {
				if (nextPage / layout.getWCount() > 0) {
					nextPage -= this.layout.getWCount();
				}
			}

			scrollPage(nextPage);
		}
		dragging = false;
	}

	/**
	 * Each axis follows the finger only while the new offset stays within 0 to content size minus
	 * page size; otherwise that axis keeps its previous value. Example: rect.left 480 and dx +100
	 * give sx 380.
	 */
	private void onTouchMove(MotionEvent event) {
		// 実際にスクロールさせる
		View child = getChildAt(0);
		if (child != null) {
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			float dx = event.getX() - this.pre.x;
			float dy = event.getY() - this.pre.y;
			int sx = this.rect.left - (int)dx;
			int sy = this.rect.top - (int)dy;
			if (sx >= 0 && sx <= w - this.pageWidth)
				scrollX = sx;
			if (sy >= 0 && sy <= h - this.pageHeight)
				scrollY = sy;
			scrollTo(this.scrollX, this.scrollY);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (isScrolling())
			return true;

		// ACTION_DOWN falls to default because onInterceptTouchEvent already recorded it;
		// returning true keeps the rest of the gesture coming here.
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onTouchUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		default:
			break;
		}

		return true;
	}

	// ------------------------------------
	// ジェスチャーリスナー
	// ------------------------------------

	/**
	 * ジェスチャーリスナー実装クラス
	 */
	private class OnGestureListenerImpl implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 今はスクロール中
			if (PageScrollView.this.isScrolling()) {
				return false;
			}

			// 縦の移動量のほうが大きい場合、縦移動とみなす
			if (Math.abs(velocityX) < Math.abs(velocityY)) {
				return false;
			}

			// スクロール判定
			if (Math.abs(velocityX) < THRESHOLD_SPEED && Math.abs(velocityY) < THRESHOLD_SPEED) {
				// スクロールさせたが質量が足りない場合はキャンセル
				return false;
			} else {
				int nextPage = PageScrollView.this.page;
				// x方向
				if (velocityX < 0) {
					if (nextPage % layout.getWCount() < layout.getWCount() - 1) {
						nextPage++;
					}
				} else {
					if (nextPage % layout.getWCount() > 0) {
						nextPage--;
					}
				}

				// y方向 (縦の速度が足りないときは段を変えない)
				if (velocityY < -THRESHOLD_SPEED) {
					if (nextPage / layout.getWCount() < layout.getHCount() - 1) {
						nextPage += layout.getWCount();
					}
				} else if (velocityY > THRESHOLD_SPEED) {
					if (nextPage / layout.getWCount() > 0) {
						nextPage -= layout.getWCount();
					}
				}

				scrollPage(nextPage);

				return true;
			}
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Once one callback exceeds the threshold, dragging stays set for the gesture; a later
			// slow callback only clears scrollable, which with trigger TOUCH blocks canScrollPage
			// until onScrollEnd resets the trigger.
			if (Math.abs(distanceX) > THRESHOLD_DISTANCE_X) {
				PageScrollView.this.dragging = true;
				scrollable = true;
				trigger = TriggerType.TOUCH;
				PageScrollView.this.onScrollStart();
			} else {
				scrollable = false;
			}
			// Returning false lets onInterceptTouchEvent fall through to its switch and return the
			// dragging flag.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Resets the page size to the full view size whenever the view is resized.
		setPageSize(w, h);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Keeps left and top in step with the real scroll origin for getPageCount.
		this.left = l;
		this.top = t;
	}

}
