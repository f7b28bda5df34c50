package jp.melvoza.amebasp.core.platform.image;

import java.io.Serializable;

/**
 * 画像登録 結果.
 */
public class RegistMiscImageResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
