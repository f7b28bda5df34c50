/*
 * Base for background jobs that show an indeterminate ProgressDialog while a subclass's
 * executeBackground runs off the UI thread. Any Throwable is caught and stored instead of
 * propagating. onPostExecute then routes to onFailure with that Throwable, or to onSuccess with
 * the result, and dismisses the dialog afterwards. The AsyncTask hooks are final, so subclasses
 * customise behaviour only through the three protected methods.
 */
package jp.melvoza.amebasp.common.android.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * ProgressDialogを表示するAyncTask.
 *
 */
public abstract class ProgressAsyncTask extends AsyncTask<Void, Integer, Object> {
    private static final String TAG = ProgressAsyncTask.class.getSimpleName();
    protected ProgressDialog dialog = null;
    protected final Context context;

    private Throwable throwable = null;
    private String message = null;
    /**
     * Passed to onPreExecute. When true, the dialog is made non-cancelable.
     */
    private boolean isCancel = false;

    /**
     * コンストラクタ.
     * @param context
     * @param message
     */
    public ProgressAsyncTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * コンストラクタ.
     * @param context
     * @param message
     * @param isCancel
     */
    public ProgressAsyncTask(Context context, String message, boolean isCancel) {
        this.context = context;
        this.message = message;
        this.isCancel = isCancel;
    }

    @Override
    protected final Object doInBackground(Void... params) {
        Object result = null;
        try {
            result = executeBackground();
        } catch (Throwable e) {
            // The stored Throwable is what later decides between onFailure and onSuccess. When it
            // is set, result stays null.
            throwable = e;
        }

        return result;
    }

    @Override
    public final void onPreExecute() {
        // Failures while showing the dialog are swallowed so the background work still runs. The
        // dialog may then be unshown, or null if construction failed.
        try {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(message);
            if (isCancel) {
                dialog.setCancelable(false);
            }
            dialog.show();
        } catch (Exception ex) {
            // ignored
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        if (throwable == null) {
            // The callbacks run while the dialog is still on screen. It is dismissed only after
            // they return.
            onSuccess(result);
        } else {
            onFailure(throwable);
        }
        // The dismissal is guarded because dialog may be null or unshown if onPreExecute failed.
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * 非同期処理.
     * @return 処理結果
     * @throws Throwable
     */
    protected abstract Object executeBackground() throws Throwable;

    /**
     * 正常処理時のコールバック.
     *
     */
    protected void onSuccess(Object result) {
        /* 処理なし*/
    }

    /**
     * 異常処理時のコールバック.
     * @param throwable
     */
    protected void onFailure(Throwable throwable) {
        /* 処理なし*/
    }
}
