/*
 * Builds a full-screen popup that shows the app name, version and icon, with buttons to send mail,
 * open a blog page or close. The constructor inflates the layout once and wires the buttons.
 * show() then displays the popup and fades it in, and dismiss() fades it out before closing it.
 * All three buttons share the isClicked flag, so a tap is ignored while another tap's work is
 * still in progress.
 */
package jp.co.cyberagent.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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

public class InquiryWindow implements CommonConstants{

	/**
	 * Created once in the constructor; show and dismiss reuse this same popup.
	 */
	private PopupWindow window;
	private ViewGroup anchor;
	private View root;
	/**
	 * The mail and blog buttons reset this flag within their own click. The close button resets it
	 * only when its press animation ends, so taps on any button are ignored until then.
	 */
	private boolean isClicked = false;
	
	/**
	 * Starts as null, so the icon lookup in the constructor runs for every new instance.
	 */
	private Integer iconId = null;
	
	public InquiryWindow(ViewGroup anchor, final SoundManager sndMgr){
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		
		// Stays null if the package lookup fails; the version label then keeps whatever the layout
		// shows.
		PackageInfo pkgInfo = null;
		try {
			PackageManager mgr = anchor.getContext().getPackageManager();
			pkgInfo = mgr.getPackageInfo(anchor.getContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "InquiryWindow", e);
		}
		LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.coinplaza_common_inquiry, null);
        final TextView title = (TextView)root.findViewById(R.id.app_title);
        title.setText(R.string.app_name);
        
        final TextView version = (TextView)root.findViewById(R.id.app_version);
        if(pkgInfo!=null){
        	version.setText("ver. "+pkgInfo.versionName);
        }
        
        final ImageView icon = (ImageView)root.findViewById(R.id.app_icon);
        if(iconId == null){
			Context context = anchor.getContext();
			// getIdentifier returns 0 when no drawable named icon_150 exists, and the layout's
			// default image is then left in place.
			iconId = context.getResources().getIdentifier("icon_150", "drawable", context.getPackageName());
			if(iconId != 0){
				icon.setImageResource(iconId);
			}
        }
        
        final View addressBtn = root.findViewById(R.id.coinplaza_inquiry_address);
        addressBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isClicked){
					isClicked = true;
					sndMgr.get("tap").play();
					sndMgr.playAll();
					openMailer();
					isClicked = false;
				}
			}
		});
        
        final View blogBtn = root.findViewById(R.id.coinplaza_inquiry_blog_address);
        blogBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isClicked){
					isClicked = true;
					sndMgr.get("tap").play();
					sndMgr.playAll();
					openBrowser();
					isClicked = false;
				}
			}
		});
        
        final View dismissBtn = root.findViewById(R.id.app_info_btn_close_sub);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isClicked){
					isClicked = true;
					sndMgr.get("tap").play();
					sndMgr.playAll();
					// The popup is dismissed only after the button's press animation finishes, so
					// the press is visible before the fade starts.
					AnimationUtils.selectAnimation(v, new AnimationAdapter(){
						@Override
						public void onAnimationEnd(Animation animation) {
							dismiss();
							isClicked = false;
						}
					});
				}
			}
		});
	}
	
	public void show(){
		if(anchor != null){
			TrackerUtil.trackPageView(ANALYTICS_INQUIRY_TAG);
			// PopupWindow handles outside touches and the back key for dismissal only when it has
			// a background, hence the empty BitmapDrawable.
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			window.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			window.setTouchable(true);
			window.setFocusable(true);
			window.setOutsideTouchable(true);

			window.setContentView(root);
			window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
			
			// The fade-in lasts 297 ms, the same length as the fade-out in dismiss.
			final int animeTime = 297;
			
			final AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
			final AnimationSet set = new AnimationSet(true);
			set.addAnimation(alpha);
			set.setDuration(animeTime);
			
			root.startAnimation(set);
		}
	}
	
	public void dismiss(){
		final int animeTime = 297;
		// window.dismiss runs in the fade-out's end callback, so the popup stays visible until the
		// fade completes. Any listener set through setOnDismissListener fires only then.
		AnimationUtils.fadeoutView(root, animeTime, new AnimationAdapter(){
			@Override
			public void onAnimationEnd(Animation animation) {
				window.dismiss();
			}
		});
	}

	/**
	 * Composes a mailto intent to the address held in a string resource, with a subject taken from
	 * another resource.
	 */
	private void openMailer(){
		String address = anchor.getContext().getResources().getString(R.string.coinplaza_inquiry_address);
		Uri uri = Uri.parse("mailto:"+address);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		String subject = anchor.getContext().getResources().getString(R.string.coinplaza_inquiry_mail_title);
		// The subject's "＠game" marker becomes "-BJ" for the blackjack package and is removed
		// otherwise. For example, "Inquiry＠game" becomes "Inquiry-BJ" or "Inquiry".
		if(anchor.getContext().getPackageName().equals("jp.co.cyberagent.coinplaza.blackjack")){
			subject = subject.replace("＠game", "-BJ");
		}else{
			subject = subject.replace("＠game", "");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from the anchor's context even when that
		// context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			anchor.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no mailer", e);
		}
	}
	
	private void openBrowser(){
		String url = anchor.getContext().getResources().getString(R.string.coinplaza_inquiry_blog_address);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			anchor.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no browser", e);
		}
	}
	
	/**
	 * The listener is called when the underlying PopupWindow closes, which in dismiss() happens
	 * after the fade-out.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener){
		window.setOnDismissListener(listener);
	}
}
