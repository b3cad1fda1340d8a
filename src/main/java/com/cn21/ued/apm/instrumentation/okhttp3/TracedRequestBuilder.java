/*
 * A Request.Builder that sends every builder call to a wrapped builder. At construction it adds a
 * cross-process id header when Agent supplies one. Each override returns the delegate's return
 * value, not this, so chained calls after the first one run on the delegate directly. The built
 * Request therefore carries the id header unless a later call replaces or removes it. State held
 * by this object's own superclass is never read by any override.
 */
package com.cn21.ued.apm.instrumentation.okhttp3;

import com.cn21.ued.apm.Agent;

import java.net.URL;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A Request.Builder wraps a original Request.Builder and adds the cross
 * process id header.
 */

public final class TracedRequestBuilder extends Request.Builder {

    /**
     * Holds all request state; this object only forwards to it.
     */
    private Request.Builder delegateBuilder;

    public TracedRequestBuilder(Request.Builder builder) {
        this.delegateBuilder = builder;
        // A null id adds no header, and the request is built without one.
        String crossProcessIdString = Agent.getCrossProcessId();
        if (crossProcessIdString != null)
            this.delegateBuilder.addHeader("X-UxApm-ID", crossProcessIdString);
    }

    /**
     * Appends a value, so a second value under the id header name sits beside the one added in the
     * constructor.
     */
    @Override
    public final Request.Builder addHeader(String name, String value) {
        return delegateBuilder.addHeader(name, value);
    }

    @Override
    public final Request build() {
        return delegateBuilder.build();
    }

    @Override
    public final Request.Builder cacheControl(CacheControl cacheControl) {
        return delegateBuilder.cacheControl(cacheControl);
    }

    @Override
    public final Request.Builder delete() {
        return delegateBuilder.delete();
    }

    @Override
    public final Request.Builder delete(RequestBody body) {
        return delegateBuilder.delete(body);
    }

    @Override
    public final Request.Builder get() {
        return delegateBuilder.get();
    }

    @Override
    public final Request.Builder head() {
        return delegateBuilder.head();
    }

    /**
     * Replaces all values of the name, so calling it with the id header name overwrites the value
     * set at construction.
     */
    @Override
    public final Request.Builder header(String name, String value) {
        return delegateBuilder.header(name, value);
    }

    /**
     * Replaces the whole header set, which drops the id header unless the new headers contain it.
     */
    @Override
    public final Request.Builder headers(Headers headers) {
        return delegateBuilder.headers(headers);
    }

    @Override
    public final Request.Builder method(String method, RequestBody body) {
        return delegateBuilder.method(method, body);
    }

    @Override
    public final Request.Builder patch(RequestBody body) {
        return delegateBuilder.patch(body);
    }

    @Override
    public final Request.Builder post(RequestBody body) {
        return delegateBuilder.post(body);
    }

    @Override
    public final Request.Builder put(RequestBody body) {
        return delegateBuilder.put(body);
    }

    /**
     * Can remove the id header added in the constructor.
     */
    @Override
    public final Request.Builder removeHeader(String name) {
        return delegateBuilder.removeHeader(name);
    }

    @Override
    public final Request.Builder tag(Object tag) {
        return delegateBuilder.tag(tag);
    }

    @Override
    public final Request.Builder url(String url) {
        return delegateBuilder.url(url);
    }

    @Override
    public final Request.Builder url(URL url) {
        return delegateBuilder.url(url);
    }

    @Override
    public final Request.Builder url(HttpUrl url) {
        return delegateBuilder.url(url);
    }
}
