// Stand-in for xUtils 2 ResponseInfo: result, status and response headers (own Header type, android-all has no org.apache.http).
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

public final class ResponseInfo<T> {

    public final T result;
    public final int statusCode;
    public final String reasonPhrase;
    private final List<Header> headers;

    public ResponseInfo(int statusCode, String reasonPhrase, List<Header> headers, T result) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers == null ? new ArrayList<Header>() : headers;
        this.result = result;
    }

    /** 第一个同名响应头（不区分大小写），没有时返回 null */
    public Header getFirstHeader(String name) {
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    public Header[] getAllHeaders() {
        return headers.toArray(new Header[0]);
    }

    public static final class Header {
        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }
}
