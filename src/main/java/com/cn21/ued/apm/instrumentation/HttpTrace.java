package com.cn21.ued.apm.instrumentation;

import com.cn21.ued.apm.http.record.HttpRecord;

/**
 * The trace of one HTTP call: its record, and whether the record has been reported.
 */
public class HttpTrace {
	private final HttpRecord record = new HttpRecord();
	private String connectTimeout;
	public boolean complete;

	public void setConnectTimeout(String connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public boolean isComplete() {
		return complete;
	}

	public HttpRecord getRecord() {
		return record;
	}
}
