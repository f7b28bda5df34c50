/*
 * Serializable friends result that declares nothing beyond its serialization version.
 */
package jp.melvoza.amebasp.game.games;

import java.io.Serializable;

/**
 * 同じゲームで遊んだフレンド.
 */
public class GetFriendsInCurrentGameResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
