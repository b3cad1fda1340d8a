/*
 * Base checked exception for decode failures; fillInStackTrace returns null, so constructing one
 * records no stack trace, and NO_TRACE is a shared empty trace.
 */
package com.google.a;

/**
 * 解码器异常信息基类
 * 
 */
public abstract class ReaderException extends Exception {

	protected static final boolean isStackTrace = System.getProperty("surefire.test.class.path") != null;

	protected static final StackTraceElement[] NO_TRACE = new StackTraceElement[0];

	ReaderException() {
	}

	ReaderException(Throwable cause) {
		super(cause);
	}

	@Override
	public final synchronized Throwable fillInStackTrace() {
		return null;
	}
}
