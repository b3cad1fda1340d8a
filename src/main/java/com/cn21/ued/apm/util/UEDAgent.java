package com.cn21.ued.apm.util;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.service.DataUploadThread;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's entry points to the APM SDK. Records each activity's visit (with its touches and keys),
 * permission answers, HTTP records and traffic and net-speed samples into the queues of
 * UedApplicaionData, and runs the one DataUploadThread that stores and uploads them, waking it when
 * there is something new and on every traffic sample.
 */
public class UEDAgent {
	private static final long SAMPLE_PERIOD = 5000;

	private static DataUploadThread uploader;
	private static Context appContext;
	private static Timer sampler;
	/** Whether the first page of this run has been queued; it is sent on its own. */
	private static boolean firstQueued;
	private static String prePageMark;
	private static String prePageName;
	private static long enterTime;
	private static long loadTime;
	private static int touches;
	private static int keys;

	/** Starts the upload thread with the first activity of the application. */
	public static synchronized void init(Activity activity) {
		try {
			Context app = activity.getApplicationContext();
			if (uploader != null && appContext == app)
				return;
			appContext = app;
			UedApplicaionData.contextHttp = app;
			UedApplicaionData.session_start = System.currentTimeMillis();
			firstQueued = false;
			prePageMark = null;
			prePageName = null;
			uploader = new DataUploadThread(app);
			uploader.setDaemon(true);
			uploader.start();
		} catch (Exception e) {
			Logger.error("UEDAgent", "init failed: " + e);
		}
	}

	public static void onResume(Activity activity) {
		UedApplicaionData.pageMark = activity.getClass().getName();
		UedApplicaionData.pageName = activity.getClass().getSimpleName();
		enterTime = System.currentTimeMillis();
		// begin_time/end_time frame the activity's onCreate; a resume without a create loads in 0 ms.
		loadTime = Math.max(0, UedApplicaionData.end_time - UedApplicaionData.begin_time);
		UedApplicaionData.begin_time = UedApplicaionData.end_time;
		touches = 0;
		keys = 0;
	}

	/** Queues the visit of the page being left. */
	public static void onPause(Activity activity) {
		long now = System.currentTimeMillis();
		Map<String, Object> visit = new LinkedHashMap<String, Object>();
		visit.put("pageMark", activity.getClass().getName());
		visit.put("pageName", activity.getClass().getSimpleName());
		visit.put("prePageMark", prePageMark);
		visit.put("prePageName", prePageName);
		visit.put("enterTime", enterTime);
		visit.put("leaveTime", now);
		visit.put("totalTime", now - enterTime);
		visit.put("loadTime", loadTime);
		visit.put("touches", touches);
		visit.put("keys", keys);
		(firstQueued ? UedApplicaionData.ubueownQueue : UedApplicaionData.firstUbueQueue).offer(visit);
		firstQueued = true;
		prePageMark = activity.getClass().getName();
		prePageName = activity.getClass().getSimpleName();
		wake();
	}

	public static void onStop(Activity activity) {
		wake();
	}

	public static void dispatchTouchEvent(MotionEvent ev) {
		if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_UP)
			touches++;
	}

	public static void onHomeKeyDown(int keyCode, KeyEvent event) {
		if (event == null || event.getRepeatCount() == 0)
			keys++;
	}

	/** Queues one custom event per permission answered. */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults) {
		for (int i = 0; permissions != null && i < permissions.length; i++) {
			Map<String, Object> event = new LinkedHashMap<String, Object>();
			event.put("eventId", "permission");
			event.put("pageMark", activity.getClass().getName());
			event.put("requestCode", requestCode);
			event.put("permission", permissions[i]);
			event.put("granted", grantResults != null && i < grantResults.length && grantResults[i] == 0);
			event.put("time", System.currentTimeMillis());
			UedApplicaionData.customeventownQueue.offer(event);
		}
		wake();
	}

	public static void httpReport(Context context, long timestamp, String url, String status, String method,
			String serverIp, String errorCode, String netType, String respTime, String exception, String respSize) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("timestamp", timestamp);
		map.put("url", url);
		map.put("status", status);
		map.put("method", method);
		map.put("serverIp", serverIp);
		map.put("errorCode", errorCode);
		map.put("netType", netType);
		map.put("respTime", respTime);
		map.put("exception", exception);
		map.put("respSize", respSize);
		UedApplicaionData.httpownQueue.offer(map);
		wake();
	}

	/** Samples the app's traffic and speed every 5 s into trafficInfoQueue2, waking the upload thread. */
	public static synchronized void startTrafficInfoAndNetSpeed(Context context) {
		if (sampler != null)
			sampler.cancel();
		final Context app = context.getApplicationContext();
		final int uid = context.getApplicationInfo().uid;
		sampler = new Timer("ued-traffic", true);
		sampler.schedule(new TimerTask() {
			long lastRx = -1, lastTx, lastTime;

			public void run() {
				long rx = TrafficStats.getUidRxBytes(uid), tx = TrafficStats.getUidTxBytes(uid);
				long now = System.currentTimeMillis();
				if (rx >= 0 && tx >= 0 && lastRx >= 0 && now > lastTime) {
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					map.put("time", now);
					map.put("rxBytes", rx - lastRx);
					map.put("txBytes", tx - lastTx);
					map.put("rxSpeed", (rx - lastRx) * 1000 / (now - lastTime));
					map.put("txSpeed", (tx - lastTx) * 1000 / (now - lastTime));
					map.put("netType", AppConfig.getNetworkType(app));
					UedApplicaionData.trafficInfoQueue2.offer(map);
				}
				lastRx = rx;
				lastTx = tx;
				lastTime = now;
				wake();
			}
		}, SAMPLE_PERIOD, SAMPLE_PERIOD);
	}

	private static void wake() {
		DataUploadThread thread = uploader;
		if (thread == null)
			return;
		DataUploadThread.setPendingWork(true);
		synchronized (thread) {
			thread.notify();
		}
	}
}
