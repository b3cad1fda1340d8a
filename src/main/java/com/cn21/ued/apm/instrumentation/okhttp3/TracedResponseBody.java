/*
 * A ResponseBody that serves its bytes from a source supplied by the caller, while contentType and
 * close go to the wrapped body. TracedResponseBuilder uses it to hand out a body already read into
 * memory.
 */
package com.cn21.ued.apm.instrumentation.okhttp3;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/**
 * ResponseBody wrapping the original one, served from an already buffered
 * source.
 */
public final class TracedResponseBody extends ResponseBody {

    private ResponseBody delegateBody;

    private BufferedSource source;

    public TracedResponseBody(ResponseBody responseBody, BufferedSource source) {
        this.delegateBody = responseBody;
        this.source = source;
    }

    @Override
    public final void close() {
        delegateBody.close();
    }

    /**
     * The value is the count of bytes still unread in the buffer: a 1024-byte body reports 1024
     * before reading and 0 once fully read.
     */
    @Override
    public final long contentLength() {
        // 长度取自已缓冲的数据
        return source.buffer().size();
    }

    @Override
    public final MediaType contentType() {
        return delegateBody.contentType();
    }

    @Override
    public final BufferedSource source() {
        return this.source;
    }

}
