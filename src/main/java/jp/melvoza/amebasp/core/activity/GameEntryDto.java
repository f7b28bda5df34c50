package jp.melvoza.amebasp.core.activity;

import java.io.Serializable;

/**
 * ゲームのアクティビティ.
 */
public class GameEntryDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
