/*
 * Downloads one file over HTTP in byte ranges, with one Runnable per Part, writing each range into
 * a pre-sized file and saving progress through DownloadDatabase. createRunnables builds or
 * restores the DownloadFile: from a finished record, from stored partial progress, or from a
 * network probe that splits the length into threadCount ranges. It then wraps each Part in a
 * Runnable that runs downloadPart2. Workers share the stopped flag, the finished and stopped part
 * counters and the Parts' complete sizes, and the last worker to finish or stop does the final
 * save and notification. Every status change passes through notifyStatus, which first reads the
 * current status via getThreadCount.
 */
package com.cyrovio.multithread.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cn21.ued.apm.instrumentation.HttpInstrumentation;
import com.cyrovio.multithread.sdk.DownloadFile.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 支持多线程下载的下载任务
 */
public class MultiThreadDownloadTask extends DownloadTask {

	/**
	 * Timeouts in milliseconds, applied to each connection opened by createDownloadFile and
	 * openRangeConnection.
	 */
	private final int connectTimeout = 10000;
	private final int readTimeout = 10000;
	private final int requestTimeout = 10000;
	// 下载时更新通知间隔时间，避免更新太快
	private final int updateIntervalMillis = 1000;
	// 默认下载速度
	private final String defaultSpeed = "0 B/S";

	// 是否停止，包含取消下载和暂停下载
	private final AtomicBoolean stopped = new AtomicBoolean();

	// 下载分批
	private int threadCount = 1;
	// 活动线程数
	private int activePartCount = 0;
	// 已经下载完成的线程数
	private final AtomicInteger finishedPartCount = new AtomicInteger();
	// 已经停止的线程数（可能是完成导致的停止）
	private final AtomicInteger stoppedPartCount = new AtomicInteger();
	// 数据库操作类
	private DownloadDatabase dao = null;
	// 上次更新时间
	private long lastUpdateTime = 0;

	// 下载速度（字节）
	private int speed = 0;
	// 下载速度（B/KB/MB）（显示格式）
	private String speedText = defaultSpeed;
	// 前一次下载总大小
	private volatile long lastCompleteSize = 0;
	// 已下载完成总大小
	private volatile long completeSize = 0;

	/**
	 * Volatile because worker threads read it while createRunnables may replace it with a restored
	 * or rebuilt instance; it also carries the status that getThreadCount returns.
	 */
	private volatile DownloadFile downloadFile = null;

	/**
	 * Only key, URL, save path, name and file type are set here; parts and file size stay unset
	 * until createRunnables rebuilds the file.
	 */
	public MultiThreadDownloadTask(Context context, String key, String name, String downUrl, String savePath, int fileType) {
		super(context);
		DownloadDatabase.initialize(context);
		downloadFile = new DownloadFile(key, downUrl, savePath);
		downloadFile.setName(name);
		downloadFile.setFileType(fileType);
		initDao();
	}

	/**
	 * Called from the constructor after DownloadDatabase.initialize, so the instance fetched here
	 * has been set up with this context.
	 */
	private void initDao() {
		dao = DownloadDatabase.getInstance();
		resetState();
	}

	/**
	 * activePartCount, lastCompleteSize and lastUpdateTime are left as they are, so speed for a
	 * new run is measured from whatever lastCompleteSize last held.
	 */
	private void resetState() {
		stopped.set(false);
		finishedPartCount.set(0);
		stoppedPartCount.set(0);
		completeSize = 0;
		speed = 0;
		speedText = defaultSpeed;
	}

	@Override
	public Runnable[] createRunnables() {
		Runnable[] parts = null;
		try {
			DownloadLogger.log("下载任务初始化");
			// 更新设置最大下载线程数
			if (downloadManager != null) {
				// threadCount is taken from downloadManager.getNotificationIcon(); without a
				// manager it keeps its previous value, 1 at first.
				this.threadCount = downloadManager.getNotificationIcon();
			}

			// 初始化状态，包括#stopped, #finishedPartCount, #stoppedPartCount, #completeSize, #speed
			resetState();

			// A rebuild happens when there are no parts or their count differs from threadCount,
			// e.g. a stored 3-part file after threadCount became 2.
			if (this.downloadFile.getParts() == null || this.downloadFile.getParts().isEmpty() || this.downloadFile.getParts().size() != threadCount) {
				DownloadLogger.log("重新构造下载文件类");
				// A file returned by checkDownloadedFile goes to downloadPart(null) and no
				// runnables are returned; downloadPart reports it finished at once only when its
				// status is 3.
				DownloadFile fileTemp = checkDownloadedFile(this.downloadFile.getKey());
				if (fileTemp != null) {
					fileTemp.setName(this.getName());
					this.downloadFile = fileTemp;
					downloadPart((Part)null);
					return parts;
				}
				fileTemp = getDownloadFile(this.downloadFile.getKey(), this.downloadFile.getUrl(), this.downloadFile.getSavePath());
				if (fileTemp != null) {
					fileTemp.setFileType(getFileType());
					fileTemp.setName(getName());
					this.downloadFile = fileTemp;
				}
			}

			// Still partless here means no rebuild produced parts; the throw lands in the catch
			// below and becomes an onPartError with this message.
			if (this.downloadFile.getParts() == null || this.downloadFile.getParts().isEmpty()) {
				DownloadLogger.log("构造下载文件类失败");
				throw new Exception("构造下载文件失败");

			}
			int size = this.downloadFile.getParts().size();
			parts = new Runnable[size];
			for (int i = 0; i < size; i++) {
				final Part part = this.downloadFile.getParts().get(i);
				// Each Runnable captures its own Part; a DownloadPartException (a stop request)
				// becomes a pause or cancel via handleInterrupt, while other exceptions are
				// dropped here because downloadPart2 reports its own failures through onPartError.
				parts[i] = new Runnable() {
					@Override
					public void run() {
						try {
							downloadPart2(part);
						} catch (Exception e) {
							if (e instanceof DownloadPartException) {
								DownloadPartException dpe = (DownloadPartException) e;
								handleInterrupt(dpe.getPart());
							}
						}
					}
				};
			}

			// Checked after building so that a pause or cancel during the network probe still ends
			// through handleInterrupt; this exception is built without a Part.
			if (stopped.get()) {
				throw new DownloadPartException("初始化停止");
			}

			// 初始化活动线程数
			this.activePartCount = parts.length;
		} catch (Exception e) {
			// With a null part, the handleInterrupt targets force stoppedPartCount to threadCount,
			// so the final save and notification run at once.
			if (e instanceof DownloadPartException) {
				DownloadPartException dpe = (DownloadPartException) e;
				handleInterrupt(dpe.getPart());
			} else {
				onPartError(null, e.getMessage());
			}
			parts = null;
		}
		return parts;
	}

	@Override
	void cleanup() {
		// Reports status 4 with the last summed size; the long completeSize is narrowed to int for
		// the Bundle.
		notifyStatus(4, getProgress(), 0, "0 B/S", (int)completeSize, null);
	}

	@Override
	synchronized void onPartError(Part part, String description) {
		DownloadLogger.log("下载失败，描述：" + description);
		stopped.set(true);
		if(part != null)
			this.dao.updatePartProgress(getKey(), part);
		this.dao.saveDownloadResult(getKey(), getName(), getFileSize(), getUrl(), getSavePath(), 5, getProgress(), getFileType());
		notifyStatus(5, getProgress(), 0, "0 B/S", (int)completeSize, description);
	}

	@Override
	void downloadPart(Part downloadPart) {
		// A null part comes only from the finished-record path in createRunnables; any other
		// status still counts it as one finished part.
		if(downloadPart == null){
			if(getThreadCount() == 3){
				DownloadLogger.log("数据库存在已下载完毕文件");
				notifyStatus(3, 100, 0, "0 B/S", getFileSize(), null);
				return;
			}
		}else{
			DownloadLogger.log("部分下载完成，保存到数据库");
			// 保存到本地
			dao.updatePartProgress(getKey(), downloadPart);
		}
		// 是否全部线程都完成
		if (finishedPartCount.addAndGet(1) < threadCount) {
			return;
		}
		// Only the call that brings finishedPartCount up to threadCount gets here; e.g. with 3
		// parts, the third finished part checks the total.
		int currentCompleteSize = 0;
		for(Part part : this.downloadFile.getParts()) {
			currentCompleteSize += part.getCompleteSize();
		}
		// The summed parts must equal the file size exactly; e.g. parts 0-332, 333-665 and 666-999
		// of a 1000-byte file must total 1000.
		if(currentCompleteSize <= 0 || currentCompleteSize != this.downloadFile.getFileSize()) {
			DownloadLogger.log("doFinish, 下载大小为0或者不符合最终大小");
			onPartError(null, "下载总大小于文件大小不符合");
		} else {
			// 文件类型为0时校验下载的文件
			if (getFileType() == 0 && !DownloadHelper.isApkDownloaded(getContext(), getSavePath())) {
				DownloadLogger.log("全部下载完成，文件非法");
				DownloadHelper.clearDownloadedFile(getContext(), getKey(), new File(getSavePath()));
				// The parts go with the file, so the next run fetches it again.
				this.downloadFile.setParts(null);
				notifyStatus(5, 100, 0, "0 B/S", currentCompleteSize, "下载的文件不合法");
			} else {
				DownloadLogger.log("全部下载完成，保存到数据库");
				// Status 3 with progress 100 is stored, which is the status the finished-record
				// path in createRunnables looks for.
				dao.saveDownloadResult(getKey(), getName(), getFileSize(), getUrl(), getSavePath(), 3, 100, getFileType());
				notifyStatus(3, 100, 0, "0 B/S", currentCompleteSize, null);
			}
		}
	}

	@Override
	void onPartComplete(Part part) {
		// Reached from handleInterrupt for a paused task, so each part's progress is stored for
		// resuming.
		if (part != null) {
			DownloadLogger.log("保存文件分段进度：" + part.getThreadId());
			dao.updatePartProgress(getKey(), part);
		} else {
			// 如果是全部停止，则保证停止线程数等于总线程数，下一处使用到该字段
			stoppedPartCount.set(threadCount);
		}
		if (stoppedPartCount.addAndGet(1) + finishedPartCount.get() < threadCount) {
			return;
		}

		// Runs once stopped plus finished parts reach threadCount; with a null part the forced
		// count plus one is threadCount + 1, so the check passes immediately.
		dao.saveDownloadResult(getKey(), getName(), getFileSize(), getUrl(), getSavePath(), 1, getProgress(), getFileType());
		notifyStatus(1, getProgress(), 0, "0 B/S", (int)completeSize, null);
	}

	@Override
	void onPartPaused(Part part) {
		// Reached from handleInterrupt for a cancelled task.
		if(part == null) {
			// 如果是全部停止，则保证停止线程数等于总线程数，下一处使用到该字段
			stoppedPartCount.set(threadCount);
		}
		if (stoppedPartCount.addAndGet(1) + finishedPartCount.get() < threadCount) {
			return;
		}
		// Deletes the partial file and reports status 6; notifyStatus ignores everything once the
		// status is 6.
		DownloadHelper.clearDownloadedFile(getContext(), getKey(), getSavePath() == null? null : new File(getSavePath()));
		notifyStatus(6, getProgress(), 0, "0 B/S", (int)completeSize, "download cancel");
	}

	/**
	 * Synchronized because every worker calls it after each buffer write; it re-sums all parts
	 * instead of adding one chunk, so the total is right whichever thread runs it.
	 */
	private synchronized void updateProgress() {
		long currentDownloadSize = 0;
		for (DownloadFile.Part part : this.downloadFile.getParts()) {
			currentDownloadSize += part.getCompleteSize();
		}
		this.completeSize = currentDownloadSize;
		long nowTime = System.currentTimeMillis();
		// 避免更新太快
		if (nowTime - lastUpdateTime > updateIntervalMillis) {
			// Throttled to one pass per updateIntervalMillis; e.g. with 4 KB reads, only the first
			// write after each second gets through.
			lastUpdateTime = nowTime;
			calculateSpeed(currentDownloadSize);
			// e.g. 512000 of 1024000 bytes gives 50; the 100L keeps the product in long. Above
			// 100, the parts overshot the file, so both stored records are deleted and the task
			// fails.
			int progress = (int)(currentDownloadSize * 100L / getFileSize());
			if (progress > 100) {
				dao.deleteDownloadFile(getKey());
				dao.deleteDownloadResult(getKey());
				onPartError(null, "下载进度错误");
				return;
			}

			this.downloadFile.setProgress(progress);

			// 保存下载中的状态
			if (getThreadCount() != 2) {
				// Written only while the status isn't 2; the notifyStatus call below normally sets
				// 2, so later ticks skip the database write.
				DownloadLogger.log("更新下载中的状态到本地数据库");
				dao.saveDownloadResult(getKey(), getName(), getFileSize(), getUrl(), getSavePath(), 2, getProgress(), getFileType());
			}
			// 更新下载信息
			notifyStatus(2, progress, speed, speedText, (int) currentDownloadSize, null);
		}
	}

	/**
	 * A cancelled task goes to onPartPaused, which deletes the file; a paused one goes to
	 * onPartComplete, which keeps progress. With neither flag set, the part is not counted as
	 * stopped.
	 */
	private void handleInterrupt(Part part) {
		if (isCancelled()) {
			DownloadLogger.log("interrupt, task begin to cancel");
			onPartPaused(part);
		} else if(isPaused()) {
			DownloadLogger.log("interrupt, task begin to pause");
			onPartComplete(part);
		}
	}

	/**
	 * 根据当前下载大小计算下载速度
	 */
	private void calculateSpeed(long currentCompleteSize) {
		try {
			// 根据当前下载大小计算当前的下载速度
			long temp = currentCompleteSize - lastCompleteSize;
			// A negative delta occurs when the total falls below lastCompleteSize, e.g. after
			// parts restarted from zero; speed then shows 0.
			if(temp < 0) {
				DownloadLogger.log("count speed less then zero");
				this.speed = 0;
			} else {
				// Calls are at least updateIntervalMillis apart, so the delta is the bytes fetched
				// since the last tick.
				this.speed = (int) temp;
			}
			// 计算以后赋值
			lastCompleteSize = currentCompleteSize;
			int displaySpeed = this.speed;
			this.speedText = displaySpeed + " B/S";
			// Integer division at each step: 1536000 bytes gives 1500 KB/S, then 1 MB/S.
			if (displaySpeed >= 1024) {
				displaySpeed = displaySpeed / 1024;
				this.speedText = displaySpeed + " KB/S";
			}
			if (displaySpeed >= 1024) {
				displaySpeed = displaySpeed / 1024;
				this.speedText = displaySpeed + " MB/S";
			}
		} catch (Exception e) {
			DownloadLogger.log("计算下载速度失败:" + e.getMessage());
			this.speed = 0;
			this.speedText = defaultSpeed;
		}
	}

	/**
	 * Once the status is 6, nothing is stored or sent; once it is 5, a new 1 or 5 is dropped, so a
	 * pause or a second error cannot replace the failure.
	 */
	private void notifyStatus(int status, int progress, int speed, String speedText, int completeSize, String message) {
		// 失败或取消后不再更改状态
		int willChangeToStatus = getThreadCount();
		if(willChangeToStatus == 5 && ( status == 1 || status == 5 ) ) {

		} else if(willChangeToStatus == 6) {

		} else {
			setStatus(status);
			if(downloadManager != null) {
				DownloadLogger.log("download name:" + getName());
				Bundle bundle = new Bundle();
				bundle.putString("k_download_key", getKey());
				bundle.putString("k_download_name", getName());
				bundle.putString("k_download_url", getUrl());
				bundle.putInt("k_download_status", status);
				bundle.putInt("k_download_progress", progress);
				bundle.putString("k_download_savepath", getSavePath());
				bundle.putString("k_download_message", message);
				bundle.putInt("k_download_filetype", getFileType());
				if (status == 2) {
					bundle.putInt("k_download_speed", speed);
					bundle.putString("k_download_speedstr", speedText);
				}
				bundle.putInt("k_download_size", completeSize);
				bundle.putInt("k_download_filesize", getFileSize());
				// activePartCount is sent with the bundle, and any status other than 2 then zeroes
				// it, so later notifications send 0.
				downloadManager.onDownloadResult(activePartCount, bundle);
			}
			if (status != 2) {
				activePartCount = 0;
			}
		}
	}

	/**
	 * 重新构造下载文件
	 */
	private DownloadFile getDownloadFile(String key, String downUrl, String savePath) throws Exception {
		// Stored progress is used only with exactly threadCount parts and a positive file size;
		// otherwise the file is probed and split anew.
		if (stopped.get()) {
			throw new DownloadPartException("获取文件下载类异常");
		}
		try {
			DownloadLogger.log("从本地读取上一次下载进度");
			DownloadFile downloadFile = loadLocalFile(key, downUrl);
			if (downloadFile != null) {
				int currentDownloadSize = 0;
				List<Part> parts = downloadFile.getParts();
				if (parts != null && !parts.isEmpty() && parts.size() == this.threadCount) {
					for (Part part : parts) {
						currentDownloadSize += part.getCompleteSize();
					}
					if (downloadFile.getFileSize() <= 0)
						throw new Exception("文件大小非法");
					// Seeding lastCompleteSize with the stored total keeps the first speed sample
					// from counting bytes already on disk.
					this.lastCompleteSize = currentDownloadSize;
					// e.g. 300 of 1200 stored bytes sets progress to 25.
					downloadFile.setProgress((int)(currentDownloadSize * 100L / downloadFile.getFileSize()));
					downloadFile.setName(getName());
					return downloadFile;
				} else {
					DownloadLogger.log("从本地读取的文件进度为空或者不符合要求，重新网上下载");
				}
			}
			downloadFile = buildFileFromNetwork(key, downUrl, savePath);
			if(downloadFile == null) {
				throw new Exception("下载文件类为空");
			} else {
				return downloadFile;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 从本地读取上一次下载进度
	 */
	private DownloadFile loadLocalFile(String key, String url) {
        try {
        	// A stored record counts only if its file still exists at its save path; any query
        	// error is printed and treated as no record.
        	DownloadFile downloadFile = this.dao.queryDownloadFile(key);
            if (downloadFile != null) {
				File f = new File(downloadFile.getSavePath());
                if (f.exists()) {
					return downloadFile;
				}
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }

	/**
	 * 从网络拼接文件分段
	 */
	private DownloadFile buildFileFromNetwork(String key, String downUrl, String savePath) throws Exception {
		if (stopped.get()) {
			throw new DownloadPartException("从网络获取文件大小过程取消");
		}
		try {
			DownloadLogger.log("从网络拼接文件分段");
			DownloadFile downloadFile = createDownloadFile(key, downUrl, savePath);
			if (downloadFile == null) {
				throw new Exception("文件构造异常");
			}
			// The last part takes the remainder; e.g. 1000 bytes in 3 parts gives 0-332, 333-665
			// and 666-999. If fileSize is below threadCount, range is 0 and every earlier part
			// spans 0 to -1, which downloadPart2 treats as already complete.
			int range = downloadFile.getFileSize() / this.threadCount;
			List<Part> downloadPartList = new ArrayList<Part>(this.threadCount);
			for (int i = 0; i < this.threadCount -1; i++) {
				DownloadFile.Part part = new DownloadFile.Part(i, i * range, (i + 1) * range -1, 0);
				downloadPartList.add(part);
			}
			DownloadFile.Part part = new DownloadFile.Part(this.threadCount -1, (this.threadCount -1) * range, downloadFile.getFileSize() -1, 0);
			downloadPartList.add(part);
			downloadFile.setParts(downloadPartList);
			// The parts and a status 4 result with progress 0 are stored before any byte is
			// fetched.
			saveFile(downloadFile);
			return downloadFile;
		} catch (Exception e){
			DownloadLogger.log("getDownloadFileByWeb fail: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * 从网络读取下载文件大小
	 */
	private DownloadFile createDownloadFile(String key, String downUrl, String savePath) throws Exception {
		if (stopped.get()) {
			throw new DownloadPartException("从网络获取文件大小过程取消");
		}
		DownloadLogger.log("从网络读取下载文件大小");
		HttpURLConnection conn = null;
		RandomAccessFile blankFile = null;
		try {
			// Without a save path, a HEAD request with redirects off reads the Location header,
			// and the name is the last path segment of that URL or the original one, e.g.
			// .../files/app.apk gives app.apk.
			if(TextUtils.isEmpty(savePath)) {
				//处理重定向
				URL url_ = new URL(downUrl);
				conn = (HttpURLConnection) HttpInstrumentation.openConnection(url_.openConnection());
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				conn.setDoOutput(false);
				conn.setRequestMethod("HEAD");
				conn.connect();
				String downLoadUrl = conn.getHeaderField("Location");
				if(downLoadUrl != null){
					downUrl = downLoadUrl;
				}
				conn.disconnect();
				savePath = buildSavePath(downUrl.substring(downUrl.lastIndexOf('/') + 1, downUrl.length()));
				DownloadLogger.log("默认文件保存地址:" + savePath);
			} else {
				DownloadLogger.log("文件当前保存地址:" + savePath);
			}
			URL url = new URL(downUrl);
			conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			// getContentLength connects the GET implicitly; a missing or zero length (-1 or 0)
			// fails the build.
			int fileSize = conn.getContentLength();
			if (fileSize <= 0) {
				throw new Exception("需要下载的文件大小异常");
			}
			//创建和下载文件大小一样的空白文件
			File file = new File(savePath);
			if(!file.exists()){//创建文件
				file.createNewFile();
			}
			// Pre-sizing the file lets each part seek to its own start and write in place; "rwd"
			// writes content through synchronously.
			blankFile = new RandomAccessFile(file, "rwd");
			// 设置文件大小与下载文件一致
			blankFile.setLength(fileSize);
			DownloadFile downloadFile = new DownloadFile(key, downUrl, savePath);
			downloadFile.setName(getName());
			downloadFile.setFileSize(fileSize);
			return downloadFile;
		}catch(Exception e){
			throw e;
		}finally{
			if (blankFile != null){
				try{
					blankFile.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private boolean saveFile(DownloadFile downloadFile) {
		dao.saveDownloadFile(downloadFile);
		dao.saveDownloadResult(getKey(), getName(), getFileSize(), getUrl(), getSavePath(), 4, 0, getFileType());
		return true;
	}

	/**
	 * 下载某个分段
	 */
	private void downloadPart2(Part downloadPart) throws Exception{
		// A null part fails with a plain Exception, which the Runnable drops without reporting.
		if (downloadPart == null) {
			throw new Exception("文件分段下载异常");
		}
		if (stopped.get()) {
			throw new DownloadPartException(downloadPart, "文件分段下载取消");
		}
		String downUrl = downloadFile.getUrl();
		HttpURLConnection conn = null;
		RandomAccessFile randomAccessFile = null;
		InputStream inStream = null;
		try {
			int startPos = downloadPart.getStartPos();// 开始位置
			int endPos = downloadPart.getEndPos();// 结束位置
			int completeSize = downloadPart.getCompleteSize();// 上次下载完成的大小
			// e.g. part 333-665 spans 333 bytes: a stored 333 counts as finished without a
			// request, and more than 333 deletes the stored file record and fails the task.
			if (completeSize == (endPos - startPos) + 1) {// 如果该分段下载完成就不再处理
				DownloadLogger.log("分段上一次已经下载完毕");
				downloadPart(downloadPart);// 保存到数据库
				return;
			} else if (completeSize > (endPos - startPos) + 1) {
				// 分段下载大小大于分段的范围时删除本地记录
				dao.deleteDownloadFile(getKey());
				throw new Exception("分段范围错误");
			}
			// Resumes after the stored bytes; e.g. start 333, 100 done, end 665 gives
			// "bytes=433-665".
			String range = "bytes=" + (startPos + completeSize) + "-" + endPos;
			conn = openRangeConnection(downUrl, range);
			conn.connect();
			randomAccessFile = new RandomAccessFile(downloadFile.getSavePath(), "rwd");
			randomAccessFile.seek(startPos + completeSize);
			inStream = conn.getInputStream();
			byte[] buffer = new byte[1024 * 4];
			int length = -1;
			// Each chunk is written and recorded on the shared Part before the stop check, so a
			// pause saves a size matching what was written.
			while ((length = inStream.read(buffer)) != -1) {
				randomAccessFile.write(buffer, 0, length);
				completeSize += length;
				downloadPart.setCompleteSize(completeSize);
				if (stopped.get()) {// 判断是否已停止
					throw new DownloadPartException(downloadPart, "文件分段下载取消");
				}
				updateProgress();
			}
			// 当前线程下载完成，保存分段下载结果到本地数据库
			downloadPart(downloadPart);
		} catch (DownloadPartException e) {
			// Stop requests are rethrown for the Runnable to pass to handleInterrupt; every other
			// failure fails the task here, and only an IOException saves the part's progress.
			throw e;
		} catch (MalformedURLException e) {
			onPartError(null, "MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			onPartError(downloadPart, "IOException: " + e.getMessage());
		} catch (Exception e) {
			onPartError(null, "Exception: " + e.getMessage());
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 连接指定范围
	 */
	private HttpURLConnection openRangeConnection(String downUrl, String range) throws Exception {
		// Returns an unconnected connection, which the caller connects; the Range header asks for
		// the inclusive byte span.
		URL url = new URL(downUrl);
		HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Range", range);
		conn.setRequestProperty("Connection", "Keep-Alive");
		return conn;
	}

	/**
	 * setCancelled and setPaused both write stopped, so the flag follows whichever of them was
	 * called last.
	 */
	@Override
	public synchronized void setCancelled(boolean cancelled) {
		super.setCancelled(cancelled);
		stopped.set(cancelled);
	}

	@Override
	public synchronized void setPaused(boolean paused) {
		super.setPaused(paused);
		stopped.set(paused);
	}

	public void setStatus(int status) {
		synchronized (this) {
			this.downloadFile.setStatus(status);
		}
	}

	/**
	 * Returns the DownloadFile's status, the value that notifyStatus, downloadPart and
	 * updateProgress compare against.
	 */
	@Override
	public int getThreadCount() {
		return this.downloadFile.getStatus();
	}

	public String getKey() {
		synchronized (this) {
			return this.downloadFile.getKey();
		}
	}

	public String getName() {
		return this.downloadFile.getName();
	}

	public String getUrl() {
		return this.downloadFile.getUrl();
	}

	public String getSavePath() {
		return this.downloadFile.getSavePath();
	}

	public int getFileType() {
		return this.downloadFile.getFileType();
	}

	/**
	 * These getters read the current downloadFile, so once createRunnables replaces it they
	 * reflect the restored or rebuilt record.
	 */
	public int getProgress() {
		return this.downloadFile.getProgress();
	}
	public int getFileSize(){
		return this.downloadFile.getFileSize();
	}
}
