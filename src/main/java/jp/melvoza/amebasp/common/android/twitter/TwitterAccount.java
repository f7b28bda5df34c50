/*
 * Holds a Twitter user name together with its access token and token secret, as public fields set
 * by the constructor.
 */
package jp.melvoza.amebasp.common.android.twitter;

/**
 * Twitter のアカウントとアクセストークン.
 */
public class TwitterAccount {

    public String userName;

    public String token;

    public String tokenSecret;

    public TwitterAccount(final String userName, final String token, final String tokenSecret) {
        this.userName = userName;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }
}
