/*
 * Loads raw resources, content URIs and assets fully into byte arrays by copying through an
 * 8192-byte buffer into a ByteArrayOutputStream. It also writes byte arrays to a content URI or an
 * app-private file, and builds nested folder paths. Errors are swallowed: the readers return null
 * and the writers return silently, so callers see failure only as a null result or not at all.
 * Each method opens and closes its own stream and keeps no state between calls.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * リソース読み込みツール群です。
 *
 */
public final class Util {

    private static final boolean DEBUG = false;
    private static final String TAG = Util.class.getName();

    /**
     * コンストラクタです。
     *
     */
    private Util() {

        // Do nothing
    }

    /**
     * リソースから読み込みます。
     *
     * @param context コンテキスト
     * @param id リソースID
     * @return バイナリ配列
     */
    public static byte[] readResource(final Context context, final int id) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            final byte[] buf = new byte[8192];
            in = context.getResources().openRawResource(id);

            // InputStream.read on a non-empty buffer returns at least one byte or -1, so this loop
            // runs until the end of the stream.
            for (int len; (len = in.read(buf)) > 0;) {
                baos.write(buf, 0, len);
            }

        } catch (final Exception e) {
            return null;
        } finally {
            // When openRawResource threw, in is still null; the resulting NullPointerException is
            // caught by this inner catch, so the null return from the outer catch stands.
            try {
                in.close();
            } catch (final Exception e) {
                // Do nothing
            }
        }
        return baos.toByteArray();
    }

    /**
     * URIから読み込みます。
     *
     * @param context コンテキスト
     * @param uri URI
     * @return バイナリ配列
     */
    public static byte[] readDataFromUri(final Context context, final Uri uri) {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;

        // FileNotFoundException is caught before IOException, its superclass. An OutOfMemoryError
        // from an oversized stream also becomes null, while other unchecked exceptions reach the
        // caller.
        try {
            is = context.getContentResolver().openInputStream(uri);
            final byte[] b = new byte[8192];
            for (int len; (len = is.read(b)) >= 0;) {
                baos.write(b, 0, len);
            }
        } catch (final FileNotFoundException e) {
            // Do nothing
            return null;
        } catch (final IOException e) {
            // Do nothing
            return null;
        } catch (final java.lang.OutOfMemoryError e) {
            // Do nothing
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                    // Do nothing
                }
            }
        }

        return baos.toByteArray();
    }

    /**
     * データを書き込みます。
     *
     * @param context コンテキスト
     * @param uri URI
     * @param buf バイナリデータ
     */
    public static void writeDataFromUri(final Context context, final Uri uri, final byte[] buf) {

        OutputStream os = null;

        // Any exception, including a failed open, is ignored, so the caller cannot tell whether
        // buf was written.
        try {
            os = context.getContentResolver().openOutputStream(uri);
            os.write(buf);
        } catch (final Exception e) {
            // Do nothing
        } finally {
            try {
                os.close();
            } catch (final Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * アセットを読み込みます。
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @return バイナリ配列
     */
    public static byte[] readAsset(final Context context, final String fileName) {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;

        // fileName is looked up relative to the APK's assets folder; failures follow the same
        // null-returning pattern as readDataFromUri.
        try {
            is = context.getAssets().open(fileName);
            final byte[] b = new byte[8192];
            for (int len; (len = is.read(b)) >= 0;) {
                baos.write(b, 0, len);
            }
        } catch (final FileNotFoundException e) {
            // Do nothing
            return null;
        } catch (final IOException e) {
            // Do nothing
            return null;
        } catch (final java.lang.OutOfMemoryError e) {
            // Do nothing
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                    // Do nothing
                }
            }
        }

        return baos.toByteArray();
    }

    /**
     * ファイルにデータを書き込みます。
     *
     * @param context コンテキスト
     * @param name ファイル名
     * @param buf バッファ
     */
    public static void writeData(final Context context, final String name, final byte[] buf) {

        OutputStream os = null;

        try {
            // MODE_PRIVATE creates the file in the app's private files directory or truncates an
            // existing one, so buf replaces any earlier contents.
            os = context.openFileOutput(name, Context.MODE_PRIVATE);
            os.write(buf);
            os.flush();
        } catch (final IOException e) {
            // Do nothing
        } finally {
            try {
                if (os != null) os.close();
            } catch (final IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * 指定したパス以下にフォルダを作成します。
     *
     * @param path 親パス
     * @param name 名前
     * @return 作成したフォルダへのパス
     * @throws IOException フォルダの作成に失敗したとき
     */
    public static File createFolder(final File path, final String name) throws IOException {
        // Creates each parent segment of name under path and returns a File for the last segment
        // without creating it. For path /d and name a/b/c.txt, it makes /d/a and then /d/a/b, and
        // returns /d/a/b/c.txt. mkdir makes one level at a time, so segments are created in order.
        // A segment that already exists as a plain file makes mkdir fail and throws.
        File apath = new File(path.getAbsolutePath());
        String pname = name;
        // A name starting with '/' gives index 0 and skips the loop, so no folders are created for
        // it.
        while (pname.indexOf('/') > 0) {
            final int index = pname.indexOf('/');
            final String folder = pname.substring(0, index);
            apath = new File(apath, folder);
            // An existing intermediate folder is used as it is.
            if (!apath.isDirectory() && !apath.mkdir()) {
                throw new IOException("Fail to make " + apath);
            }
            pname = pname.substring(index + 1);
        }
        return new File(apath, pname);
    }
}
