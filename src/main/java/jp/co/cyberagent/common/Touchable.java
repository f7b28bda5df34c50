/*
 * Hit test telling whether a point lies on the object.
 */
package jp.co.cyberagent.common;

public interface Touchable {
	public boolean exists(final float x, final float y);
}
