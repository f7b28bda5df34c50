/*
 * The host's window into the stand-in game engine (stubs/native/coin-jni.c): what Java sent it,
 * and its state. The engine itself draws nothing.
 */
package standin.host;

public final class GameEngine {

    static {
        System.loadLibrary("coin-jni");
    }

    private GameEngine() {
    }

    /** The events sent since the last call, one "id p1 p2 p3 p4 [text]" line each. */
    public static native String takeEvents();

    /** Setup, the pause flag, coins, maximum, delta slots, coins dropped, surface and frames drawn. */
    public static native String state();
}
