/*
 * Serves a shared string key/value store to bound clients through the ICommonService binder.
 * onCreate loads a private properties file into memory. getString reads that in-memory copy when
 * it holds the key and otherwise falls back to the common SharedPreferences, while setString
 * updates the copy and rewrites the whole file. Nothing here writes to SharedPreferences.
 */
package jp.co.cyberagent.common;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class CommonService extends Service {

    private static final String TAG = "Common";
    private static final boolean DEBUG = false;

    private Properties prop = new Properties();

    private ICommonService.Stub binder = new ICommonService.Stub() {
        @Override
        public String getString(String key, String defValue) throws RemoteException {
            final String ret;
            // A key saved through setString shadows any SharedPreferences value for that key.
            // defValue applies only when the chosen source lacks the key.
            if (!prop.containsKey(key)) {
                SharedPreferences pref = getSharedPreferences(CommonConstants.COMMON_PREFERENCES_NAME, MODE_PRIVATE);
                ret = pref.getString(key, defValue);
            } else {
                ret = prop.getProperty(key, defValue);
            }
            return ret;
        }

        @Override
        public void setString(String key, String str) throws RemoteException {
            if (key != null && str != null) {
                prop.setProperty(key, str);
                store();
            }
        }
    };

    public CommonService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        load();
    }

    private void load() {
        try {
            // On first run the file is absent, so the exception is swallowed and prop stays empty.
            InputStream in = openFileInput(CommonConstants.COMMON_PROPERTIES_NAME);
            prop.load(in);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * ファイル書き出し
     */
    public void store() {
        try {
            OutputStream out = openFileOutput(CommonConstants.COMMON_PROPERTIES_NAME, MODE_PRIVATE);
            if (prop == null) {
                return;
            }
            prop.store(out, null);
            out.close();
        } catch (Exception e) {
        }
    }
}
