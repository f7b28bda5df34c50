/*
 * Java entry points into the native coin-jni library, which the static initializer loads when the
 * class is first initialised. Every method is static synchronized, so all calls lock JNILib.class
 * and run one at a time even when they come from different threads; for example, a render call and
 * an onTouch call cannot overlap.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

/**
 * JNI間のI/Oクラスです。
 *
 */
public final class JNILib {

    static {
        // If the library cannot be found or loaded, System.loadLibrary throws UnsatisfiedLinkError
        // during class initialisation, and every later use of JNILib then fails as well.
        System.loadLibrary("coin-jni");
    }

    /**
     * コンストラクタです。
     *
     */
    private JNILib() {

        // Do nothing
    }

    public static native synchronized boolean setup(GameMain activity);
    public static native synchronized void shutdown();
    public static native synchronized void resize(int width, int height);
    public static native synchronized void loadData();
    public static native synchronized void saveData();
    public static native synchronized void resume();
    public static native synchronized void pause();
    public static native synchronized boolean isPausing();
    public static native synchronized boolean onTouch(float x, float y);
    public static native synchronized double getCoinCount();
    public static native synchronized double getMaxCoinCount();
    public static native synchronized void setStatus(int status, boolean sound, boolean flash);
    public static native synchronized void addCoin(float deltaCoin);
    public static native synchronized void addDeltaCoinCount(int zaroCount, double deltaCoin);
    public static native synchronized double getDeltaCoinCount(int zaroCount);
    public static native synchronized void setCoinCount(double deltaCoin, double smoothTime);
    public static native synchronized void setMaxCoinCount(double maxCoin);
    public static native synchronized void render();
    public static native synchronized boolean pressBackKey();
    public static native synchronized boolean clickBingo();
    public static native synchronized void closeBingo();
    public static native synchronized void closeTutorial();
    public static native synchronized void sendGameEvent(int zaroCount, int buysZaroCount,
            int buysCount, int buysValue, int completeMissionCount, String debugInfo);
    public static native synchronized boolean canUseItem();
    public static native synchronized void useItem(int itemId);
    public static native synchronized void clickItem();
    public static native synchronized int clickDebug(int mode, int param);
}
