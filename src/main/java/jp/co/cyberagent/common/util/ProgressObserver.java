/*
 * Collects the results of num asynchronous tasks keyed by a per-task sequence number. It tells the
 * listener once the number of distinct sequences reaches num, passing whether every stored result
 * succeeded.
 */
package jp.co.cyberagent.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 複数の非同期処理の進捗管理を行う。
 * - 実行数を指定しインスタンス生成
 * - 各実処理でsetResult呼出し。実処理毎にユニークなsequenceを指定
 * - 一連の処理終了後(成功/失敗)にListenerで通知。
 */
public class ProgressObserver {
	private int num;
	private Listener listener;
	private Map<Integer, Result> map = new HashMap<Integer, Result>();

	/**
	 * コンストラクタ
	 * @param num 実行する非同期の数
	 */
	public ProgressObserver(final int num) {
		this.num = num;
	}

	public int getCount() {
		return this.num;
	}

	public void setResult(final int sequence, final boolean isSuccess, final Object entity) {
		// A repeated sequence overwrites its Result instead of counting again, so duplicates never
		// finish the set early.
		Result result = this.map.get(sequence);
		if (result == null) {
			result = new Result();
			this.map.put(sequence, result);
		}
		result.setSuccess(isSuccess);
		result.setEntity(entity);
		// With num = 3, sequences 0, 1 and 2 end it on the third call. Any later call fires onEnd
		// again, and num = 0 never fires from here.
		if (isEnded()) {
			if (listener != null) {
				listener.onEnd(isSuccessAll());
			}
		}
	}

	public Result getResult(final int sequence) {
		return this.map.get(sequence);
	}

	public boolean isEnded() {
		return this.num == this.map.size();
	}

	private boolean isSuccessAll() {
		Collection<Result> values = this.map.values();
		for (Iterator<Result> it = values.iterator(); it.hasNext();) {
			Result result = it.next();
			if (!result.isSuccess()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A listener set after the last result is not called for it.
	 */
	public void setListener(final Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		public void onEnd(final boolean isAllSuccess);
	}
	public static class Result {
		private boolean isSuccess;
		private Object entity;

		public void setSuccess(final boolean isSuccess) {
			this.isSuccess = isSuccess;
		}
		public boolean isSuccess() {
			return this.isSuccess;
		}
		public void setEntity(final Object entity) {
			this.entity = entity;
		}
		public Object getEntity() {
			return this.entity;
		}
	}
}
