/*
 * Runs a batch of requests described by a RequestMap and calls a Listener once, when every request
 * has either produced a Resource or been recorded as a failed URL. One load variant sends each
 * request through the OAuth manager and stores the response string. The other runs one Task per
 * request, which fetches the URL with an HTTP GET and stores the body bytes. Each batch gets a
 * Result, registered in map under the current millisecond time, and the entry is removed just
 * before the Listener is called.
 */
package jp.co.cyberagent.common.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.co.cyberagent.common.CommonConstants;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads a batch of requests and reports them once to a Listener, either as response strings
 * through the OAuth manager or as raw bytes through one AsyncTask per request. Each batch's Result
 * is kept in map under a millisecond timestamp key until it is reported.
 */
public class ResourceLoader implements CommonConstants {

    /**
     * Fetches one Request's URL on a background thread and returns a Resource holding the body
     * bytes, or null for a non-200 status or any exception; params is not sent. Each instance owns
     * its own client and shuts its connection manager down in finally, so a Task serves one
     * request.
     */
    public static class Task extends AsyncTask<Request, Integer, Resource> {

        private HttpClient client = new DefaultHttpClient();

        @Override
        protected Resource doInBackground(Request... arg0) {
            // Only the first Request is used; a null array or a null first Request yields null,
            // which load records as a failed URL.
            if (arg0 == null || arg0[0] == null) {
                return null;
            }

            Request request = arg0[0];

            InputStream is = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            try {
                HttpGet get = new HttpGet(request.url);
                HttpResponse response = client.execute(get);
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    is = response.getEntity().getContent();
                    byte[] b = new byte[1024];
                    int len = 0;
                    // read returns -1 at end of stream, so the loop copies chunks of at most 1024
                    // bytes until the body is exhausted.
                    while ((len = is.read(b)) >= 0) {
                        baos.write(b, 0, len);
                    }
                    byte[] data = baos.toByteArray();

                    Resource rs = new Resource();
                    rs.id = request.id;
                    rs.url = request.url;
                    rs.data = data;

                    return rs;
                }
            } catch (Exception e) {
            } finally {
                // Runs on every path, including the successful return, so this client cannot issue
                // another request afterwards.
                client.getConnectionManager().shutdown();

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        Log.w(TAG, "", ioe);
                    }
                }
                try {
                    baos.close();
                } catch (IOException ioe) {
                    Log.w(TAG, "", ioe);
                }
            }

            // Reached for a non-200 status or after an exception was swallowed above.
            return null;
        }

    }

    /**
     * id and url are copied into the Resource or error list for this request; params is passed on
     * only by the OAuth load variant.
     */
    public static class Request {

        public long id;

        public String url;

        public Map<String, String> params;

        public Request(long id, String url, Map<String, String> params) {
            this.id = id;
            this.url = url;
            this.params = params;
        }
    }

    /**
     * data holds a String when loaded through the OAuth manager and a byte[] when loaded by a
     * Task, so readers must check its type.
     */
    public static class Resource {

        public long id;

        public String url;

        public Object data;
    }

    public static interface Listener {

        public void onLoad(Result result);
    }

    /**
     * Keeps Requests in insertion order, which is the order load starts them; completion order can
     * differ.
     */
    public static class RequestMap {

        private List<Request> requests;

        private long id;

        public RequestMap() {
            requests = new ArrayList<Request>();
        }

        public void addRequest(long id, String url, Map<String, String> params) {
            requests.add(new Request(id, url, params));
        }

        public List<Request> getRequests() {
            return requests;
        }

        protected void setId(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public int size() {
            return requests == null ? 0 : requests.size();
        }
    }

    /**
     * Collects a batch's outcome, where each finished request adds a Resource or an error URL, and
     * compares those counts with the RequestMap to detect completion.
     */
    public static class Result {

        private long id;

        private List<Resource> entity;

        private RequestMap request;

        private List<String> error;

        public Result(long id) {
            this.entity = new ArrayList<Resource>();
            this.error = new ArrayList<String>();
            this.id = id;
        }

        public void addResource(long id, String url, byte[] data) {
            Resource resource = new Resource();
            resource.id = id;
            resource.data = data;
            resource.url = url;
            entity.add(resource);
        }

        public void addResource(Resource resource) {
            entity.add(resource);
        }

        public List<Resource> getResources() {
            return entity;
        }

        protected void setId(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public void setRequest(RequestMap request) {
            this.request = request;
        }

        public RequestMap getRequest() {
            return request;
        }

        public void addErrorUrl(String url) {
            this.error.add(url);
        }

        /**
         * True when no URL has failed, even before the batch finishes.
         */
        public boolean isSuccess() {
            return error.size() == 0;
        }

        /**
         * With 3 requests, 2 resources and 1 error, 3 == 2 + 1, so the batch is finished though
         * isSuccess is false; without a RequestMap it is never finished.
         */
        public boolean isFinished() {
            if (request == null) {
                return false;
            }

            return request.size() == entity.size() + error.size();
        }

        public int size() {
            return entity.size();
        }
    }

    /**
     * Pending batches keyed by their start time in milliseconds; an entry lives from load until
     * its Listener is called.
     */
    private Map<Long, ResourceLoader.Result> map;

    public ResourceLoader() {
        map = new HashMap<Long, ResourceLoader.Result>();
    }

    /**
     * Starts every request at once without waiting, and whichever callback completes the batch
     * calls the Listener. An empty RequestMap starts nothing, so its Listener is never called.
     */
    public void load(MelvozaOAuthManager oauthMgr, RequestMap requests,
            ResourceLoader.Listener listener) {
        final long id = System.currentTimeMillis();

        final ResourceLoader.Result result = new ResourceLoader.Result(id);
        result.setRequest(requests);
        map.put(id, result);

        List<Request> reqs = requests.getRequests();
        for (Iterator<Request> it = reqs.iterator(); it.hasNext();) {
            final Request request = it.next();
            // The converter below passes the response text through unchanged, so onSuccess stores
            // the raw string as the Resource data.
            oauthMgr.sendGetRequest(request.url, request.params,
                    new MelvozaOAuthRequestListener<String>() {
                        @Override
                        public void onSuccess(String responseString) {
                            Resource res = new Resource();
                            res.id = request.id;
                            res.url = request.url;
                            res.data = responseString;

                            result.addResource(res);
                            // Removal comes before onLoad, so the batch is already gone from map
                            // when the Listener runs.
                            if (result.isFinished() && listener != null) {
                                map.remove(id);
                                listener.onLoad(result);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // The failure cause is dropped and only the URL is kept, so the
                            // Listener sees which requests failed but not why.
                            result.addErrorUrl(request.url);
                            if (result.isFinished() && listener != null) {
                                map.remove(id);
                                listener.onLoad(result);
                            }
                        }
                    }, new MelvozaOAuthReponseConverter<String>() {
                        @Override
                        public String convert(String responseStr) throws Exception {
                            return responseStr;
                        }
                    });
        }
    }

    /**
     * Uses the same batch bookkeeping as the OAuth variant, but each request runs in its own Task
     * and params are ignored.
     */
    public void load(RequestMap requests, ResourceLoader.Listener listener) {
        final long id = System.currentTimeMillis();

        final ResourceLoader.Result result = new ResourceLoader.Result(id);
        result.setRequest(requests);
        map.put(id, result);

        List<Request> reqs = requests.getRequests();
        for (Iterator<Request> it = reqs.iterator(); it.hasNext();) {
            final Request request = it.next();
            Task task = new Task() {
                @Override
                protected void onPostExecute(Resource res) {
                    if (res != null) {
                        result.addResource(res);
                    } else {
                        result.addErrorUrl(request.url);
                    }
                    if (result.isFinished() && listener != null) {
                        map.remove(id);
                        listener.onLoad(result);
                    }
                }
            };

            // A new Task is created for each request because an AsyncTask instance can be executed
            // only once.
            task.execute(request);
        }
    }
}
