/*
 * A white title bar view that inflates its layout into itself and loads a tap sound when
 * constructed. An anchor view group and a window listener can be stored through setters.
 */
package jp.co.cyberagent.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.cyberagent.common.util.SoundManager;

public class MelvozaTitleBar extends FrameLayout implements CommonConstants {

    private boolean isClicked = false;

    private SoundManager sndMgr;

    private ViewGroup anchor;

    private InquiryWindow window;

    private AppInfoWindowListener listener;

    public interface AppInfoWindowListener {
        void onShow();
        void onDismiss();
    }

    public MelvozaTitleBar(Context context) {
        // Passes a null attribute set so that both constructors run the same setup.
        this(context, null);
    }

    public MelvozaTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        sndMgr = new SoundManager(context);
        // Registers the tap sound under the key "tap" in this view's own SoundManager.
        sndMgr.add(R.raw.common_pigu_tap, "tap");

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because this view is passed as the root, the inflated layout is attached as its child.
        inflater.inflate(R.layout.common_melvoza_title_bar, this);

        // The background is set in code after inflating, to opaque white.
        setBackgroundColor(Color.parseColor("#FFFFFFFF"));

    }

    public void setAppInfoViewAnchor(ViewGroup anchor) {
        this.anchor = anchor;
    }

    public void setAppInfoWindowListener(AppInfoWindowListener listener) {
        this.listener =  listener;
    }
}
