/*
 * Throttles GLSurfaceView frames to FPS by sleeping in onDrawFrame until one frame interval has
 * passed since the previous frame. It then calls onDraw with the elapsed seconds actually
 * measured.
 */
package jp.co.cyberagent.coinplaza.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * フレームレートを上限 FPS に抑えて onDraw を呼ぶレンダラー.
 */
public abstract class FixedFPSRenderer implements GLSurfaceView.Renderer {

    private static final int FPS = 30;

    /**
     * 1,000,000,000 / 30 = 33,333,333 ns; integer division drops the fraction.
     */
    private static final long FRAME_NANOS = 1000000000L / FPS;

    private long lastFrame = 0;

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        if (lastFrame != 0) {
            long wait = lastFrame + FRAME_NANOS - now;
            if (wait > 0) {
                try {
                    // Splits the wait into milliseconds plus leftover nanoseconds; for example,
                    // 20,500,000 ns sleeps 20 ms and 500,000 ns.
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the frame is drawn early rather than
                    // skipped.
                    Thread.currentThread().interrupt();
                }
                // The clock is read again after sleeping, so dt covers any oversleep.
                now = System.nanoTime();
            }
        }
        float dt = lastFrame == 0 ? 0f : (now - lastFrame) / 1000000000f;
        lastFrame = now;
        onDraw(gl, dt);
    }

    /**
     * 1フレームの描画.
     *
     * @param dt 前のフレームからの経過秒 (最初のフレームは 0)
     */
    public abstract void onDraw(GL10 gl, float dt);
}
