/*
 * Holds a user's coin and gold counts, online state and tri-state flags, and can be passed between
 * components as a Parcelable. The public constructor fills coin and isFirstLaunch from the given
 * context. The parcel constructor restores only the fields that writeToParcel wrote, in the same
 * order.
 */
package jp.co.cyberagent.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.cyberagent.common.util.CoinUtils;

/**
 * ユーザーの保有資産やサービスのステータス等を格納するクラス。
 */
public class UserStatus implements Parcelable {

    /**
     * Values for the int flags, which can be unknown as well as true or false.
     */
    public final static int UNKNOWN = -1;
    public final static int FALSE = 0;
    public final static int TRUE = 1;
    /** アメーバID */
    public String melvozaId = null;
    /** コイン保有数 */
    public int coin = 0;
    /** アメーゴールド保有数 */
    public int gold = 0;
    /** サービスの稼動状態 */
    public boolean isOnline = true;
    /** ユーザー変更の有無 */
    public int isUserChanged = UNKNOWN;

    public int isFirstLogin = UNKNOWN;

    public int isFirstLaunch = UNKNOWN;

    /**
     * Not written to the parcel, so it reads false again after a parcel round trip.
     */
    public boolean translatedFromNoLogin = false;

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<UserStatus> CREATOR = new Creator<UserStatus>() {

        public UserStatus createFromParcel(Parcel in) {
            return new UserStatus(in);
        }

        public UserStatus[] newArray(int size) {
            return new UserStatus[size];
        }
    };

    /**
     * Not parceled, so an instance created from a parcel holds a null context, which
     * isSynchronizedCoin passes on as is.
     */
    private Context context;

    /**
     * UserStatusのインスタンス生成
     * 
     * @param context
     *            現在のアクティビティ
     */
    public UserStatus(Context context) {
        this.context = context;
        coin = CoinUtils.getLatestCoins(context);
        isFirstLaunch = (CommonUtil.isFirstLaunch(context) ? TRUE : FALSE);
    }

    /**
     * Reads must follow writeToParcel exactly: melvozaId, coin, gold, a one-element boolean array,
     * then isUserChanged, isFirstLogin and isFirstLaunch.
     */
    private UserStatus(Parcel in) {
        melvozaId = in.readString();
        coin = in.readInt();
        gold = in.readInt();
        // The online flag travels as a one-element boolean array, so it is read back into an array
        // of that same length.
        boolean[] b = new boolean[1];
        in.readBooleanArray(b);
        isOnline = b[0];
        isUserChanged = in.readInt();
        isFirstLogin = in.readInt();
        isFirstLaunch = in.readInt();
    }

    public boolean isSynchronizedCoin() {
        return CoinUtils.isSynchronizedCoin(context);
    }

    public int describeContents() {
        return 0;
    }

    private String convertFlagToString(int flag) {
        // Any value other than the three flags maps to "(FAIL)"; for example, 2 prints as
        // "(FAIL)".
        return (flag == UNKNOWN ? "UNKNOWN" : flag == TRUE ? "TRUE" : flag == FALSE ? "FALSE" : "(FAIL)");
    }

    /**
     * The text leaves out melvozaId and translatedFromNoLogin.
     */
    public String toString() {
        String cn = "\tcoin: " + this.coin + "\n";
        String gn = "\tgold: " + this.gold + "\n";
        String on = "\tisOnline: " + this.isOnline + "\n";
        String un = "\tisUserChanged: " + this.convertFlagToString(this.isUserChanged) + "\n";
        String fn = "\tisFirstLogin: " + this.convertFlagToString(this.isFirstLogin) + "\n";
        String ln = "\tisFirstLaunch: " + this.convertFlagToString(this.isFirstLaunch) + "\n";
        String s = "UserStatus" + "\n" + cn + gn + on + un + fn + ln;
        return s;
    }

    /**
     * The write order must match the parcel constructor exactly, since a Parcel stores values only
     * by position.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(melvozaId);
        out.writeInt(coin);
        out.writeInt(gold);
        out.writeBooleanArray(new boolean[] { isOnline });
        out.writeInt(isUserChanged);
        out.writeInt(isFirstLogin);
        out.writeInt(isFirstLaunch);
    }
}
