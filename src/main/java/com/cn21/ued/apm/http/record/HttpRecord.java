/*
 * A mutable record of one traced HTTP call. initTrace fills the request side, then ResponseTracer
 * or recordError fills the outcome, and the getters feed the report.
 */
package com.cn21.ued.apm.http.record;

/**
 * One traced HTTP request.
 */
public class HttpRecord {
	public long timestamp;
	public String url;
	public int statusCode;
	public String method;
	public String serverIp;
	/**
	 * Stays 0 when a response arrived. recordError sets 900, 901 or 903.
	 */
	public int errorCode;
	public String networkType;
	/**
	 * Milliseconds from timestamp to the response or the error.
	 */
	public long responseTime;
	public long responseSize;

	public long getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMethod() {
		return method;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getNetworkType() {
		return networkType;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public long getResponseSize() {
		return responseSize;
	}
}
