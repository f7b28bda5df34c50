/*
 * Fetches the number of events from the event-count endpoint on a new background thread and
 * reports it to the registered listener. The response body is decoded as UTF-8 and parsed as an
 * integer. A null body or a parse failure reports 0. The callback runs on that worker thread, not
 * the caller's, and is skipped when no listener is set.
 */
package jp.co.cyberagent.common.event;

import android.content.Context;

import jp.co.cyberagent.common.util.HttpUtil;

public class EventManager {
	private static final boolean DEBUG = false;
	private static final String TAG = "ABC";

	private Context context;
	private EventListener listener;

	public EventManager(Context context) {
		this.context = context;
	}

	public void checkEventCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				String url = getEventCountUrl();
				byte[] data = HttpUtil.getBytes(url);
				if (data != null) {
					try {
						String str = new String(data,"UTF-8");
						// Integer.valueOf rejects surrounding whitespace, so a body such as "3\n"
						// leaves count at 0.
						count = Integer.valueOf(str);
					} catch (Exception e) {
					}
				}
				if(listener != null) {
					listener.onCheckEventCount(count);
				}
			}

		}).start();
	}

	/**
	 * The game ID is appended with no separator, relying on EVENT_COUNT_URL ending in "/".
	 */
	public String getEventCountUrl() {
		StringBuilder builder = new StringBuilder(EventConstants.EVENT_COUNT_URL);
		if (EventConstants.IS_GAME_ID) {
			builder.append(EventConstants.GAME_ID);
		}

		return builder.toString();
	}

	public EventListener getEventListener() {
		return listener;
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public interface EventListener {
		public void onCheckEventCount(int count);
	}
}
