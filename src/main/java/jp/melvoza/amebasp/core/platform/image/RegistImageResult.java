/*
 * Holds the ID and URL of a registered image, both kept as strings with plain getters and setters.
 */
package jp.melvoza.amebasp.core.platform.image;

import java.io.Serializable;

/**
 * 画像登録 結果.
 */
public class RegistImageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageId;
    private String imageUrl;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(final String imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
