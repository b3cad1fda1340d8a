package com.cyrovio.multithread.sdk;

/**
 * This exception indicate error occurred during the download of a file part.
 */
public class DownloadPartException extends Exception {
	/**
	 * Null when built with either constructor that takes no part.
	 */
	private DownloadFile.Part part = null;
	
	public DownloadPartException() {
	}
	
	public DownloadPartException(String msg) {
		super(msg);
	}
	
	public DownloadPartException(DownloadFile.Part part, String msg) {
		this(msg);
		this.part = part;
	}
	
	public DownloadFile.Part getPart() {
		return part;
	}
}
