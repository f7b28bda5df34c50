/*
 * GoodInfoDialog inflates a full-size layout into the anchor when it is constructed and keeps it
 * hidden until show() fades it in. Tapping the close button plays the tap sound and a press
 * animation, then calls dismiss(). dismiss() fades the root out, notifies the dismiss listener,
 * and posts dispose(), which detaches the root from its parent and clears it. show() must
 * therefore run before dispose.
 */
package jp.co.cyberagent.coinplaza.coinpusher.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.PopupWindow;

import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.AnimationUtils;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.SoundObject;

/**
 * 情報を表示するポップアップダイアログ。
 */
public class GoodInfoDialog implements CommonConstants {

	/**
	 * アニメーション時間（ミリ秒）
	 */
	private static final int DURATION = 400;

	/**
	 * アンカーとして利用するビュー（ルートレイアウト。ダイアログ表示時にこれが親となる）
	 */
	private final ViewGroup anchor;

	/**
	 * ルートレイアウト
	 */
	private View root;

	/**
	 * サウンドマネージャー
	 */
	private SoundManager sndMgr;

	/**
	 * 閉じるボタンのクリック判定
	 */
	private boolean isClicked;

	/**
	 * 解除されたときに呼び出されるリスナー
	 */
	private PopupWindow.OnDismissListener dismissListener;

	/**
	 * The view is added to the anchor right away, so the dialog takes its place in the layout
	 * while still invisible.
	 */
	public GoodInfoDialog(ViewGroup anchor) {
		this.anchor = anchor;

		// レイアウトのinflate
		setContentView(R.layout.title_good_info_dialog);

		View closeBtn = root.findViewById(R.id.game_end_dialog_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag allows the close handling to run once per showing; further taps are
				// ignored until show() clears it.
				if (!isClicked) {
					isClicked = true;
					playSE();
					View v2 = root.findViewById(R.id.game_btn_close_sub);
					AnimationUtils.selectAnimation(v2, new AnimationAdapter() {

						@Override
						public void onAnimationEnd(Animation animation) {
							dismiss();
						}

					});
				}
			}

		});

		root.setVisibility(View.INVISIBLE);
	}

	public void setSoundManager(SoundManager sndMgr) {
		this.sndMgr = sndMgr;
	}

	/**
	 * 効果音を再生します。
	 */
	private void playSE() {
		// Both sound steps are skipped when no SoundManager has been set, so the close button is
		// then silent.
		if (sndMgr != null) {
			// 効果音
			SoundObject obj = sndMgr.get("tap");
			if (obj != null) {
				obj.play();
			}
			sndMgr.playAll();
		}
	}

	/**
	 * contentViewを設定します。WHはMATCH_PARENTとなります。
	 */
	private void setContentView(View root) {
		this.root = root;
		anchor.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * contentViewを設定します。WHはMATCH_PARENTとなります。
	 */
	private void setContentView(int layoutResID) {
		// It inflates with a null parent, so the only layout params are the MATCH_PARENT ones
		// given to addView.
		setContentView(((LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(layoutResID, null));
	}

	/**
	 * ダイアログが解除されたことを通知するリスナーを設定します。
	 *
	 * @param listener
	 *            リスナー
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * ダイアログを解除します。
	 */
	public void dismiss() {
		// dismiss does nothing once the root is cleared, or while an animation is still attached
		// to it.
		if (root != null && root.getAnimation() == null) {

			AnimationUtils.fadeoutView(root, DURATION, new AnimationAdapter() {

				@Override
				public void onAnimationEnd(Animation animation) {
					if (dismissListener != null) {
						dismissListener.onDismiss();
					}
					// Posting runs dispose on a later message-queue turn, after this animation
					// callback has returned.
					root.post(new Runnable() {

						@Override
						public void run() {
							dispose();
						}

					});
				}

			});
		}
	}

	/**
	 * 親からルートを取り除き、ダイアログを完全に解除します。また、ルートのVisibilityをINVISIBLEに設定します。
	 */
	private void dispose() {
		if (root != null) {

			root.setVisibility(View.INVISIBLE);

			final ViewGroup vg = (ViewGroup) root.getParent();
			if (vg != null) {
				vg.removeView(root);
				// With root null, later dismiss and dispose calls do nothing.
				root = null;
			}
		}
	}

	/**
	 * ダイアログを表示します。
	 */
	public void show() {
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(alpha);
		set.setDuration(DURATION);
		root.startAnimation(set);
		root.setVisibility(View.VISIBLE);

		isClicked = false;
	}


}
