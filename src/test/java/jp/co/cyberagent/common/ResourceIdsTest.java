/*
 * Walks the nested classes of three resource-id classes by reflection and checks each field
 * against the built resources. Plain fields must name a resource whose type matches the nested
 * class name and whose entry matches the field name. Int fields of styleable are index fields and
 * are checked through their array instead. The test also pins the total count of plain fields
 * across the three classes.
 */
package jp.co.cyberagent.common;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every field of the three checked-in R classes names a built resource of its own type and name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyRFieldResolvesToItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : new Class<?>[] {jp.co.cyberagent.common.R.class,
                jp.co.cyberagent.coinplaza.coinplaza.R.class, jp.co.cyberagent.coinplaza.mypage.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                for (Field f : type.getDeclaredFields()) {
                    // The class.type.field path is the assertion message, so a failure names the
                    // field at fault.
                    String where = r.getName() + "." + type.getSimpleName() + "." + f.getName();
                    if (type.getSimpleName().equals("styleable")) {
                        if (f.getType() == int.class) {
                            // An index field names the attr at its place in the styleable's array.
                            String name = f.getName();
                            // The text before the first underscore names the styleable array; for
                            // a field Foo_bar holding 2, the test reads Foo[2] and expects an attr
                            // whose entry name is bar.
                            int[] attrs = (int[]) type.getField(name.substring(0, name.indexOf('_'))).get(null);
                            int id = attrs[f.getInt(null)];
                            assertEquals(where, "attr", res.getResourceTypeName(id));
                            assertEquals(where, name.substring(name.indexOf('_') + 1), res.getResourceEntryName(id));
                        }
                        // Styleable fields are left out of the count, and the int[] arrays
                        // themselves are only read through their index fields.
                        continue;
                    }
                    int id = f.getInt(null);
                    assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
                    // Resource entry names may contain dots, which a field name cannot, so dots
                    // become underscores before comparing.
                    assertEquals(where, f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                    checked++;
                }
            }
        }
        // The total of non-styleable fields across the three classes must be 1149, so adding or
        // removing any plain resource field fails here.
        assertEquals(3 * 383, checked);
    }
}
