/*
 * Declares a contract for adding to, reading and subtracting from an integer count kept per string
 * key.
 */
package jp.co.cyberagent.common.data;

public interface ItemManager {
	public void addItemCount(String key, int count);

	public int getItemCount(String key);

	public void subtractItemCount(String key, int count);
}
