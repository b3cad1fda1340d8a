/*
 * A Response.Builder that forwards every call to a wrapped builder, except body, which first reads
 * the whole incoming body into memory. body then sets a TracedResponseBody backed by that
 * in-memory copy. Each method returns the delegate's return value rather than this, so chained
 * calls after the first one bypass the wrapper.
 */
package com.cn21.ued.apm.instrumentation.okhttp3;

import java.io.IOException;

import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * A Response.Builder wraps a original Response.Builder and replaces the body
 * with a buffered one.
 */
public final class TracedResponseBuilder extends Response.Builder {

    /**
     * Holds all response state; only body changes what it is given.
     */
    private Response.Builder delegateBuilder;

    public TracedResponseBuilder(Response.Builder builder) {
        this.delegateBuilder = builder;
    }

    public final Response.Builder addHeader(String name, String value) {
        return delegateBuilder.addHeader(name, value);
    }

    /**
     * wrapperBody
     * 
     * @param body
     * @return
     */
    public final Response.Builder body(ResponseBody body) {
        // A null body is passed to the delegate as null.
        if (body != null) {
            BufferedSource bufferedSource = null;
            // If reading throws an IOException or IllegalStateException, the exception is dropped
            // and the original body is set below.
            try {
                bufferedSource = body.source();
                if (bufferedSource != null) {
                    Buffer buffer = new Buffer();
                    // Drains the entire source into memory before the response is built. From then
                    // on the wrapper is the copy to read from.
                    bufferedSource.readAll(buffer);
                    // The original body is kept so that contentType and close still come from it.
                    ResponseBody tracedResponseBody = new TracedResponseBody(body, buffer);

                    return delegateBuilder.body(tracedResponseBody);
                }
            } catch (IOException e) {
            } catch (IllegalStateException e) {
            }
        }

        // Reached for a null body, a null source, or a failed read.
        return delegateBuilder.body(body);
    }

    public final Response build() {
        return delegateBuilder.build();
    }

    public final Response.Builder cacheResponse(Response cacheResponse) {
        return delegateBuilder.cacheResponse(cacheResponse);
    }

    public final Response.Builder code(int code) {
        return delegateBuilder.code(code);
    }

    public final Response.Builder handshake(Handshake handshake) {
        return delegateBuilder.handshake(handshake);
    }

    public final Response.Builder header(String name, String value) {
        return delegateBuilder.header(name, value);
    }

    public final Response.Builder headers(Headers headers) {
        return delegateBuilder.headers(headers);
    }

    public final Response.Builder message(String message) {
        return delegateBuilder.message(message);
    }

    public final Response.Builder networkResponse(Response networkResponse) {
        return delegateBuilder.networkResponse(networkResponse);
    }

    public final Response.Builder priorResponse(Response priorResponse) {
        return delegateBuilder.priorResponse(priorResponse);
    }

    public final Response.Builder protocol(Protocol protocol) {
        return delegateBuilder.protocol(protocol);
    }

    public final Response.Builder removeHeader(String name) {
        return delegateBuilder.removeHeader(name);
    }

    public final Response.Builder request(Request request) {
        return delegateBuilder.request(request);
    }
}
