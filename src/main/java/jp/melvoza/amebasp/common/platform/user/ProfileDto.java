/*
 * Carries one user's Melvoza ID and nickname; ClassUtil builds one from each decoded JSON object
 * the profile API returns.
 */
package jp.melvoza.amebasp.common.platform.user;

import java.io.Serializable;

/**
 * プロフィール情報.
 */
public class ProfileDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String melvozaId;

    private String nickname;

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }
}
