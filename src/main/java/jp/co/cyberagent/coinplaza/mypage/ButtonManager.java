/*
 * Declares a click method that takes a common-package button and does no work.
 */
package jp.co.cyberagent.coinplaza.mypage;

import jp.co.cyberagent.common.util.CustomImageButton;

public class ButtonManager {

    public void performClick(CustomImageButton btn) {
    }
}
