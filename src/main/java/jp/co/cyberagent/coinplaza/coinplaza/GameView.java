/*
 * Title-scene GL surface: the constructor links the view to the game before installing a Renderer
 * built from it. onTouchEvent maps down, move and up to JNILib event codes and queues each one,
 * with its coordinates, onto the GL thread.
 */
package jp.co.cyberagent.coinplaza.coinplaza;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import jp.co.cyberagent.coinplaza.gl.JNILib;

/**
 * タイトルのシーンを描く GL ビュー (OpenGL ES 2.0). タッチはクリック可能な間だけ GL スレッドで
 * タイトルのシーンに渡す.
 */
public class GameView extends GLSurfaceView {

    public GameView(Context context, GameMain game) {
        super(context);
        // Renderer reads the view from the game, so it is set before the surface exists.
        game.setGameView(this);
        setEGLContextClientVersion(2);
        setRenderer(new jp.co.cyberagent.coinplaza.coinplaza.Renderer(game));
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An unclickable view passes touches on unconsumed; every other action besides down, move
        // and up is also declined below.
        if (!isClickable()) {
            return false;
        }
        final int ev;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            ev = JNILib.EVENT_TOUCH_DOWN;
            break;
        case MotionEvent.ACTION_MOVE:
            ev = JNILib.EVENT_TOUCH_MOVE;
            break;
        case MotionEvent.ACTION_UP:
            ev = JNILib.EVENT_TOUCH_UP;
            break;
        default:
            return false;
        }
        // The coordinates are copied into finals before queueing, because the MotionEvent may be
        // recycled once this call returns.
        final float x = event.getX();
        final float y = event.getY();
        queueEvent(new Runnable() {
            public void run() {
                JNILib.onTouch(ev, x, y);
            }
        });
        return true;
    }
}
