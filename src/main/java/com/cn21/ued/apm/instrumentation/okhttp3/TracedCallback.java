/*
 * Wraps the Callback passed to an enqueued call and records the outcome into the HttpTrace it
 * shares with TracedCall. The wrapped callback always runs afterwards, for both failures and
 * responses.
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
import okhttp3.Response;

/**
 * Callback wrapping the original one of an enqueued Call, recording the
 * result into the trace before delegating.
 */
public final class TracedCallback implements Callback {
    private Callback delegateCallback;
    private HttpTrace trace;

    public TracedCallback(Callback callback, HttpTrace trace) {

        this.delegateCallback = callback;
        this.trace = trace;
    }

    /**
     * Follows the same failure path as TracedCall.execute: the error is recorded, and an
     * incomplete trace with a record is reported with the exception text. The app's onFailure runs
     * even when nothing was reported.
     */
    @Override
    public final void onFailure(Call call, IOException e) {
        HttpRecord record = null;
        ApmUser.recordError(trace, e);

        if (trace.isComplete()) {

        } else {
            record = trace.getRecord();
            if (record != null) {
                UEDAgent.httpReport(UedApplicaionData.contextHttp, record.getTimestamp(), record.getUrl(), String.valueOf(record.getStatusCode()), record.getMethod(), record.getServerIp(), String.valueOf(record.getErrorCode()), record.getNetworkType(), String.valueOf(record.getResponseTime()), e.toString(), String.valueOf(record.getResponseSize()));
            }

        }
        delegateCallback.onFailure(call, e);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The response handed to the wrapped callback is the same object, whether or not it was
        // traced.
        if (!trace.isComplete()) {
            ResponseTracer.traceResponse(trace, response);
        }
        delegateCallback.onResponse(call, response);
    }
}
