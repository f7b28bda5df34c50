/*
 * Holds a pigg user's gender and whether the user has a pigg, as int codes.
 */
package jp.melvoza.amebasp.core.platform.pigg;

import java.io.Serializable;

/**
 * ピグユーザー情報 (性別 1:男性 2:女性、ピグの有無 1:あり 0:なし).
 */
public class GetUserResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so a missing gender reads as 0, which matches neither 1 nor 2.
     */
    private int gender;

    private int existpigg;

    public int getGender() {
        return gender;
    }

    public void setGender(final int gender) {
        this.gender = gender;
    }

    public int getExistpigg() {
        return existpigg;
    }

    public void setExistpigg(final int existpigg) {
        this.existpigg = existpigg;
    }
}
