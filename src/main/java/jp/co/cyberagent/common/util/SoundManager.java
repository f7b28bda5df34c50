/*
 * Keeps a SoundPool of up to eight streams and a map from names to SoundObjects. Callers mark
 * sounds to play, and playAll plays and clears every mark at once, remembering each stream ID by
 * name so stop can end it. Asset sounds that fail to load get ID 0, which playAll skips. pause,
 * resume and release act on the whole pool.
 */
package jp.co.cyberagent.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 効果音の管理クラス (SoundPool).
 * <p>
 * 名前で登録した効果音のうち、SoundObject#play() で再生指定されたものを playAll() でまとめて鳴らす.
 * 効果音設定 (ConditionUtils.isSE) がオフの間は鳴らさない.
 */
public class SoundManager {

	private static final int MAX_STREAMS = 8;

	/** SoundObject の音量 (0〜100) を SoundPool の音量 (0〜1) にする値 */
	private static final float VOLUME_SCALE = 100f;

	private final Context context;

	private final SoundPool pool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

	private final Map<String, SoundObject> sounds = new HashMap<String, SoundObject>();

	/** 名前ごとの最後に鳴らしたストリームID */
	private final Map<String, Integer> streams = new HashMap<String, Integer>();

	public SoundManager(Context context) {
		this.context = context;
	}

	/**
	 * raw リソースの効果音を名前で登録する.
	 */
	public SoundObject add(int rawResId, String name) {
		// Unlike the asset overload, a repeated name loads again and replaces the earlier entry.
		SoundObject sound = new SoundObject(pool.load(context, rawResId, 1));
		sounds.put(name, sound);
		return sound;
	}

	/**
	 * assets の効果音をそのパスで登録する. 読めない場合は何も鳴らない SoundObject を返す.
	 */
	public SoundObject add(String assetPath) {
		// The asset path doubles as the name, so a second add with the same path returns the
		// existing object without loading again.
		SoundObject sound = sounds.get(assetPath);
		if (sound == null) {
			int id = 0;
			try {
				id = pool.load(context.getAssets().openFd(assetPath), 1);
			} catch (IOException e) {
				LogUtil.w("SoundManager", "cannot load " + assetPath);
			}
			sound = new SoundObject(id);
			sounds.put(assetPath, sound);
		}
		return sound;
	}

	/**
	 * 登録されていない名前は null.
	 */
	public SoundObject get(String name) {
		return sounds.get(name);
	}

	/**
	 * 再生指定された効果音をすべて鳴らし、指定を解除する.
	 */
	public void playAll() {
		// Read once per call. Marks are cleared even while effects are off, so muted sounds do not
		// play later when effects are turned back on.
		boolean enabled = ConditionUtils.isSE(context);
		for (Map.Entry<String, SoundObject> entry : sounds.entrySet()) {
			SoundObject sound = entry.getValue();
			if (!sound.isPlay) {
				continue;
			}
			sound.isPlay = false;
			if (enabled && sound.sndId != 0) {
				// A volume of 50 becomes 0.5, loop 0 plays once, and rate 1 is normal speed. Only
				// the latest stream for each name is kept.
				streams.put(entry.getKey(), pool.play(sound.sndId, sound.leftVol / VOLUME_SCALE,
						sound.rightVol / VOLUME_SCALE, sound.priority, 0, 1f));
			}
		}
	}

	/**
	 * 名前の効果音を止める. 登録されていない名前は何もしない.
	 */
	public void stop(String name) {
		// Removing the entry makes a second stop for the same name do nothing.
		Integer stream = streams.remove(name);
		if (stream != null) {
			pool.stop(stream);
		}
	}

	public void pause() {
		pool.autoPause();
	}

	public void resume() {
		pool.autoResume();
	}

	public void release() {
		// The pool cannot be used after release; clearing the maps drops the sound and stream IDs
		// that belonged to it.
		pool.release();
		sounds.clear();
		streams.clear();
	}
}
