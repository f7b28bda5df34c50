/*
 * Lays out children as a grid of pages. onMeasure takes the size offered by the parent as one
 * page, measures each child to exactly that size, and reports wcount by hcount pages as its own
 * size. onLayout places child i at column i % wcount and row i / wcount. wcount and hcount come
 * from XML attributes or setPageCount, and are clamped to at least 1.
 */
package jp.co.cyberagent.coinplaza.mypage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * PageScrollView の中身: 子ビューを1ページずつ、横 wcount 枚 × 縦 hcount 段に並べる.
 * 1ページの大きさは親から渡された大きさで、自身は全ページ分の大きさになる.
 */
public class PageLayout extends ViewGroup {

    private int wcount;

    private int hcount;

    private int pageWidth, pageHeight;

    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageLayout);
        // The clamp keeps wcount from being 0, which would divide by zero in onLayout.
        wcount = Math.max(1, a.getInt(R.styleable.PageLayout_wcount, 1));
        hcount = Math.max(1, a.getInt(R.styleable.PageLayout_hcount, 1));
        a.recycle();
    }

    public int getWCount() {
        return wcount;
    }

    public int getHCount() {
        return hcount;
    }

    public void setPageCount(int wcount, int hcount) {
        this.wcount = Math.max(1, wcount);
        this.hcount = Math.max(1, hcount);
        // Only a new layout pass is requested; the children's order still decides which page each
        // one fills.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        pageWidth = MeasureSpec.getSize(widthMeasureSpec);
        pageHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        // For example, a 480x800 page with wcount 3 and hcount 2 measures 1440x1600.
        setMeasuredDimension(pageWidth * wcount, pageHeight * hcount);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With wcount 3, child 4 sits at (pageWidth, pageHeight); children beyond
            // wcount*hcount fall below the measured area.
            int x = (i % wcount) * pageWidth;
            int y = (i / wcount) * pageHeight;
            child.layout(x, y, x + pageWidth, y + pageHeight);
        }
    }
}
