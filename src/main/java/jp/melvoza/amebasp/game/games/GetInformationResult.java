/*
 * Serializable notice result that declares nothing beyond its serialization version.
 */
package jp.melvoza.amebasp.game.games;

import java.io.Serializable;

/**
 * ゲームのお知らせ.
 */
public class GetInformationResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
