/*
 * Tracks input locks in two layers: a global lock held by one owner object, and per-key locks that
 * map an int code to the object that took it, with TOUCH (-1) reserved for a Touchable region.
 * Every unlock is checked by object identity, so only the current owner releases a lock. It also
 * keeps a list of Callback listeners that callback() runs in registration order.
 */
package jp.co.cyberagent.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.common.Touchable;

/**
 * canvasとkeyboardに対して独立ロックを管理する。
 * canvasはイベント毎のロックはしないため、ロックAPIは特定のオブジェクトのみに制限しない方がいいかも。
 */
public class KeyLock {
	public static final int TOUCH = -1;
	private boolean isLockedAll;
	private Object locker;
	private List<Callback> listeners = new ArrayList<Callback>();
	private Map<Integer, Object> map = new HashMap<Integer, Object>();

	public boolean isLocked() {
		return isLockedAll;
	}
	/**
	 * Returns true only when a Touchable holds the TOUCH key and the point lies outside it. With
	 * no touch lock, or with a non-Touchable stored under -1 so that the cast fails, touches are
	 * not locked.
	 */
	public boolean isLockedTouch(final float x, final float y) {
		Touchable t;
		try {
			t = (Touchable)map.get(TOUCH);
			if (t == null) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return !t.exists(x, y);
	}

	/**
	 * A second lock call replaces the owner, after which only the newer object can unlock.
	 */
	public void lock(final Object cnt) {
		this.isLockedAll = true;
		this.locker = cnt;
	}

	/**
	 * 一括ロックを解除する。ただし、ロック解除主体の特定のオブジェクトを持っていなければ無視する。
	 * @param cnt
	 */
	public void unlock(final Object cnt) {
		if (cnt == this.locker) {
			this.isLockedAll = false;
		}
	}

	public void lockTouch(final Touchable cnt) {
		this.lock(TOUCH, cnt);
	}

	public void unlockTouch(final Touchable cnt) {
		this.unlock(TOUCH, cnt);
	}

	/**
	 * キーごとの入力イベントをロックする。既にロック中なら上書きする。
	 * @param keyEventCode
	 * @param cnt
	 */
	public void lock(final int keyEventCode, final Object cnt) {
		if (this.map.containsKey(keyEventCode)) {
			this.map.remove(keyEventCode);
		}
		this.map.put(keyEventCode, cnt);
	}

	/**
	 * キーごとのロック状態を取得する
	 * @param keyEventCode
	 * @return
	 */
	public boolean isLocked(final int keyEventCode) {
		// The global lock overrides per-key state, so every code reports locked while it is held.
		if (this.isLockedAll) {
			return true;
		}
		return this.map.containsKey(keyEventCode);
	}

	/**
	 * キーイベントに対するロックを解除する。
	 * キーイベント未ロック、ロックに使ったオブジェクトが別の場合無視する。
	 */
	public void unlock(final int keyEventCode, final Object cnt) {
		if (this.map.containsKey(keyEventCode)) {
			Object obj = this.map.get(keyEventCode);
			if (obj == cnt) {
				this.map.remove(keyEventCode);
			}
		}
	}

	/**
	 * 外部コンポーネントにイベント実行のトリガーを発行する。
	 */
	public void callback() {
		// A copy is iterated, so a listener may unregister itself from sendEvent.
		for (Iterator<Callback> it = new ArrayList<Callback>(listeners).iterator(); it.hasNext(); ) {
			Callback listener = it.next();
			listener.sendEvent();
		}
	}

	/**
	 * イベント実行をするリスナーを登録する。Callback.sendEventメソッド内容を登録して毎フレームの実行が可能となる。
	 * @param listener
	 */
	public void registerListener(final Callback listener) {
		// The same listener may be added twice and is then called twice per callback; unregister
		// removes one occurrence.
		this.listeners.add(listener);
	}

	/**
	 * イベント実行メソッドの登録を解除する。
	 * @param listener
	 */
	public void unregisterListener(final Callback listener) {
		this.listeners.remove(listener);
	}

	public interface Callback {
		public void sendEvent();
	}
}
