package jp.co.cyberagent.coinplaza.mypage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that shifts its drawing by the drag distance when the list is pulled past its top or
 * bottom edge. The shift is cleared when the finger lifts or the gesture is cancelled.
 */
public class RankingListView extends ListView {

    /** OverScroll発火境界値(px) */
    private int mMaxOverscrollLengthY = 200;

    /** オーバースクロール量(px) */
    private int mOverscrolledLengthY = 0;

    /** offsetY */
    private int mOverscrollY = 0;

    /** Touch eventの位置 */
    private int mLocationY = 0;

    /** リスト一番下でのオーバースクロールかどうか */
    private boolean isOverScrollingUp = false;

    /** リスト一番上でのオーバースクロールかどうか */
    private boolean isOverScrollingDown = false;

    public RankingListView(Context context) {
        super(context);
    }

    public RankingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pulling down at the top moves the content down, and pulling up at the bottom moves it
        // up, by the same amount.
        if (isOverScrollingDown) {
            canvas.translate(0, mOverscrollY);
        } else if (isOverScrollingUp){
            canvas.translate(0, -mOverscrollY);
        }
        super.onDraw(canvas);
    }

    /**
     * OverScroll発火境界値を超えないように制御
     * UP, DOWNのOverScroll増減量を計算、設定
     * Viewへ設定したOverScroll量に応じてcanvasをtrancelate()
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isConsumed = super.onTouchEvent(ev);

        int y = (int) ev.getY();

        int offset = computeVerticalScrollOffset(); //コンテンツ要素が描画されている領域の上端からの高さ(px)
        int extent = computeVerticalScrollExtent(); //コンテンツ要素が描画されている領域の(縦の)幅(px)
        int range = computeVerticalScrollRange(); //コンテンツ領域の高さ(px)

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mLocationY = y;
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLocationY = 0;
                mOverscrollY = 0;
                mOverscrolledLengthY = 0;
                isOverScrollingDown = false;
                isOverScrollingUp = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events always report consumed so the rest of the gesture keeps arriving
                // here.
                isConsumed = true;
                // mLocationY is only set on ACTION_DOWN, so scrollDelta is the whole distance from
                // the touch-down point, and it is also the total. For example, moves 30px and then
                // 60px past the down point give a shift and a total of 60. Once the total reaches
                // 200, later moves leave the shift unchanged.
                if (mOverscrolledLengthY < mMaxOverscrollLengthY) { /* timing of onOverScrolled */
                    int scrollDelta = 0;
                    // range == offset + extent means the list is at its bottom. Once a direction
                    // is set, it holds for the rest of the gesture even after the list leaves the
                    // edge.
                    if ((isOverScrollingUp || range == offset + extent) && mLocationY > y) {
                        isOverScrollingUp = true;
                        scrollDelta = mLocationY - y;
                    } else if ((isOverScrollingDown || offset <= 0) && y > mLocationY) {
                        isOverScrollingDown = true;
                        scrollDelta = y - mLocationY;
                    }
                    mOverscrolledLengthY = scrollDelta;
                    mOverscrollY = scrollDelta;
                }
                break;
            default:
                break;
        }
        // Redraw on every event so onDraw applies the current shift, or drops it after release.
        invalidate();
        return isConsumed;
    }

}
