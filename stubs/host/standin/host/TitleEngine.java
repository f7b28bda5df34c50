/*
 * The host's window into the stand-in title engine (stubs/native/coinplaza-jni.c): what Java
 * sent it, and its state. The engine itself draws nothing.
 */
package standin.host;

public final class TitleEngine {

    static {
        System.loadLibrary("coinplaza-jni");
    }

    private TitleEngine() {
    }

    /** The events sent since the last call, one "id p1 p2 p3 [text]" line each. */
    public static native String takeEvents();

    /** Whether setup was given an object, the pause flag, the surface size and frames drawn. */
    public static native String state();
}
