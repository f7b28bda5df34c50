/*
 * Wraps twitter4j for the app's Twitter features: it obtains access tokens by xAuth or by the
 * PIN-based OAuth exchange, posts tweets, and uploads images through a chosen media provider. It
 * also stores one account as JSON in a private file, reads it back and deletes it. Each network
 * method builds its own configuration from the consumer key and secret in TwitterConst. Tweeting
 * and uploading need a TwitterAccount whose token and secret came from one of the token methods or
 * from getSavedTwitterAccount. The save, load and remove methods must resolve the same context and
 * file name, or they will not find each other's file.
 */
package jp.melvoza.amebasp.common.android.twitter;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jp.melvoza.amebasp.common.android.util.ContextUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.util.ClassUtil;
import jp.melvoza.amebasp.common.util.StringUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.IOUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * melvozaSPで使用するTwitterクライアント.
 *
 */
public class MelvozaSPTwitterClient {

    private final  String TAG = MelvozaSPTwitterClient.class.getSimpleName();

    /**
     * xAuthから認証を行う.
     * @param userName
     * @param password
     * @return トークン
     * @throws Exception
     */
    public TwitterAccount getAccessTokenByXAuth(String userName, String password) throws Exception {

        TwitterFactory factory = createTwitterFactory();
        Twitter twitter = factory.getInstance();
        // With a username and password, twitter4j's getOAuthAccessToken performs the xAuth
        // exchange. The username is stored exactly as the caller passed it.
        AccessToken accessToken = twitter.getOAuthAccessToken(userName, password);

        TwitterAccount tw = new TwitterAccount(userName, accessToken.getToken(), accessToken.getTokenSecret());

        return tw;
    }

    /**
     * OAuthにより認証を行う.
     * @param requestToken
     * @param pin
     * @return トークン
     * @throws Exception
     */
    public TwitterAccount getAccessTokenByOAuth(RequestToken requestToken, String pin) throws Exception {

        TwitterFactory factory = createTwitterFactory();
        Twitter twitter = factory.getInstance();
        AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);

        // The PIN exchange does not return the user's name, so it is taken from the Twitter
        // instance, which now holds the new access token.
        String screenName = twitter.getScreenName();

        TwitterAccount tw = new TwitterAccount(screenName, accessToken.getToken(), accessToken.getTokenSecret());

        return tw;
    }

    /**
     * つぶやきをポストする.
     * @param tweetStr
     * @param account 呟くアカウント情報
     * @throws Exception
     */
    public void tweet(String tweetStr, TwitterAccount account) throws Exception {
        TwitterFactory factory = createTwitterFactory();
        // The factory carries only consumer credentials, so the account's token and secret are
        // attached to this one instance.
        AccessToken accessToken = new AccessToken(account.token, account.tokenSecret);
        Twitter twitter = factory.getInstance(accessToken);
        twitter.updateStatus(tweetStr);
    }

    /**
     * 画像を投稿する.
     * @param path 画像までのPATH
     * @param provider 投稿先プロバイダ
     * @param account 投稿するアカウント情報
     * @throws TwitterException
     */
    public String uploadFile(String path, MediaProvider provider, TwitterAccount account) throws TwitterException {
        // A null message means the image is uploaded without accompanying text.
        return uploadFile(path, null, provider, account);
    }

    public String uploadFile(String path, String message, MediaProvider provider, TwitterAccount account) throws TwitterException {
        // コンフィグを構成
        new ConfigurationBuilder();
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true);
        cb.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
        cb.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
        cb.setOAuthAccessToken(account.token);
        cb.setOAuthAccessTokenSecret(account.tokenSecret);

        MediaProvider mediaProv = null;
        // A null provider falls back to YFROG. Each branch pairs the provider with its own API key
        // from TwitterConst, and the same constant is passed on to the uploader.
        if (provider == null || provider.equals(MediaProvider.YFROG)) {
            cb.setMediaProviderAPIKey(TwitterConst.YFROG_API_KEY);
            mediaProv = MediaProvider.YFROG;
        } else if (provider.equals(MediaProvider.IMG_LY)) {
            cb.setMediaProviderAPIKey(TwitterConst.IMG_LY_API_KEY);
            mediaProv = MediaProvider.IMG_LY;
        } else if (provider.equals(MediaProvider.MOBYPICTURE)) {
            cb.setMediaProviderAPIKey(TwitterConst.MOBYPICTURE_API_KEY);
            mediaProv = MediaProvider.MOBYPICTURE;
        } else if (provider.equals(MediaProvider.PLIXI)) {
            cb.setMediaProviderAPIKey(TwitterConst.PLIXI_API_KEY);
            mediaProv = MediaProvider.PLIXI;
        } else if (provider.equals(MediaProvider.POSTEROUS)) {
            cb.setMediaProviderAPIKey(TwitterConst.POSTEROUS_API_KEY);
            mediaProv = MediaProvider.POSTEROUS;
        } else if (provider.equals(MediaProvider.TWIPL)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWIPL_API_KEY);
            mediaProv = MediaProvider.TWIPL;
        } else if (provider.equals(MediaProvider.TWIPPLE)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWIPPLE_API_KEY);
            mediaProv = MediaProvider.TWIPPLE;
        } else if (provider.equals(MediaProvider.TWITGOO)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWITGOO_API_KEY);
            mediaProv = MediaProvider.TWITGOO;
        } else if (provider.equals(MediaProvider.TWITPIC)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWITPIC_API_KEY);
            mediaProv = MediaProvider.TWITPIC;
        } else if (provider.equals(MediaProvider.LOCKERZ)) {
            cb.setMediaProviderAPIKey(TwitterConst.LOCKERZ_API_KEY);
            mediaProv = MediaProvider.LOCKERZ;
        }

        // The uploader is built from the configuration above, which holds the consumer
        // credentials, the account token and the provider key.
        ImageUpload upload = new ImageUploadFactory(cb.build()).getInstance(mediaProv);

        File uploadFile = new File(path);
        String url = "";
        // When StringUtil.isBlank accepts the message, the image is sent alone. The returned
        // string is whatever the provider's uploader reports, and the method returns it unchanged.
        if (StringUtil.isBlank(message)) {
            url = upload.upload(uploadFile);
        } else {
            url = upload.upload(uploadFile, message);
        }
        return url;
    }

    /**
     * Twitterのアカウント情報を保存.
     * @param context
     * @param tw
     */
    public void saveTwitterAccount(Context context, TwitterAccount tw) {

        // A null account, or a null or empty token or secret, is rejected before anything is
        // written. The userName is not checked.
        if (tw == null || tw.token == null || tw.tokenSecret == null
                || tw.token.length() == 0 || tw.tokenSecret.length() == 0) {
            throw new IllegalArgumentException("アカウント情報がnullです。");
        }

        // When IS_MELVOZA is set, the file goes through the context from
        // ContextUtil.getMelvozaSPHomeContext. Load and remove switch the same way, and all three
        // must stay in step or the file is not found.
        if (MelvozaOAuthConst.IS_MELVOZA) {
            context = ContextUtil.getMelvozaSPHomeContext(context);
        }

        // JSON.encode writes the account's properties, and getSavedTwitterAccount reads them back
        // by the keys userName, token and tokenSecret.
        String jsonStr = JSON.encode(tw);
        OutputStream os = null;
        try {
            // MODE_PRIVATE without append replaces any existing file, so only the most recently
            // saved account is kept.
            os = context.openFileOutput("TwitterAuthToken", Context.MODE_PRIVATE);
            IOUtils.write(jsonStr, os, "UTF-8");
        } catch (IOException ex) {
            // A write failure is only logged, so the caller cannot tell that nothing was saved.
            SpLog.d(TAG, "トークン情報の書き込みに失敗しました", ex);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * 保存してあるTwitterアカウント情報を取得.
     * @param context
     * @return
     */
    public TwitterAccount getSavedTwitterAccount(Context context) {

        if (MelvozaOAuthConst.IS_MELVOZA) {
            context = ContextUtil.getMelvozaSPHomeContext(context);
        }

        InputStream is = null;

        TwitterAccount tw = null;

        try {
            is = context.openFileInput("TwitterAuthToken");
            String jsonStr = IOUtils.toString(is, "UTF-8");
            if (TextUtils.isEmpty(jsonStr)) {
                return tw;
            }

            // The decoded value is assumed to be a JSON object. Each field is converted to a
            // String through ClassUtil.adjustObjectType.
            Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(jsonStr);
            String userName = ClassUtil.adjustObjectType(jsonMap.get("userName"), String.class);
            String token = ClassUtil.adjustObjectType(jsonMap.get("token"), String.class);
            String tokenSecret = ClassUtil.adjustObjectType(jsonMap.get("tokenSecret"), String.class);
            tw = new TwitterAccount(userName, token, tokenSecret);

        } catch (IOException ex) {
            SpLog.d(TAG, "トークン情報の読み込みに失敗しました", ex);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return tw;
    }

    /**
     * 保存したアカウント情報を削除.
     * @param context
     */
    public void removeSavedTwitterAccount(Context context) {

        if (MelvozaOAuthConst.IS_MELVOZA) {
            context = ContextUtil.getMelvozaSPHomeContext(context);
        }
        context.deleteFile("TwitterAuthToken");

    }

    /**
     * Holds only the consumer key and secret. Callers either attach an access token per instance
     * or use the result to start authentication.
     */
    public TwitterFactory createTwitterFactory() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
        builder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
        TwitterFactory factory = new TwitterFactory(builder.build());
        return factory;
    }
}
