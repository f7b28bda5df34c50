/*
 * Checks that item counts added and subtracted through one CoinPusherItemManager are read back by
 * a second manager built on the same application. It also checks that the stored column does not
 * hold the count as plain text, and that a subtraction which would take a count below zero throws
 * and leaves the count as it was.
 */
package jp.co.cyberagent.coinplaza.coinpusher.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Item counts kept through the item content provider. */
@RunWith(RobolectricTestRunner.class)
public class CoinPusherItemManagerTest {

    @Test
    public void countsSurviveANewManagerAreEncipheredAndCannotGoBelowZero() {
        CoinPusherItemManager items = new CoinPusherItemManager(RuntimeEnvironment.getApplication());
        items.addItemCount("ITEM_WALL", 3);
        items.addItemCount("ITEM_WALL", 2);
        // The net count after these three calls is 3 + 2 - 4 = 1, and a type never added reads as
        // 0.
        items.subtractItemCount("ITEM_WALL", 4);

        CoinPusherItemManager later = new CoinPusherItemManager(RuntimeEnvironment.getApplication());
        assertEquals(1, later.getItemCount("ITEM_WALL"));
        assertEquals(0, later.getItemCount("ITEM_BALL"));
        // Queries the raw row through the manager's resolver so the test sees the stored form,
        // which must differ from the text "1" of the count it decodes to.
        try (Cursor stored = later.resolver.query(Uri.parse(CoinPusherItemManager.CONTENT_URI),
                new String[] {"count"}, "type=?", new String[] {"ITEM_WALL"}, null)) {
            assertTrue(stored.moveToFirst());
            assertNotEquals("1", stored.getString(0));
        }

        // Taking 2 from a count of 1, or 1 from a type with no row and so a count of 0, would go
        // negative, so each call must throw; the check after them shows the failed calls changed
        // nothing.
        assertThrows(RuntimeException.class, () -> later.subtractItemCount("ITEM_WALL", 2));
        assertThrows(RuntimeException.class, () -> later.subtractItemCount("ITEM_BALL", 1));
        assertEquals(1, later.getItemCount("ITEM_WALL"));
    }
}
