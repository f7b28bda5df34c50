/*
 * Checks that a sound added to SoundManager plays only after it is marked with play() and
 * playAll() runs, and never while the SE setting is off. Each manager is built after its setting
 * is stored, and Robolectric's SoundPool shadow records which resources were played.
 */
package jp.co.cyberagent.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;
import jp.co.cyberagent.common.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Sound effects marked with play() sound at playAll(), unless the SE setting is off. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the private pool field by reflection, so the SoundPool shadow can report which
     * resources played.
     */
    private static ShadowSoundPool pool(SoundManager sounds) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "pool"));
    }

    @Test
    public void aMarkedTapSoundPlaysOnlyWhileSoundEffectsAreOn() {
        ConditionUtils.setSE(app, true);
        SoundManager sounds = new SoundManager(app);
        sounds.add(R.raw.common_pigu_tap, "tap");
        sounds.playAll();
        // playAll alone plays nothing, because the added sound has not been marked.
        assertFalse(pool(sounds).wasResourcePlayed(R.raw.common_pigu_tap));
        sounds.get("tap").play();
        sounds.playAll();
        assertTrue(pool(sounds).wasResourcePlayed(R.raw.common_pigu_tap));
        // Stopping a name that was never added must not throw.
        sounds.stop("unknown");

        // A second manager is built after SE is turned off; marking the sound and calling playAll
        // must still play nothing.
        ConditionUtils.setSE(app, false);
        SoundManager muted = new SoundManager(app);
        muted.add(R.raw.common_pigu_tap, "tap");
        muted.get("tap").play();
        muted.playAll();
        assertFalse(pool(muted).wasResourcePlayed(R.raw.common_pigu_tap));
    }
}
