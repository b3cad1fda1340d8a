/*
 * A background thread that moves monitoring data from in-memory queues into SQLite and uploads it.
 * run first opens the database, sets up product info or authentication, deletes old cached rows
 * and, if allowed, uploads cached records. It then loops forever: it sends the first page record,
 * waits on its own monitor unless pendingWork is set, and drains the queues held in
 * UedApplicaionData into rows. Every 10 s it packs those rows into one tab-separated package,
 * which it uploads at growing intervals. Session id, timers and queues are static fields of
 * UedApplicaionData that it shares with other code.
 */
package com.cn21.ued.apm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.ued.apm.data.user.ApmUser;
import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.model.SystemInfo;
import com.cn21.ued.apm.util.ApmDatabaseHelper;
import com.cn21.ued.apm.util.AppConfig;
import com.cn21.ued.apm.util.CacheRecordUploader;
import com.cn21.ued.apm.util.CryptoUtil;
import com.cn21.ued.apm.util.DeviceIdentity;
import com.cn21.ued.apm.util.InfoCollector;
import com.cn21.ued.apm.util.Logger;
import com.cn21.ued.apm.util.StringUtils;
import com.cn21.ued.apm.util.TrafficChecker;

import java.util.Map;

/**
 * 数据上传线程
 */
public class DataUploadThread extends Thread {

	private Context context = null;
	/**
	 * May stay null when opening fails; it is passed on as null and reopened at the top of each
	 * loop pass.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Static, so it is shared by every instance. When true, the next wait in run is skipped, and
	 * run clears it as soon as it stops waiting, before the pass starts.
	 */
	private static volatile boolean pendingWork = false;

	/**
	 * Counts package uploads by this instance; it picks the wait before the next upload.
	 */
	private int uploadCount = 0;

	public DataUploadThread(Context context) {
		this.context = context;
	}

	// 读取应用配置，缺少产品信息时进行认证
	private void reportInitialInfo(SQLiteDatabase database) {

		// Values are read from AppConfig metadata. Each non-blank one is copied into
		// UedApplicaionData, but a product record is stored only when both are non-blank.
		if (!CacheRecordUploader.hasProductInfo(context)) {

			String appId = AppConfig.getMetaData(context, "UED_APM_APP_ID");

			if (!StringUtils.isBlank(appId)) {
				UedApplicaionData.ProductId = appId;
			}
			String appKey = AppConfig.getMetaData(context, "UED_APM_APP_KEY");

			if (!StringUtils.isBlank(appKey)) {
				UedApplicaionData.PublicKey = appKey;
			}

			if (!StringUtils.isBlank(appId) && !StringUtils.isBlank(appKey)) {
				CacheRecordUploader.insertProductRecord(context, appId, appKey,
						database);
			}
		}

		// If product info now exists, no authentication is needed; otherwise the key from
		// DeviceIdentity is used.
		if (CacheRecordUploader.hasProductInfo(context)) {
			return;
		}
		String appKey = DeviceIdentity.getAppKey(context);
		if (!StringUtils.isBlank(appKey)) {
			// Server-adjusted time: a client time of 1000000 with a delta of 500 gives "1000500".
			String time = String
					.valueOf(System.currentTimeMillis()
							+ UedApplicaionData.deltaBetweenServerAndClientTime);
			String clientInfo = ApmUser.digest(appKey + time);

			String clientSecret = null;
			// If encryption throws, clientSecret stays null and authenticate is still called with
			// it.
			try {
				clientSecret = ApmUser.encrypt(appKey + time, "UTF-8",
						CryptoUtil.encode(clientInfo.getBytes()));

			} catch (Exception e) {
			}
			ApmUser.authenticate(context, time, clientSecret, appKey);
		}
	}

	/**
	 * 判断是否满足上传条件，必要时开启会话
	 * 
	 * @return
	 */
	private boolean isUploadReady() {
		// Checks run in order: cached user or config, then network, then product info. An existing
		// session id returns true; otherwise isStart is set and no session starts within 1500 ms
		// of session_start. For example, session_start 10000 and now 11000 gives a gap of 1000, so
		// it returns false.
		if (CacheRecordUploader.queryApmUser(context, database) == null
				&& AppConfig.queryConfig(context, database) == null) {
			return false;
		}

		if (!AppConfig.isNetworkConnected(context)) {
			return false;
		}
		if (!CacheRecordUploader.hasProductInfo(context)) {
			return false;
		}

		if (!StringUtils.isBlank(UedApplicaionData.sid)) {
			return true;
		}
		UedApplicaionData.isStart = true;

		if (System.currentTimeMillis() - UedApplicaionData.session_start < 1500) {
			return false;
		}
		return ApmUser.startSession(context,
				UedApplicaionData.pageMark, UedApplicaionData.pageName,
				ApmUser.buildSessionInfo());

	}

	/**
	 * 把消息组装成字符串，存到数据库
	 */
	private void flushQueues() {

		// Each queue is drained under its own lock, and at most the size read at the start is
		// polled.
		synchronized (UedApplicaionData.ubueownQueue) {
			int qSize = UedApplicaionData.ubueownQueue.size();
			for (int i = 0; i < qSize; i++) {
				Map<String, Object> map = UedApplicaionData.ubueownQueue.poll();
				if (map != null) {
					String ubueownString = InfoCollector.formatUbueown(context, map);
					Logger.e("服务器 ubueownString - ubueownString", ubueownString + "");
					CacheRecordUploader.insertUbueownRecord(context,
							ubueownString, database);
				}
			}
		}

		synchronized (UedApplicaionData.fpsQueue) {
			int qSize = UedApplicaionData.fpsQueue.size();
			for (int i = 0; i < qSize; i++) {
				Map<String, Object> map = UedApplicaionData.fpsQueue.poll();
				if (map != null) {
					String fpsString = InfoCollector.formatFps(context, map);
					Logger.e("服务器 fpsString - 流畅度",fpsString + "");
					// An empty formatted string is skipped and not stored.
					try {
						if (fpsString.equals(""))
							continue;
					} catch (Exception e) {
					}
					CacheRecordUploader
							.insertFpsownRecord(context, fpsString, database);
				}
			}
		}

		synchronized (UedApplicaionData.trafficInfoQueue2) {
			int trafficInfoSize = UedApplicaionData.trafficInfoQueue2.size();
			Logger.e("trafficInfoString", "有" + trafficInfoSize + "个");
			
			for (int i = 0; i < trafficInfoSize; i++) {
				Map<String, Object> map = UedApplicaionData.trafficInfoQueue2.poll();
				if (map != null) {
					String trafficInfoString = InfoCollector.formatTrafficInfo(map);
					try {
						if (trafficInfoString.equals(""))
							continue;
					} catch (Exception e) {
					}
					// Blank traffic strings are not stored.
					if (!StringUtils.isBlank(trafficInfoString)) {
						Logger.e("服务器 trafficInfoString - 应用流量信息 ", trafficInfoString + "");
						CacheRecordUploader.insertTrafficInfoownRecord(
								context, trafficInfoString, database);
					}

				}
			}
		}

		synchronized (UedApplicaionData.customeventownQueue) {

			int qSize = UedApplicaionData.customeventownQueue.size();
			for (int i = 0; i < qSize; i++) {
				Map<String, Object> map = UedApplicaionData.customeventownQueue
						.poll();
				if (map != null) {
					String customString = InfoCollector.formatCustomEvent(map);
					Logger.e("服务器 customownString - 自定义事件", customString + "");
					CacheRecordUploader.insertCustomeventownRecord(context,
							customString, database);
				}
			}
		}

		synchronized (UedApplicaionData.blockQueue) {
			int qSize = UedApplicaionData.blockQueue.size();
			for (int i = 0; i < qSize; i++) {
				Map<String, Object> map = UedApplicaionData.blockQueue.poll();
				if (map != null) {
					String blockownString = InfoCollector.formatBlock(context, map);
					Logger.e("服务器 blockownString - 卡顿", blockownString + "");
					CacheRecordUploader.insertBlockownRecord(context,
							blockownString, database);
				}
			}
		}

		synchronized (UedApplicaionData.httpownQueue) {

			int qSize = UedApplicaionData.httpownQueue.size();
			for (int i = 0; i < qSize; i++) {
				Map<String, Object> map = UedApplicaionData.httpownQueue.poll();
				if (map != null) {
					String httpString = InfoCollector.formatHttp(context, map);
					Logger.e("服务器 httpString - http数据", httpString + "");
					CacheRecordUploader.insertHttpownRecord(context,
							httpString, database);
				}
			}
		}
		synchronized (UedApplicaionData.networkQueue) {

			int qSize = UedApplicaionData.networkQueue.size();
			for (int i = 0; i < qSize; i++) {
				Map<String, Object> map = UedApplicaionData.networkQueue.poll();
				if (map == null)
					continue;
				Logger.e(" 服务器 信号流量的长度 ", "" + map.size());

				// Maps with fewer than 42 entries are dropped without being stored; 41 entries are
				// skipped.
				if (map.size() < 42)
					continue;
				String networkString = InfoCollector.formatNetwork(map);
				Logger.e("服务器 networkString - 信号流量", networkString + "");
				CacheRecordUploader.insertNetworkRecord(context, networkString,
						database);
			}
		}

	}

	/**
	 * Only sets the flag; a thread already blocked in wait stays blocked until it is notified on
	 * its own monitor.
	 */
	public static void setPendingWork(boolean pendingWork) {
		DataUploadThread.pendingWork = pendingWork;
	}

	public void run() {
		// On an emulator the thread ends at once and nothing is uploaded.
		if (UedApplicaionData.isEmulator) {
			return;
		}

		try {
			// If opening fails, database stays null and the loop retries it.
			database = ApmDatabaseHelper.getInstance(context).getReadableDatabase();
		} catch (Exception ex) {
			database = null;
		}
		reportInitialInfo(database);
		// The result is ignored; the call is made for its side effects, such as starting a
		// session.
		isUploadReady();
		CacheRecordUploader.deleteOldUb(context, database);
		CacheRecordUploader.deleteOldUe(context, database);
		CacheRecordUploader.deleteOldHttp(context, database);
		CacheRecordUploader.deleteOldCustom(context, database);
		CacheRecordUploader.deleteOldUbueown(context, database);
		CacheRecordUploader.deleteOldFpsOwn(context, database);
		CacheRecordUploader.deleteOldCustomown(context, database);
		CacheRecordUploader.deleteOldHttpown(context, database);
		CacheRecordUploader.deleteOldBlockown(context, database);
		CacheRecordUploader.deleteOldTrafficInfoOwn(context, database);
	
		if (isUploadReady()) {
			if (AppConfig.isNetworkConnected(context)) {
				// Strategy 4 allows any connected network and 0 allows Wi-Fi only; any other value
				// skips these uploads.
				if (UedApplicaionData.dataUploadStrategy == 4
						|| (UedApplicaionData.dataUploadStrategy == 0 && AppConfig
								.isWifiConnected(context))) {
					ApmUser.requestId(context);

					CacheRecordUploader.uploadUbRecords(context, database);
					CacheRecordUploader.uploadUeRecords(context, database);
					CacheRecordUploader.uploadCustomEventRecords(context, database);
					CacheRecordUploader.uploadHttpRecords(context, database);

				}
			}
		}
		// Runs whether or not the readiness and network checks above passed.
		CacheRecordUploader.uploadAllRecords(context, database);

		// No exit: each pass ends in the wait below.
		while (true) {
			if (database == null) {
				try {
					database = ApmDatabaseHelper.getInstance(context).getReadableDatabase();
				} catch (Exception ex) {
					database = null;
				}
			}
			reportInitialInfo(database);

			if (isUploadReady()) {
				// 发送首条页面数据，失败时存入数据库
				Map<String, Object> firstMap;
				synchronized (UedApplicaionData.firstUbueQueue) {
					firstMap = UedApplicaionData.firstUbueQueue.poll();
				}
				if (firstMap != null) {
					// The first page record is formatted with empty previous-page fields.
					firstMap.put("prePageMark", null);
					firstMap.put("prePageName", null);
					String firstUbueString = InfoCollector.formatFirstUbue(context, firstMap);
					Logger.e("发给服务器first", firstUbueString + "");
					if (!StringUtils.isEmpty(firstUbueString)) {
						String systemInfoString = InfoCollector.formatSystemInfo(context, new SystemInfo());
						// System info, the first page string and three "-" placeholders, joined by
						// tabs: "S\tF\t-\t-\t-".
						String firstRecord = new StringBuffer().append(systemInfoString).append("\t")
								.append(firstUbueString).append("\t").append("-").append("\t").append("-")
								.append("\t").append("-").toString();
						if (AppConfig.isNetworkConnected(context)) {
							boolean sent = true;
							if (!StringUtils.isEmpty(firstRecord)) {
								sent = TrafficChecker.sendRecord(context, firstRecord);
							}
							// A failed send, or no network, stores the page string as a ubueown
							// row so it goes out in a later package.
							if (!sent) {
								CacheRecordUploader.insertUbueownRecord(context, firstUbueString, database);
							}
						} else {
							CacheRecordUploader.insertUbueownRecord(context, firstUbueString, database);
						}
					}
				}
			}

			
			try {
				// The wait is on this thread object's monitor, so a notify must use the same
				// instance. An interrupt ends the wait like a notify.
				synchronized (this) {
					if (!pendingWork) {
						// 2、 该线程等待，需在外面 释放该权限
						try {
							this.wait();
						} catch (InterruptedException e) {
						}
					}
					// Cleared after every wait, so one set covers only one skipped wait.
					pendingWork = false;
				}
			} catch (Exception e) {
			}

			// Runs after each wake, so data queued since the last pass goes into the database
			// before packing.
			flushQueues();

			try {
				long current = System.currentTimeMillis();
				
				// 隔10秒轮训一次packagemsg
				if ((current - UedApplicaionData.TimerDB) >= 10000) {
					String systemInfoString = InfoCollector.formatSystemInfo(context, new SystemInfo());
					if (!StringUtils.isBlank(systemInfoString)) {
						String ubueownData = CacheRecordUploader.collectUbueOwn(context, database);
						String trafficInfoData = CacheRecordUploader.collectTrafficInfoOwn(context, database);
						Logger.e("保存 trafficinfostring", trafficInfoData + "");
						String fpsownData = CacheRecordUploader.collectFpsOwn(context, database);
						String customeventownData = CacheRecordUploader.collectCustomeventOwn(context, database);
						String httpownData = CacheRecordUploader.collectHttpOwn(context, database);
						String blockownData = CacheRecordUploader.collectBlockownOwn(context, database);
						String networkData = CacheRecordUploader.collectNetworkOwn(context, database);
						// Network data is not part of this all-blank test, so network rows alone
						// do not produce a package.
						if (StringUtils.isBlank(ubueownData) && StringUtils.isBlank(customeventownData)
								&& StringUtils.isBlank(httpownData) && StringUtils.isBlank(blockownData)
								&& StringUtils.isBlank(fpsownData) && StringUtils.isBlank(trafficInfoData)) {
							Logger.e("都为空", "");
						} else {
							// The common record is updated only when system info has content other
							// than tabs and whitespace.
							if (!StringUtils.isBlank(systemInfoString.replaceAll("\t", "").trim())) {
								CacheRecordUploader.updateCommonRecord(context, systemInfoString, database);
							}
							// 各项以制表符分隔，空项用"-"占位
							StringBuffer buffer = new StringBuffer();
							// Eight tab-separated fields in a fixed order: system info, ubueown,
							// custom event, http, block, network, fps, traffic.
							buffer.append(systemInfoString);
							buffer.append("\t");
							buffer.append(StringUtils.isBlank(ubueownData) ? "-" : ubueownData);
							buffer.append("\t");
							buffer.append(StringUtils.isBlank(customeventownData) ? "-" : customeventownData);
							buffer.append("\t");
							buffer.append(StringUtils.isBlank(httpownData) ? "-" : httpownData);
							buffer.append("\t");
							buffer.append(StringUtils.isBlank(blockownData) ? "-" : blockownData);
							buffer.append("\t");
							buffer.append(StringUtils.isBlank(networkData) ? "-" : networkData);
							buffer.append("\t");
							buffer.append(StringUtils.isBlank(fpsownData) ? "-" : fpsownData);
							buffer.append("\t");
							buffer.append(StringUtils.isBlank(trafficInfoData) ? "-" : trafficInfoData);
							CacheRecordUploader.insertPackageRecord(context, buffer.toString(), database);
						}
					}

					// Updated even when nothing was packed, so the next pack is at least 10 s
					// later.
					UedApplicaionData.TimerDB = current;
				}
				// The first pass always uploads; after that the gap since Timer must reach 20 s,
				// 40 s, 80 s and then 120 s. With uploadCount 2, Timer 100000 and now 130000, the
				// gap is 30000, under 40000, so no upload happens.
				boolean needToUpload = false;
				if (uploadCount == 0) {
					needToUpload = true;
				} else if (uploadCount == 1) {
					if ((current - UedApplicaionData.Timer) >= 20000) {
						needToUpload = true;
					}
				} else if (uploadCount == 2) {
					if ((current - UedApplicaionData.Timer) >= 40000) {
						needToUpload = true;
					}
				} else if (uploadCount == 3) {
					if ((current - UedApplicaionData.Timer) >= 80000) {
						needToUpload = true;
					}
				} else if (uploadCount > 3) {
					if ((current - UedApplicaionData.Timer) >= 120000) {
						needToUpload = true;
					}
				}

				if (needToUpload) {	
					if (isUploadReady()) {
						// Uses the same network strategy rule as the startup upload.
						boolean allowToSend = true;
						if (AppConfig.isNetworkConnected(context)) {
							if (UedApplicaionData.dataUploadStrategy == 4
									|| (UedApplicaionData.dataUploadStrategy == 0 && AppConfig
											.isWifiConnected(context))) {
								allowToSend = true;
							} else {
								allowToSend = false;
							}
						} else {
							allowToSend = false;
						}

						if (allowToSend) {
							CacheRecordUploader.uploadPackageRecords(context, database);

							Logger.e("发送数据", "" + (uploadCount + 1) + "次");

							// Timer and uploadCount change after each call here, whatever the
							// upload did.
							UedApplicaionData.Timer = System.currentTimeMillis();
							uploadCount++;
						}
					}
				}

			} catch (Exception e) {
			}
		}

	}
}
