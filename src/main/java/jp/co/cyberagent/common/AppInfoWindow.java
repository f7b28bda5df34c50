/*
 * Shows a full-screen popup over a given view with the app's name, version and icon, and closes it
 * with a fade when its close button is tapped. The constructor inflates and fills the content
 * once. show() sizes the popup, logs a page view and fades the content in. dismiss() fades the
 * content out before removing the popup. A click flag keeps repeated taps from starting the close
 * sequence again while its animation runs.
 */
package jp.co.cyberagent.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.TrackerUtil;

public class AppInfoWindow implements CommonConstants {

    /**
     * Set when the close button is tapped and cleared only after the button animation ends, so
     * taps in between are ignored.
     */
    private boolean isClicked = false;

    private Integer iconId = null;

    private PopupWindow window;

    private ViewGroup anchor;

    private View root;

    public AppInfoWindow(ViewGroup anchor, final SoundManager sndMgr) {

        this.anchor = anchor;
        window = new PopupWindow(anchor.getContext());

        // Stays null if the package lookup fails, and the version text then keeps whatever the
        // layout defines.
        PackageInfo packageInfo = null;
        try {
            PackageManager mgr = anchor.getContext().getPackageManager();
            packageInfo = mgr.getPackageInfo(anchor.getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "AppInfoWindow", e);
        }

        LayoutInflater inflater =
                (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.coinplaza_common_app_info, null);

        TextView title = (TextView) root.findViewById(R.id.app_title);
        title.setText(R.string.app_name);

        //ver.
        TextView version = (TextView) root.findViewById(R.id.app_version);
        if(packageInfo!=null) {
            version.setText("ver. " + packageInfo.versionName);
        }

        //icon
        ImageView icon = (ImageView) root.findViewById(R.id.app_icon);
        if (iconId == null) {
            Context context = anchor.getContext();
            // The icon is looked up by resource name at run time. getIdentifier returns 0 when no
            // drawable with that name exists, and the image is then left unset.
            iconId = context.getResources().getIdentifier("icon_150", "drawable", context.getPackageName());
            if (iconId != 0) {
                icon.setImageResource(iconId);
            }
        }

        //close button
        View dismissBtn = root.findViewById(R.id.app_info_btn_close_sub);
        dismissBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if(isClicked) {
                    return;
                }
                isClicked = true;
                // Plays the sound that the passed SoundManager must already have registered under
                // the key "tap".
                sndMgr.get("tap").play();
                sndMgr.playAll();

                AnimationUtils.selectAnimation(v, new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // dismiss() starts the fade-out, and the flag is cleared afterwards so a
                        // later showing can be closed again.
                        dismiss();
                        isClicked = false;
                    }
                });
            }

        });

    }

    /**
     * Does nothing when no anchor was given. A background drawable is set together with outside
     * touch, which PopupWindow needs before touches outside the content can reach it. The content
     * then fades from transparent to opaque over 297 ms.
     */
    public void show() {
        if (anchor != null) {
            TrackerUtil.trackPageView(ANALYTICS_INFO_TAG);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            window.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
            window.setTouchable(true);
            window.setFocusable(true);
            window.setOutsideTouchable(true);
            window.setContentView(root);
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);

            // AlphaAnimation (FadeIn)
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(alpha);
            set.setDuration(297);
            root.startAnimation(set);
        }
    }

    public void dismiss() {

        // AlphaAnimation (FadeOut)
        AnimationUtils.fadeoutView(root, 297, new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The popup is removed only once the fade-out ends, so the content stays visible
                // through the animation. A registered OnDismissListener fires at that point.
                window.dismiss();
            }
        });
    }

    /**
     * The listener fires only after the fade-out completes, because that is when the window is
     * dismissed.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }
}
