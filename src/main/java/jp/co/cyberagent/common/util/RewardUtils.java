/*
 * Holds one static flag, true until setOpenURLEnable changes it, shared by every caller in the
 * process; the class has no instances.
 */
package jp.co.cyberagent.common.util;

public final class RewardUtils {

    private static boolean isEnabledOpenURL = true;

    private RewardUtils() {

    }

    public static boolean isEnabledOpenURL() {
        return isEnabledOpenURL;
    }

    public static void setOpenURLEnable(boolean isEnabledOpenURL) {
        RewardUtils.isEnabledOpenURL = isEnabledOpenURL;
    }
}
