// Stand-in for xUtils 2 HttpRequest: only the method enum the app uses.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }

    private HttpRequest() {
    }
}
