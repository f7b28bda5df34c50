/*
 * Contract for a post confirmation dialog: resume, hide, dismiss, and an error animation that
 * reports to a listener.
 */
package jp.co.cyberagent.coinplaza.coinpusher.dialog;

import android.view.animation.Animation;

public interface ConfirmPostDialog {
    void resume();
    
    void hide();
    
    void dismiss();
    
    void startErrorAnim(Animation.AnimationListener listener);
}
