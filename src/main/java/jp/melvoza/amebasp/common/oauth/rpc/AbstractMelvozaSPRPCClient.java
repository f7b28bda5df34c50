/*
 * Turns calls on a service interface into POSTs to the SP API through a dynamic proxy. The proxy
 * handler builds one Runnable per call with createCall, which encodes the arguments and pairs them
 * with a converter for the method's generic return type, then hands the listener and converter to
 * oauthManager.sendPostRequest. When offline retry is on and the manager is offline,
 * keepUntilOnline queues the Runnable in the static offlineCalls list that all instances share,
 * and one polling thread sends the queue once the manager is online again. runNeedLoginTask runs a
 * task only after oauthManager.login succeeds.
 */
package jp.melvoza.amebasp.common.oauth.rpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;

import net.arnx.jsonic.JSON;

/**
 * SP API (RPC) クライアントの基底クラス.
 * <p>
 * サービスインターフェースのメソッド呼び出しを、SPAPI_SERVER_URL + "サービス名/メソッド名" への
 * POST (引数は JSON 配列のパラメータ "args") として送り、応答の本文をメソッドの戻り値の型に
 * デコードしてリスナに渡す. 呼び出し自体はすぐに null を返す.
 */
public abstract class AbstractMelvozaSPRPCClient {

    /** オフライン中の呼び出しの再送を確認する間隔 (ミリ秒) */
    private static final long RETRY_INTERVAL = 1000;

    /** オフライン中に呼ばれ、再送を待っている呼び出し */
    private static final List<Runnable> offlineCalls = new ArrayList<Runnable>();

    /** OAuth認証を提供するOAuthManager */
    protected MelvozaOAuthManager oauthManager;

    public AbstractMelvozaSPRPCClient(final MelvozaOAuthManager oauthManager) {
        this.oauthManager = oauthManager;
    }

    protected <T> T createRPCProxy(final Class<T> service, final MelvozaOAuthRequestListener<?> listener) {
        return createProxy(service, listener, false);
    }

    /**
     * オフライン中の呼び出しを保持し、ネットワークが戻ったときに送るプロキシを作成する.
     */
    protected <T> T createRPCProxyWithOfflineRetry(final Class<T> service,
            final MelvozaOAuthRequestListener<?> listener) {
        return createProxy(service, listener, true);
    }

    protected String getLoginUserMelvozaId() {
        return oauthManager.getLoginUserMelvozaId();
    }

    /**
     * ログインしてからタスクを実行する. ログインに失敗した場合はリスナの onFailure を呼ぶ.
     */
    protected void runNeedLoginTask(final MelvozaOAuthRequestListener<?> listener, final Runnable task) {
        // The task runs only from login's onSuccess, so it always follows a completed login; on
        // failure the task never runs, and the caller's listener, if any, gets the exception.
        oauthManager.login(new MelvozaOAuthRequestListener<Void>() {

            @Override
            public void onSuccess(final Void result) {
                task.run();
            }

            @Override
            public void onFailure(final Throwable exception) {
                if (listener != null) {
                    listener.onFailure(exception);
                }
            }
        });
    }

    private <T> T createProxy(final Class<T> service, final MelvozaOAuthRequestListener<?> listener,
            final boolean offlineRetry) {
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
                new InvocationHandler() {

                    @Override
                    public Object invoke(final Object proxy, final Method method, final Object[] args)
                            throws Throwable {
                        // Methods declared on Object, such as toString or hashCode, run on the
                        // handler itself and are not sent to the server.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // The path is the interface's simple name plus the method name, e.g.
                        // method getUser on interface UserService gives "UserService/getUser"; a
                        // call with no arguments passes null args, which is replaced by an empty
                        // array.
                        final Runnable call = createCall(service.getSimpleName() + "/" + method.getName(),
                                args == null ? new Object[0] : args, method.getGenericReturnType(), listener);
                        if (offlineRetry && !oauthManager.isOnline()) {
                            keepUntilOnline(call);
                        } else {
                            call.run();
                        }
                        // The caller gets the result only through the listener; the proxy method
                        // itself returns null.
                        return null;
                    }
                }));
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Runnable createCall(final String path, final Object[] args, final Type returnType,
            final MelvozaOAuthRequestListener listener) {
        // All arguments go in one form parameter, "args", as a single JSON array, e.g. (3, "a")
        // becomes [3,"a"].
        final Map<String, String> params = new HashMap<String, String>();
        params.put("args", JSON.encode(args));
        final MelvozaOAuthReponseConverter converter = new MelvozaOAuthReponseConverter<Object>() {

            @Override
            public Object convert(final String responseStr) throws Exception {
                // A void method or a blank body gives null without decoding; otherwise the body is
                // decoded into the full generic return type, so List<ProfileDto> keeps its element
                // type.
                if (returnType == void.class || responseStr.trim().length() == 0) {
                    return null;
                }
                return JSON.decode(responseStr, returnType);
            }
        };
        return new Runnable() {

            @Override
            public void run() {
                // The parameters and converter are built once per call, so a queued call sends the
                // same arguments when it runs later.
                oauthManager.sendPostRequest(MelvozaPlatformConst.SPAPI_SERVER_URL + path, params, listener,
                        converter);
            }
        };
    }

    /**
     * 呼び出しを保持し、ネットワークが戻ったら保持していた順に送る.
     */
    private void keepUntilOnline(final Runnable call) {
        synchronized (offlineCalls) {
            offlineCalls.add(call);
            // Only the call that finds the list empty starts a poller; later calls just join the
            // queue, so three offline calls start one thread.
            if (offlineCalls.size() > 1) {
                // 再送待ちのスレッドが動いている
                return;
            }
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        // The thread checks once per RETRY_INTERVAL, one second, and an interrupt
                        // ends polling.
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (final InterruptedException e) {
                        return;
                    }
                    if (!oauthManager.isOnline()) {
                        continue;
                    }
                    final List<Runnable> calls;
                    // Copying and clearing under the lock lets the calls run outside it, so new
                    // offline calls are not blocked, and a call added after the clear starts a
                    // fresh poller.
                    synchronized (offlineCalls) {
                        calls = new ArrayList<Runnable>(offlineCalls);
                        offlineCalls.clear();
                    }
                    // Calls run in the order they were queued, on this background thread and not
                    // on the caller's, and the thread ends after this one pass.
                    for (final Runnable call : calls) {
                        call.run();
                    }
                    return;
                }
            }
        }).start();
    }
}
