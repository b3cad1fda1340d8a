/*
 * Holds the SDK's process-wide state as public static fields with no locking. ApmUser writes the
 * identity and session values, and the report code reads them. The session strings start empty, so
 * concatenation and blank checks work before any session exists. isStart stays true until a
 * session reply clears it.
 */
package com.cn21.ued.apm.constants;

import android.content.Context;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * State shared by the APM SDK: product and session data, timers, and the queues UEDAgent fills and
 * DataUploadThread drains.
 */
public class UedApplicaionData {

	public static String ProductId;
	public static String PublicKey;
	/**
	 * Empty until startSession stores the server's sid. TrafficChecker empties it again when the
	 * server answers code -1.
	 */
	public static String sid = "";
	/**
	 * The key that reports are encrypted with. The session reply replaces it, and so does each
	 * accepted record's reply, which leaves it empty when that reply has no key.
	 */
	public static String key = "";
	public static String pageMark;
	public static String pageName;
	public static String imei;
	public static String mac;
	public static String apmid;
	public static String createTime;

	public static String UE_VERSION = "1.0";
	public static String UB_VERSION = "1.0";
	public static String CUSTOMEVENT_VERSION = "1.0";
	public static String HTTP_VERSION = "1.0";
	public static String Block_VERSION = "1.0";

	/**
	 * Server time minus client time, added to the local clock when a report is timestamped. For
	 * example, a server at 1000500 and a client at 1000000 give 500.
	 */
	public static long deltaBetweenServerAndClientTime;
	public static long session_start;
	public static long TimerDB;
	public static long Timer;
	public static long begin_time;
	public static long end_time;

	/**
	 * True while a new session is needed. startSession clears it, and a -1 record reply sets it
	 * again.
	 */
	public static boolean isStart = true;
	public static boolean isEmulator;
	/** 0: upload on Wi-Fi only, 4: on any network; the session reply may change it. */
	public static int dataUploadStrategy;

	public static Context contextHttp;

	/**
	 * Concurrent queues let the app's threads offer records while the upload thread polls them,
	 * without further locking.
	 */
	public static final Queue<Map<String, Object>> ubueownQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static final Queue<Map<String, Object>> fpsQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static final Queue<Map<String, Object>> trafficInfoQueue2 = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static final Queue<Map<String, Object>> customeventownQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static final Queue<Map<String, Object>> blockQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static final Queue<Map<String, Object>> httpownQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static final Queue<Map<String, Object>> networkQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static final Queue<Map<String, Object>> firstUbueQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
}
