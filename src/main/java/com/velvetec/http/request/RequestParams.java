package com.velvetec.http.request;

import java.util.Map;

/**
 * One HTTP request of a RequestTask.
 */
public class RequestParams {
    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private final String method;
    private final RequestTask.RequestConfig config;

    public RequestParams(String url, Map<String, String> headers, String body, String method, RequestTask.RequestConfig config) {
        this.url = url;
        // May be null; RequestTask then sets no headers.
        this.headers = headers;
        this.body = body;
        this.method = method;
        // Null becomes the defaults, so getConfig never returns null.
        this.config = config != null ? config : new RequestTask.RequestConfig();
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    public RequestTask.RequestConfig getConfig() {
        return config;
    }
}
