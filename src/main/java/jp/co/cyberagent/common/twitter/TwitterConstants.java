/*
 * Holds the consumer key and secret that TwitterManager hands to twitter4j; the private
 * constructor keeps the class from being instantiated.
 */
package jp.co.cyberagent.common.twitter;

public final class TwitterConstants {

    /**
     * Twitter APIのコンシュマキー
     */
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    /**
     * Twitter APIのコンシュマシークレット
     */
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    
    private TwitterConstants(){};
}
