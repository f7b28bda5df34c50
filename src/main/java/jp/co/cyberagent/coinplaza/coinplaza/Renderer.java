/*
 * Connects a fixed-rate GL renderer to native code: surface creation binds the game's native
 * library and initializes the game, size changes forward dimensions and screen density, and every
 * frame calls native render.
 */
package jp.co.cyberagent.coinplaza.coinplaza;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;

import jp.co.cyberagent.coinplaza.gl.FixedFPSRenderer;
import jp.co.cyberagent.coinplaza.gl.JNILib;

public class Renderer extends FixedFPSRenderer {

	private GameMain game;
	private static final String TAG = "CoinPlaza";
	private static final boolean DEBUG = false;

	private boolean isInitialized = false;

	public Renderer(GameMain game) {
		this.game = game;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Context context = game.getGameView().getContext();
		// Display density is passed so the native side can scale to screen size as well as pixel
		// dimensions.
		JNILib.resize(width, height, context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		JNILib.setup(game.getJNILib());

		// Runs after JNILib.setup, so the native library is already bound when the game
		// initializes.
		game.init();
		isInitialized = true;
	}

	@Override
	public void onDraw(GL10 gl, float dt) {
		JNILib.render();
	}
}
