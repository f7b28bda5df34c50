/*
 * Checks that a value put through CommonUtil while CommonService is bound survives unbinding and
 * is read back through a newly bound service. Binding, load and then Device.idle must come in that
 * order before reads or writes, and the test expects the properties file to exist once the service
 * is unbound.
 */
package jp.co.cyberagent.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.host.Device;

/** The settings store: CommonUtil reaches CommonService once it is bound, and the service keeps values in a file. */
@RunWith(RobolectricTestRunner.class)
public class CommonServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CommonUtil.unbind(app);
    }

    @Test
    public void aValuePutIsReadBackFromANewService() {
        // Unbinding first shows that, with no service bound, a read falls back to the default
        // given, here null.
        CommonUtil.unbind(app);
        assertNull(CommonUtil.getString(app, "KEY_IS_SE", null));

        Device.provideBoundService(app, CommonService.class);
        CommonUtil.load(app);
        // idle lets the bind complete and load take effect before put runs.
        Device.idle();
        CommonUtil.put(app, "KEY_IS_SE", false);
        CommonUtil.saveFirstLaunchCoin(app, 40);

        CommonUtil.unbind(app);
        // After unbinding, the values must be on disk in the common properties file, since the
        // next service starts with nothing in memory.
        assertTrue(new File(app.getFilesDir(), CommonConstants.COMMON_PROPERTIES_NAME).isFile());
        Device.provideBoundService(app, CommonService.class);
        CommonUtil.load(app);
        Device.idle();
        // The default true is returned only on a miss, so reading false proves the stored value
        // came back.
        assertEquals(false, CommonUtil.getBoolean(app, "KEY_IS_SE", true));
        assertEquals(40, CommonUtil.getFirstLaunchCoin(app));
    }
}
