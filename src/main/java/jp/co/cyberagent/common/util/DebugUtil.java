/*
 * Debug helper that shows a Bitmap in a cancelable dialog, centred on a black layout that fills
 * its parent. DEBUG is a compile-time constant flag for callers.
 */
package jp.co.cyberagent.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class DebugUtil {
	public static final boolean DEBUG = false;
	private DebugUtil() {
	}

	public static void showBitmapWithDialog(Context context, Bitmap bitmap) {
		ImageView image = new ImageView(context);
		image.setImageBitmap(bitmap);

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(image);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setCancelable(true);
		dialog.setView(layout);

		// The builder is prepared now, but create and show happen only when the runnable posted to
		// the image view's message queue runs, not inside this call.
		image.post(new Runnable() {
			@Override
			public void run() {
				dialog.create().show();
			}
		});

	}
}
