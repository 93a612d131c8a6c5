/*
 * Thin wrapper that sends the app's HTTP calls to xutils through one shared instance. init must
 * run with the Application before get or send, because it sets up the xutils environment those
 * calls use. setDebug switches xutils' debug mode.
 */
package app.lock.ui;

import android.app.Application;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The app's HTTP access, over xutils. Callbacks run on the main thread.
 */
public class HttpClient {

    public static final HttpClient client = new HttpClient();

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return client;
    }

    public void init(Application application) {
        x.Ext.init(application);
    }

    public void setDebug(boolean debug) {
        x.Ext.setDebug(debug);
    }

    /**
     * Always a GET, whatever method the params hold; the returned handle lets the caller cancel
     * the request.
     */
    public <T> Callback.Cancelable get(RequestParams params, Callback.CommonCallback<T> callback) {
        return x.http().get(params, callback);
    }

    /**
     * Sends the request with the method the params carry.
     */
    public <T> Callback.Cancelable send(RequestParams params, Callback.CommonCallback<T> callback) {
        return x.http().request(params.getMethod(), params, callback);
    }
}
