/*
 * Wraps an okhttp3 Call so that each request gets one HttpTrace, created from the request's URL
 * and method and tagged with the client's connect timeout. A synchronous execute records an
 * IOException into that trace and reports its record through UEDAgent, or passes a successful
 * response to ResponseTracer. An asynchronous enqueue gives the same trace to a TracedCallback,
 * which handles async results the same way. Cancel, state queries and request() go straight to the
 * wrapped call.
 */
package com.cn21.ued.apm.instrumentation.okhttp3;

import com.cn21.ued.apm.data.user.ApmUser;
import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.http.record.HttpRecord;
import com.cn21.ued.apm.instrumentation.HttpTrace;
import com.cn21.ued.apm.instrumentation.okhttp2.ResponseTracer;
import com.cn21.ued.apm.util.UEDAgent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 包装 okhttp3 的 Call，记录并上报 http 请求信息
 */
public class TracedCall implements Call {

    /**
     * Used only to give the trace its URL and method; request() answers from the delegate instead.
     */
    private Request originalRequest;

    /**
     * Created once by obtainTrace; the same instance is handed to TracedCallback, so sync and
     * async paths write into one trace.
     */
    private HttpTrace trace;

    private Call delegateCall;

    TracedCall(OkHttpClient client, Request request, Call delegateCall) {
        this.originalRequest = request;
        this.delegateCall = delegateCall;
        // The trace must exist before the connect timeout is stored on it below.
        trace = obtainTrace();

        // A client connect timeout of 0 (no timeout in OkHttp) is stored as "-"; 10000 ms is
        // stored as "10000".
        long ssl_time = client.connectTimeoutMillis();
        if (ssl_time == 0)
            trace.setConnectTimeout("-");
        else
            trace.setConnectTimeout(String.valueOf(ssl_time));
    }

    /**
     * Lazily builds the trace on first call and returns that same instance on every later call.
     */
    private HttpTrace obtainTrace() {
        if (trace == null) {
            this.trace = new HttpTrace();
            ApmUser.initTrace(trace, originalRequest.url().toString(), originalRequest.method());
        }
        return trace;
    }

    public void cancel() {
        this.delegateCall.cancel();
    }

    public void enqueue(final Callback callback) {
        // The field, not the return value, is passed on, so this call must come first to make sure
        // the field is set.
        TracedCall.this.obtainTrace();
        delegateCall.enqueue(new TracedCallback(callback, trace));
    }

    public Response execute() throws IOException {
        TracedCall.this.obtainTrace();
        Response response;
        try {
            response = delegateCall.execute();
        } catch (IOException ex) {
            // On failure the error goes into the trace, and only an incomplete trace has its
            // record reported, with the exception text as the message.
            HttpRecord record = null;
            HttpTrace httpTrace = TracedCall.this.obtainTrace();
            ApmUser.recordError(httpTrace, ex);
            if (httpTrace.isComplete())
                ;
            else {
                record = httpTrace.getRecord();
                // When getRecord returns null, nothing is reported but the exception is still
                // rethrown.
                if (record != null) {
                    UEDAgent.httpReport(UedApplicaionData.contextHttp, record.getTimestamp(), record.getUrl(), String.valueOf(record.getStatusCode()), record.getMethod(), record.getServerIp(), String.valueOf(record.getErrorCode()), record.getNetworkType(), String.valueOf(record.getResponseTime()), ex.toString(), String.valueOf(record.getResponseSize()));
                }
            }
            // The caller sees the original exception unchanged.
            throw ex;
        }

        // A response is only traced while the trace is not complete; the response is returned as
        // is either way.
        if (!TracedCall.this.obtainTrace().isComplete()) {
            ResponseTracer.traceResponse(obtainTrace(), response);
        }

        return response;
    }

    public boolean isCanceled() {
        return delegateCall.isCanceled();
    }

    public boolean isExecuted() {
        return delegateCall.isExecuted();
    }

    @Override
    public Request request() {
        return delegateCall.request();
    }
}
