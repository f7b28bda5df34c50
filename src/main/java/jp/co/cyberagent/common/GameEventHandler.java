/*
 * Callback that receives each GameEvent a component raises.
 */
package jp.co.cyberagent.common;

public interface GameEventHandler {
	public void onGameEvent(GameEvent event);
}
