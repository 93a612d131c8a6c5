/*
 * Request params built from a url and passed to HttpClient's get or send.
 */
package app.lock.ui;

import org.xutils.http.RequestParams;

/**
 * A request for HttpClient: the url plus xutils' settings (method, timeout, save path...).
 */
public class HttpRequest extends RequestParams {

    public HttpRequest(String uri) {
        super(uri);
    }
}
