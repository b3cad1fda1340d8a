/*
 * Fills a trace's outcome from an okhttp3 response and marks the trace complete. It then queues
 * the record through UEDAgent and hands the same response back to the caller.
 */
package com.cn21.ued.apm.instrumentation.okhttp2;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.http.record.HttpRecord;
import com.cn21.ued.apm.instrumentation.HttpTrace;
import com.cn21.ued.apm.util.UEDAgent;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Completes a trace from its response and reports it.
 */
public class ResponseTracer {

	public static Response traceResponse(HttpTrace trace, Response response) {
		HttpRecord r = trace.getRecord();
		r.statusCode = response.code();
		r.responseTime = System.currentTimeMillis() - r.timestamp;
		r.serverIp = response.request().url().host();
		ResponseBody body = response.body();
		// A missing body counts as 0 bytes. contentLength is -1 when okhttp does not know the
		// length.
		r.responseSize = body == null ? 0 : body.contentLength();
		trace.complete = true;
		// Every field is sent as text, and the exception field is always empty.
		UEDAgent.httpReport(UedApplicaionData.contextHttp, r.getTimestamp(), r.getUrl(),
				String.valueOf(r.getStatusCode()), r.getMethod(), r.getServerIp(), String.valueOf(r.getErrorCode()),
				r.getNetworkType(), String.valueOf(r.getResponseTime()), "", String.valueOf(r.getResponseSize()));
		return response;
	}
}
