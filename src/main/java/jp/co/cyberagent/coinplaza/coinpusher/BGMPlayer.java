/*
 * Holds one Android MediaPlayer for background music: setMedia loads a resource, play starts it
 * only when the sound-effect setting is on, stop pauses it, and release frees it; play and stop do
 * nothing until setMedia has run.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import android.content.Context;
import android.media.MediaPlayer;

import jp.co.cyberagent.common.util.ConditionUtils;

public class BGMPlayer implements MediaPlayer.OnCompletionListener {
	private final static boolean DEBUG = false;

	private Context context;

	private final static String TAG = "BGMPLYAYER";

	private MediaPlayer mediaPlayer = null;

	public BGMPlayer(Context context) {
		this.context = context;
	}

	public void setMedia(int resId){
		// Frees the earlier player so only one is held at a time.
		if (mediaPlayer!=null) {
			mediaPlayer.release();
			mediaPlayer=null;
		}

		mediaPlayer = MediaPlayer.create(context, resId);
		try {
			mediaPlayer.prepare();
		} catch (Exception e) {}
		mediaPlayer.setVolume(100.0f, 100.0f);
		mediaPlayer.setOnCompletionListener(this);
	}

	public void play() {
		// Only plays when sound effects are enabled
		if(mediaPlayer != null && ConditionUtils.isSE(context)){
			try {
				mediaPlayer.start();
			} catch (Exception e) {}
		}
	}

	public void stop() {
		if(mediaPlayer != null){
			try {
				if(mediaPlayer.isPlaying()){
					// Pausing keeps the position, so the next play resumes there.
					mediaPlayer.pause();
				}
			} catch (Exception e) {}
		}
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}
}
