package jp.melvoza.amebasp.core.platform.pigg;

import java.io.Serializable;

/**
 * ピグユーザー情報 (性別 1:男性 2:女性).
 */
public class GetUserResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int gender;

    public int getGender() {
        return gender;
    }

    public void setGender(final int gender) {
        this.gender = gender;
    }
}
