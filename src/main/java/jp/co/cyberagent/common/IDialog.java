/*
 * Dialog contract for showing, dismissing, back-key handling and a loading state.
 */
package jp.co.cyberagent.common;

public interface IDialog {
	public void show();
	public void dismiss();
	public boolean onPressBackKey();

	public void setLoading(boolean stat);
}
