/*
 * Holds one network exchange as plain text: URL, status code, request and response headers and
 * bodies, an error text, start and end times and a session id, plus the operation time as a Date.
 * Every member reads or writes one field directly, with no checks, no derived values and no
 * toString, so unset fields stay null.
 */
package com.cn21.ued.apm.model;

import java.util.Date;

public final class NetworkRequest {
    /**
     * The only Date field; the setter stores and the getter returns the same reference that was
     * passed in.
     */
    private Date operaTime;

    private String sessionId;

    private String requestHeader;

    private String responseHeader;

    private String requestBody;

    private String responseBody;

    /**
     * startTime and endTime are kept as strings; no duration is computed and nothing checks that
     * the end follows the start.
     */
    private String startTime;

    private String endTime;

    /**
     * Kept as a string, so nothing here rejects a value that is not a number.
     */
    private String statusCode;

    private String url;

    private String error;

    public Date getOperaTime() {
        return operaTime;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRequestHeader() {
        return requestHeader;
    }

    public String getResponseHeader() {
        return responseHeader;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setRequestHeader(String requestHeader) {
        this.requestHeader = requestHeader;
    }

    public void setResponseHeader(String responseHeader) {
        this.responseHeader = responseHeader;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getError() {
        return error;
    }

    public String getUrl() {
        return url;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
