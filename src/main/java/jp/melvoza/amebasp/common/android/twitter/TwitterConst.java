/*
 * Collects the Twitter consumer key and secret, taken from a shared constants class, with API keys
 * for several image-posting services. All of them are static final strings, and the private
 * constructor blocks instantiation.
 */
package jp.melvoza.amebasp.common.android.twitter;

import jp.co.cyberagent.common.twitter.TwitterConstants;

/**
 * Twitter と画像投稿サービスの API キー.
 */
public final class TwitterConst {

    /**
     * Read from the shared constants class, so a change to the key there changes it here.
     */
    public static final String CONSUMER_KEY = TwitterConstants.CONSUMER_KEY;
    public static final String CONSUMER_SECRET = TwitterConstants.CONSUMER_SECRET;

    public static final String IMG_LY_API_KEY = "YOUR_IMG_LY_API_KEY";
    public static final String MOBYPICTURE_API_KEY = "YOUR_MOBYPICTURE_API_KEY";
    public static final String PLIXI_API_KEY = "YOUR_PLIXI_API_KEY";
    public static final String POSTEROUS_API_KEY = "YOUR_POSTEROUS_API_KEY";
    public static final String TWIPL_API_KEY = "YOUR_TWIPL_API_KEY";
    public static final String TWIPPLE_API_KEY = "YOUR_TWIPPLE_API_KEY";
    public static final String TWITGOO_API_KEY = "YOUR_TWITGOO_API_KEY";
    public static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
    public static final String YFROG_API_KEY = "YOUR_YFROG_API_KEY";
    public static final String LOCKERZ_API_KEY = "YOUR_LOCKERZ_API_KEY";

    private TwitterConst() {
    }
}
