/*
 * Process-wide singleton that keeps request infos under numeric IDs while the login screen is
 * open, so only the ID has to travel in an Intent. Both put and getAndRemove are synchronized, so
 * IDs stay unique across threads.
 */
package jp.melvoza.amebasp.common.oauth;

import java.util.HashMap;
import java.util.Map;

/**
 * ログイン画面から戻るまでリクエスト情報を保持する.
 */
public final class MelvozaOAuthRequestInfoHolder {

    private static final MelvozaOAuthRequestInfoHolder INSTANCE = new MelvozaOAuthRequestInfoHolder();

    private final Map<Long, MelvozaOAuthRequestInfo> infos = new HashMap<Long, MelvozaOAuthRequestInfo>();

    private long nextId = 0;

    private MelvozaOAuthRequestInfoHolder() {
    }

    public static MelvozaOAuthRequestInfoHolder getInstance() {
        return INSTANCE;
    }

    /**
     * リクエスト情報を保持し、そのリクエストIDを返す.
     */
    public synchronized long put(final MelvozaOAuthRequestInfo info) {
        // IDs start at 0 and are never reused within a process. The map lives only in memory, so
        // no ID survives a restart.
        final long id = nextId++;
        infos.put(id, info);
        return id;
    }

    /**
     * リクエストIDのリクエスト情報を取り出す. ない場合は null.
     */
    public synchronized MelvozaOAuthRequestInfo getAndRemove(final long requestID) {
        // Removing the entry means each info can be taken only once; a second call with the same
        // ID returns null.
        return infos.remove(requestID);
    }
}
