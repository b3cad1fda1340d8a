/*
 * Holds a Serializable record of one download. key, url and savePath are fixed when the object is
 * built, while name, size, type, status and progress can change. It also holds an optional list of
 * Part byte ranges, each with its own completed count. DownloadDatabase fills the summary fields
 * from download_result and the size and parts from download_info.
 */
package com.cyrovio.multithread.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * This class represent a downloaded file.
 */
public class DownloadFile implements Serializable {
	private String key;
	private String url;
	private String savePath;
	private String name;
	private int fileType = 0;
	private int progress;
	private int fileSize;
	private List<Part> parts;
	private int status;
	private String lastError;
	private int retryCount = 0;
	private String speedText = "0 B/S";
	
	public DownloadFile(String key, String url, String savePath) {
		this.key = key;
		this.url = url;
		this.savePath = savePath;
		this.progress = 0;
		this.status = 0;
		this.lastError = null;
		this.fileSize = 0;
		this.fileType = 0;
		// Starts with no parts. Code that iterates getParts(), such as saveDownloadFile, needs
		// setParts to have been called first.
		this.parts = null;
	}
	
	/**
	 * 下载标识
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * 下载链接
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * 本地保存路径
	 */
	public String getSavePath() {
		return savePath;
	}

	/**
	 * 下载名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置下载名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 下载进度
	 */
	public int getProgress() {
		return progress;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	/**
	 * 文件大小
	 */
	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * 分片信息
	 */
	public List<Part> getParts() {
		return parts;
	}
	
	public void setParts(List<Part> parts) {
		this.parts = parts;
	}
	
	/**
	 * 当前状态
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFileType() {
		return fileType;
	}

	/**
	 * 设置文件类型
	 */
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	/**
	 * 下载部分
	 */
	public static class Part implements Serializable {
		private int threadId;			//线程Id
		private int startPos;			//下载开始位置 	
		private int endPos;				// 下载结束位置
		/**
		 * The only field of Part that can change. updatePartProgress stores it using the owning
		 * key and threadId.
		 */
		private int completeSize;		//完成的大小
		
		
		/**
		 * A threadId must be unique within one download, because DownloadDatabase looks up and
		 * updates rows by the pair of key and thread_id.
		 */
		public Part(int threadId, int startPos, int endPos, int completeSize) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.completeSize = completeSize;
		}
		
		public int getThreadId() {
			return threadId;
		}
	
		public int getStartPos() {
			return startPos;
		}
		
		public int getEndPos() {
			return endPos;
		}
		
		public int getCompleteSize() {
			return completeSize;
		}
		
		public void setCompleteSize(int completeSize) {
			this.completeSize = completeSize;
		}	
	}
}
