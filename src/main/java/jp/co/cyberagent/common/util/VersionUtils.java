/*
 * Checks whether the installed app is the latest version, and copies database files between app
 * data directories. checkVersion runs a VersionTask that reads this package's version name and
 * label and fetches the first line of a remote text file as the latest version. It compares the
 * two as up to three dot-separated numbers and hands a VersionCheckResult to the listener on the
 * main thread. createUpdateDialog builds a prompt that opens the market page for this package.
 * existsDatabase and copyDatabase work on files under /data/data/<package>/databases/.
 */
package jp.co.cyberagent.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.cyberagent.common.R;

/**
 * アプリのバージョンのチェック、及びデータベースコピーを行うためのユーティリティクラス。
 * 
 * 
 */
public final class VersionUtils {

    public static final String TAG = "ABC";

    public static final boolean DEBUG = false;

    /**
     * Remote text files whose first line is read as the latest version; either can be passed as
     * remoteUrlStr to checkVersion.
     */
    public static final String URL_COINPLAZA = "http://stats.example/ranking/txt/coinplaza/ver.txt";

    public static final String URL_BLACKJACK = "http://stats.example/ranking/txt/coinplaza/bj_ver.txt";

    /**
     * 新しいバージョンのチェックリスナーインターフェース。
     * 
     * 
     */
    public static interface VersionCheckListener {

        /**
         * 新しいバージョンのチェック後に呼び出される。
         * 
         * 
         * @param result チェック結果
         */
        public void onCheckedVersion(VersionCheckResult result);
    }

    /**
     * 新しいバージョンのチェック結果格納クラス。
     * 
     * 
     */
    public static class VersionCheckResult {

        private boolean isLatestVersion;

        private String latestVersion;

        private String installedVersion;

        private String applicationName;

        /**
         * Stays false unless a remote version line was read and compared. False therefore also
         * covers a failed package lookup, a non-200 status, an empty body or an exception, and the
         * other fields are then null.
         */
        private boolean isSuccess = false;

        /**
         * True when the remote version is not newer than the installed one, which includes the
         * case where the installed version is newer.
         */
        public boolean isLatestVersion() {
            return isLatestVersion;
        }

        protected void setLatestVersionFlag(boolean isLatestVersion) {
            this.isLatestVersion = isLatestVersion;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        protected void setLatestVersion(String latestVersion) {
            this.latestVersion = latestVersion;
        }

        public String getInstalledVersion() {
            return installedVersion;
        }

        protected void setInstalledVersion(String installedVersion) {
            this.installedVersion = installedVersion;
        }

        public String getApplicationName() {
            return applicationName;
        }

        protected void setApplicationName(String applicationName) {
            this.applicationName = applicationName;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    /**
     * バージョンチェックタスククラス。
     * 
     * 
     */
    public static class VersionTask extends AsyncTask<String, Integer, VersionCheckResult> {

        /**
         * Supplies the package manager and package name, which doInBackground reads on the
         * background thread.
         */
        private Activity activity;

        public VersionTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Both callbacks are empty here; checkVersion overrides onPostExecute to forward the
         * result.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(VersionCheckResult result) {
        }

        @Override
        protected VersionCheckResult doInBackground(String... arg) {
            // Only the first argument is used; a null URL skips all work and returns an
            // unsuccessful result.
            final String remoteUrlStr = arg[0];

            final VersionCheckResult result = new VersionCheckResult();

            if (remoteUrlStr != null) {
                URL remoteUrl = null;
                HttpURLConnection urlConn = null;
                InputStream is = null;
                PackageManager pkgMgr;
                PackageInfo pkgInfo;
                ApplicationInfo appInfo;

                String localVersion = null;
                CharSequence applicationName = null;

                // If this package cannot be looked up, the task returns before any network access.
                try {
                    pkgMgr = activity.getPackageManager();
                    final String pkgName = activity.getPackageName();
                    pkgInfo = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
                    localVersion = pkgInfo.versionName;
                    appInfo = pkgMgr.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                    applicationName = pkgMgr.getApplicationLabel(appInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    return result;
                }

                try {
                    remoteUrl = new URL(remoteUrlStr);
                    urlConn = (HttpURLConnection) remoteUrl.openConnection();
                    urlConn.setRequestMethod("GET");
                    // Connect and read each time out after 5000 ms; a timeout lands in the catch
                    // below and leaves the result unsuccessful.
                    urlConn.setConnectTimeout(5000);
                    urlConn.setReadTimeout(5000);   
                    urlConn.connect();
                    if (urlConn.getResponseCode() == 200) {
                        is = urlConn.getInputStream();
                        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        // Only the first line is read, so the version must stand alone on it; an
                        // empty body gives null and an unsuccessful result.
                        final String remoteVersion = br.readLine();
                        urlConn.disconnect();
                        is.close();

                        if (remoteVersion != null) {
                            // A non-numeric part or a null installed version leaves numbers null,
                            // so compare throws and the catch below returns the unsuccessful
                            // result.
                            final Version remoteVersionObj = new Version(remoteVersion);
                            final Version installedVersionObj = new Version(localVersion);

                            result.setInstalledVersion(installedVersionObj.toString());
                            result.setLatestVersion(remoteVersionObj.toString());
                            // Remote 1.10.0 against installed 1.9.5 first differs at index 1,
                            // where 10 > 9, so isNewer is true and the flag is false; equal
                            // versions give true.
                            result.setLatestVersionFlag(!remoteVersionObj
                                    .isNewer(installedVersionObj));
                            result.setApplicationName(String.valueOf(applicationName));
                            result.setSuccess(true);

                            return result;
                        }
                    }

                    urlConn.disconnect();
                } catch (Exception e) {
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }

            }

            return result;
        }

    }

    private static class Version {

        private String raw;

        private int[] numbers;

        public Version(String version) {
            this.raw = version;

            if (version != null) {
                final String[] nums = version.split("\\.");
                if (nums != null) {
                    numbers = new int[3];
                    try {
                        for (int i = 0; i < 3; i++) {
                            if (i > nums.length - 1) {
                                break;
                            }

                            numbers[i] = Integer.valueOf(nums[i]);
                        }
                    } catch (NumberFormatException e) {
                        numbers = null;
                    }
                }
            }
        }

        public int getNumber(int index) {
            return numbers[index];
        }

        /**
         * Compares the three parts in order and returns -1 or 1 at the first difference, or 0 if
         * there is none; both versions need a non-null numbers array.
         */
        public int compare(Version another) {
            for (int i = 0; i < 3; i++) {
                if (numbers[i] < another.getNumber(i)) {
                    return -1;
                }
                if (numbers[i] > another.getNumber(i)) {
                    return 1;
                }
            }
            return 0;
        }

        public boolean isNewer(Version another) {
            return (compare(another) == 1);
        }

        @Override
        public String toString() {
            // Returns the string as given rather than the parsed numbers, so "1.2" stays "1.2" and
            // not 1.2.0.
            return raw;
        }
    }

    private VersionUtils() {

    }

    /**
     * 新しいバージョンチェックタスクの生成処理。
     * 
     * @param activity アクティビティ
     * 
     * @param remoteUrlStr 新しいバージョンが確認可能なリモートURL
     * 
     * @param listener 新しいバージョンチェックリスナー
     * 
     */
    public static void checkVersion(Activity activity, String remoteUrlStr,
            VersionCheckListener listener) {
        // With a null listener no task is started and nothing is checked.
        if (listener != null) {
            VersionTask task = new VersionTask(activity) {
                @Override
                public void onPostExecute(VersionCheckResult result) {
                    listener.onCheckedVersion(result);
                }
            };

            task.execute(remoteUrlStr);
        }
    }

    /**
     * 新しいバージョンアップダイアログの生成。
     * 
     * @param activity アクティビティ
     * 
     * @param applicationName アプリケーション名
     * 
     * @param version 最新バージョンのバージョン番号
     * 
     * @return 新しいバージョンアップダイアログ
     */
    public static AlertDialog createUpdateDialog(final Activity activity,
            String applicationName, String version) {
        AlertDialog dialog;

        // The dialog is only built and not shown, so the caller must call show.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getResources().getString(R.string.coinplaza_notification));

        //message
        String message = activity.getResources().getString(R.string.coinplaza_update_text);
        // Only the full-width placeholders ＠label and ＠version are replaced, so an ASCII @ in the
        // resource is left alone; a null applicationName or version makes replace throw.
        message = message.replace("＠label", applicationName);
        message = message.replace("＠version", version);
        builder.setMessage(message);

        //cancelable
        builder.setCancelable(false);

        //yes button
        String yesButtonLabel = activity.getResources().getString(R.string.coinplaza_yes);
        // This is the only button and the dialog is not cancelable, so the dialog offers no other
        // way to dismiss it.
        builder.setPositiveButton(yesButtonLabel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + activity.getPackageName()));
                // Opens the market page for this package in a new task and then finishes the
                // calling activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        dialog = builder.create();

        return dialog;
    }

    /**
     * データベースが存在しているかの確認。
     * 
     * @param packageName パッケージ名
     * 
     * @param databaseName データベース名
     * 
     * @return 存在していればtrue、存在していなければfalse
     * 
     */
    public static boolean existsDatabase(String packageName, String databaseName) {
        // For package p and database d this checks whether /data/data/p/databases/d exists.
        File dbFile = new File("/data/data/" + packageName + "/databases/" + databaseName);

        if (dbFile.exists()) {
            return true;
        }

        return false;
    }

    /**
     * データベースのコピー処理。 <p>
     * 指定したデータベースの内容を、コピー先のデータベースへコピーする。
     * 
     * @param context コンテキスト
     * 
     * @param originalPackageName コピー元データベースのパッケージ名
     * 
     * @param originalDatabaseName コピー元データベースの名前
     * 
     * @param destPackageName コピー先データベースのパッケージ名
     * 
     * @param destDatabaseName コピー後データベースの名前
     * 
     * @return 処理が正常終了すればtrue、それ以外もしくはエラーが発生した場合はfalse
     * 
     */
    public static boolean copyDatabase(Context context, String originalPackageName,
            String originalDatabaseName, String destPackageName, String destDatabaseName) {
        boolean result = false;

        // A missing source opens nothing, and false is returned.
        if (existsDatabase(originalPackageName, originalDatabaseName)) {
            FileInputStream is;
            FileOutputStream fo;

            try {
                is = new FileInputStream("/data/data/" + originalPackageName + "/databases/"
                        + originalDatabaseName);
                // FileOutputStream truncates an existing destination, so the old database is
                // overwritten; it throws if the destination directory does not exist.
                fo = new FileOutputStream("/data/data/" + destPackageName + "/databases/"
                        + destDatabaseName);

                // Copies one byte per read call until read returns -1.
                while (true) {
                    int c = is.read();
                    if (c == -1) {
                        break;
                    }
                    fo.write(c);
                }

                fo.flush();
                fo.close();
                is.close();

                // Set only after both streams are closed; any exception from opening, reading,
                // writing or closing leaves false.
                result = true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }

        return result;
    }
}
