/*
 * Serializable achievement value that declares nothing beyond its serialization version.
 */
package jp.melvoza.amebasp.game.achievement;

import java.io.Serializable;

/**
 * 実績.
 */
public class AchievementDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
