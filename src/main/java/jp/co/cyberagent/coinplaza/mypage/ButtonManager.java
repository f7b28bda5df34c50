package jp.co.cyberagent.coinplaza.mypage;

/**
 * Click hook for CustomImageButton; performClick here has no effect.
 */
public class ButtonManager {

    public void performClick(CustomImageButton btn) {
    }
}
