/*
 * Draws the game scene through an anonymous FixedFPSRenderer. Surface creation hands the GameMain
 * to JNILib.setup, size changes go to JNILib.resize, and each frame calls JNILib.render unless
 * holding is set. The first rendered frame tells the CoinPusher activity to dispose of its loading
 * view, and does so only once. Touch-downs are queued to the GL thread, and every touch event is
 * consumed.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.coinplaza.gl.FixedFPSRenderer;

/**
 * ゲームのシーンを描く GL ビュー (OpenGL ES 2.0). タッチした位置は GL スレッドでゲームに渡す.
 * pause() の間はフレームを進めない (ランキングなどのウィンドウを開いている間).
 */
public class GameView extends GLSurfaceView {

    /**
     * Written on the UI thread by pause and resume and read on the GL thread in onDraw, which is
     * why it is volatile.
     */
    private volatile boolean holding = false;

    public GameView(final CoinPusher activity, final GameMain main) {
        super(activity);
        main.setGameView(this);
        setEGLContextClientVersion(2);
        setRenderer(new FixedFPSRenderer() {

            // Touched only on the GL thread; it limits disposal of the loading view to one call
            // per renderer.
            private boolean drawn = false;

            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                JNILib.setup(main);
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                JNILib.resize(width, height);
            }

            @Override
            public void onDraw(GL10 gl, float dt) {
                // While held, the frame limiter still runs, but the native scene is neither
                // advanced nor drawn, and the loading view is not dismissed.
                if (holding) {
                    return;
                }
                JNILib.render();
                // 最初のフレームを描いたら読み込み画面を消す
                if (!drawn) {
                    drawn = true;
                    // This call is made on the GL thread, not the UI thread.
                    activity.disposeLoadingView();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();
            queueEvent(new Runnable() {
                public void run() {
                    JNILib.onTouch(x, y);
                }
            });
        }
        // Every event is reported as handled, so the view keeps receiving the rest of a gesture
        // even though only downs are forwarded.
        return true;
    }

    /**
     * フレームを止める.
     */
    public void pause() {
        holding = true;
    }

    /**
     * フレームを再開する.
     */
    public void resume() {
        holding = false;
    }
}
