/*
 * Moves monitoring records between per-kind SQLite cache tables and a report server, using static
 * session state in UedApplicaionData (sid, key, isStart, ProductId, PublicKey) shared with the
 * rest of the library. The own-table and package insert methods append (local timestamp, text)
 * rows, and the deleteOld methods drop rows older than seven days. The upload methods read up to
 * 20 rows, join their text, encrypt it with the shared key, compress it and post it with the
 * cached product id and public key; the reply's code then decides whether the batch is deleted,
 * the session reset, or the key replaced. uploadAllRecords drains six own tables into one
 * tab-separated row in package_cache, led by the single common_cache header, and
 * uploadPackageRecords later sends those rows. Most methods open a database through
 * ApmDatabaseHelper when given null, and log and swallow their exceptions.
 */
package com.cn21.ued.apm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.data.user.ApmUser;
import com.cn21.ued.apm.model.SystemInfo;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * <p>
 * 缓存历史纪录上传工具类
 * </p>
 * 
 */
public class CacheRecordUploader {

	/**
	 * Log tag for the messages this class writes under its own tag, taken from the fully qualified
	 * class name.
	 */
	private static final String Tag = CacheRecordUploader.class.getName();

	/**
	 * Sends one batch of up to 20 ue_cache rows and removes them when the server answers with any
	 * code other than -1. Unlike the UB, HTTP and package uploads, it does not wait for a session
	 * id in UedApplicaionData.sid before sending.
	 */
	public static void uploadUeRecords(Context context, SQLiteDatabase upload_db) {
		Cursor cursor = null;
		Logger.e(Tag, "发送数据库UE数据。");
		try {
			// A caller may pass an open database to reuse; null makes the method open one through
			// ApmDatabaseHelper. The reassignment is local, so the caller's variable stays null.
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			// The limit caps each request at 20 rows; a larger backlog drains over several calls,
			// one batch per call.
			String sql = "select * from ue_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			// On an empty result moveToFirst leaves the cursor after the last row, which the check
			// below uses to detect an empty table.
			cursor.moveToFirst();
			Logger.e(Tag, "UE 数据库共有数据" + cursor.getCount() + "条");

			// Nothing to send: returning here skips the network call entirely, and the finally
			// block still closes the cursor.
			if (cursor.isAfterLast()) {
				return;
			}

			StringBuilder builder = new StringBuilder();

			// Joins the second column (index 1) of each row with newline separators. With rows "a"
			// and "b" the builder holds "a\nb\n", and the substring below drops the final
			// character, giving "a\nb". The do-while only runs because the emptiness check above
			// guarantees at least one row.
			do {
				builder.append(cursor.getString(1));
				builder.append("\n");
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			// noinspection ConstantConditions
			String ue_data = ApmUser.encrypt(
					builder.toString().substring(0,
							builder.toString().length() - 1),
					UedApplicaionData.key);
			// Compression is applied to the already encrypted text, so the payload format depends
			// on this order of the two steps.
			ue_data = ApmUser.compress(ue_data);
			Logger.e(Tag, "ue db :" + ue_data);
			// The request carries the device clock in milliseconds, the compressed payload, the
			// product id and public key, and the UE version constant. getProductId and
			// getPublicKey read product_info only when their static caches are empty.
			String rep = ApmUser
					.postReport(AppConfig.reportUrl(context, "userEvent"),
							System.currentTimeMillis(),
							ue_data, getProductId(context, upload_db), 2,
							1,
							getPublicKey(context, upload_db),
							UedApplicaionData.UE_VERSION);
			Logger.e(Tag, "ue db rep :"
					+ rep);
			// A null or empty reply leaves every row in ue_cache, so the same batch is sent again
			// on the next call.
			if (StringUtils.isNullOrEmpty(rep)) {
				return;
			}
			// object.getInt throws JSONException when "code" is absent or not numeric, so such a
			// reply ends in the catch block with the rows kept.
			JSONObject object = new JSONObject(rep);
			int status = StringUtils.parseIntOrDefault(
					String.valueOf(object.getInt("code")), -1);
			switch (status) {
			// Code -1 marks the session for a restart: isStart is set and sid cleared, and the
			// batch stays in the table to be sent again later.
			case -1:
				UedApplicaionData.isStart = true;
				UedApplicaionData.sid = "";
				break;
			// Every other code counts the batch as delivered and deletes it. Code 0 also replaces
			// the shared encryption key with the reply's "key" field; getString throws if that
			// field is missing, which skips the delete and keeps the rows.
			default:
				if (status == 0) {
					UedApplicaionData.key = StringUtils.valueOrDefault(
							object.getString("key"), "");
				}
				// Runs the delete once per row that was read. Each statement removes the rows
				// whose insertTime and insertData both equal those the two subqueries return for
				// the head row, so identical duplicate rows leave in a single statement.
				for (int i = 0; i < cursor.getCount(); i++) {
					sql = "delete from ue_cache where insertTime in (select insertTime from ue_cache limit 1) and insertData in (select insertData from ue_cache limit 1)";
					upload_db.execSQL(sql);
				}
				break;
			}
		} catch (Exception e) {
			Logger.e(Tag, "uploadAllUERecord出错");
		} finally {
			// Closes the cursor on every path, including the early returns for an empty table or
			// an empty reply.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Same flow as uploadUeRecords for customevent_cache; it also sends without checking for a
	 * session id.
	 */
	public static void uploadCustomEventRecords(Context context,
			SQLiteDatabase upload_db) {
		Cursor cursor = null;
		Logger.e(Tag, "发送数据库custom数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			// Same 20-row cap per call as the other batch uploads.
			String sql = "select * from customevent_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "custom 数据库共有数据" + cursor.getCount() + "条");

			if (cursor.isAfterLast()) {
				return;
			}

			StringBuilder builder = new StringBuilder();

			do {
				builder.append(cursor.getString(1));
				builder.append("\n");
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			// noinspection ConstantConditions
			String data = ApmUser.encrypt(
					builder.toString().substring(0,
							builder.toString().length() - 1),
					UedApplicaionData.key);
			data = ApmUser.compress(data);
			Logger.e(Tag, "custom db :" + data);
			// Posted to the "customEvent" report URL with the custom-event version constant; the
			// other arguments match the UE upload.
			String rep = ApmUser.postReport(
					AppConfig.reportUrl(context, "customEvent"),
					System.currentTimeMillis(),
					data,
					getProductId(context, upload_db), 2,
					1,
					getPublicKey(context, upload_db),
					UedApplicaionData.CUSTOMEVENT_VERSION);
			Logger.e(Tag, "custom db rep :" + rep);
			if (StringUtils.isNullOrEmpty(rep)) {
				return;
			}
			JSONObject object = new JSONObject(rep);
			// As in the UE upload, a missing or non-numeric code throws before the switch, leaving
			// the rows in place.
			int status = StringUtils.parseIntOrDefault(
					String.valueOf(object.getInt("code")), -1);
			switch (status) {
			case -1:
				UedApplicaionData.isStart = true;
				UedApplicaionData.sid = "";

				break;
			default:
				if (status == 0) {
					UedApplicaionData.key = StringUtils.valueOrDefault(
							object.getString("key"), "");
				}
				// Reached for every reply code except -1; each pass deletes the current head row
				// of customevent_cache.
				for (int i = 0; i < cursor.getCount(); i++) {
					sql = "delete from customevent_cache where insertTime in (select insertTime from customevent_cache limit 1) and insertData in (select insertData from customevent_cache limit 1)";
					upload_db.execSQL(sql);
				}
				break;
			}
		} catch (Exception e) {
			Logger.e(Tag, "uploadAllCustomEventRecord出错");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Uploads up to 20 rows of package_cache, the tab-separated records built by uploadAllRecords.
	 * It differs from the other uploads in three ways: it needs a session id, rows are joined with
	 * carriage returns rather than newlines, and the timestamp is shifted by a server offset.
	 */
	public static void uploadPackageRecords(Context context,
			SQLiteDatabase upload_db) {

		Logger.e(Tag, "发送数据库package数据。");
		Cursor cursor = null;
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "select * from package_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "本次共发送 package 数据条数为：" + cursor.getCount() + "条");
			if (cursor.isAfterLast()) {
				return;
			}

			Logger.e(Tag, "获取到的sid:" + UedApplicaionData.sid);
			// Without a session id nothing is sent and the rows stay cached; uploadAllRecords
			// builds no new package rows while sid is empty either, because selectCommonRecord
			// then returns an empty header.
			if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
				return;
			}

			StringBuilder builder = new StringBuilder();

			// Rows are separated by "\r" because each package row already holds tabs and, inside
			// its sections, blank-line separators; the trailing "\r" is cut before encryption.
			do {
				builder.append(cursor.getString(1));
				builder.append("\r");
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			Logger.e("发送出去的数据", new StringBuilder(String.valueOf(builder)
					.toString()).toString());
			// These length logs compare the payload before encryption, after encryption,
			// URL-encoded and after compression, in characters and UTF-8 bytes; none of them feeds
			// into the request.
			Logger.logValue("加密前的长度-String", builder.toString().length());
			Logger.e("加密前的长度", new StringBuilder(String.valueOf(builder
					.toString().getBytes("UTF-8").length)).toString());
			String packages = ApmUser.encrypt(builder.toString().substring(0,
					builder.toString().length() - 1), UedApplicaionData.key);
			Logger.logValue("加密后压缩前的长度-String", packages.length());
			Logger.e("加密后压缩前的长度",
					new StringBuilder(String.valueOf(packages
							.getBytes("UTF-8").length)).toString());
			Logger.logValue("加密后不压缩URLEncoder的长度-String",
					URLEncoder.encode(packages, "UTF-8").toString().length());
			Logger.logValue("加密后不压缩URLEncoder的长度",
					URLEncoder.encode(packages, "UTF-8").toString().getBytes()
							.length);
			// As in the other uploads, compression is applied to the encrypted text.
			packages = ApmUser.compress(packages);
			Logger.e(Tag, "package db :" + packages);
			Logger.e("压缩后的长度-String", new StringBuilder(String.valueOf(packages
					.length())).toString());
			Logger.e("压缩后的长度", new StringBuilder(String.valueOf(packages
					.getBytes("UTF-8").length)).toString());
			// The timestamp adds UedApplicaionData.deltaBetweenServerAndClientTime to the device
			// clock, e.g. a clock of 1000 with a delta of 250 reports 1250. The request also
			// carries all five version constants, one for each kind of data the package can
			// contain.
			String rep = ApmUser.postReport(AppConfig.reportUrl(context, "packages"),
					System.currentTimeMillis()
							+ UedApplicaionData.deltaBetweenServerAndClientTime,
					packages,
					getProductId(context, upload_db),
					2,
					1,
					getPublicKey(context, upload_db),
					UedApplicaionData.UB_VERSION,
					UedApplicaionData.UE_VERSION,
					UedApplicaionData.CUSTOMEVENT_VERSION,
					UedApplicaionData.HTTP_VERSION,
					UedApplicaionData.Block_VERSION);
			Logger.e(Tag, "package db rep :" + rep);
			// An empty reply keeps the batch in package_cache for the next attempt.
			if (StringUtils.isNullOrEmpty(rep)) {
				Logger.e(Tag, "没有收到回复");
				return;
			}
			JSONObject object = new JSONObject(rep);
			int status = StringUtils.parseIntOrDefault(
					String.valueOf(object.getInt("code")), -1);
			Logger.e("发送是否成功", new StringBuilder(String.valueOf(status == 0 ? "是"
					: "否")).toString());
			// Handling matches the other uploads: -1 resets the session and keeps the rows, 0
			// refreshes the key, and any code other than -1 removes the batch from package_cache.
			switch (status) {
			case -1:
				UedApplicaionData.isStart = true;
				UedApplicaionData.sid = "";

				break;
			default:
				if (status == 0) {
					UedApplicaionData.key = StringUtils.valueOrDefault(
							object.getString("key"), "");
				}
				for (int i = 0; i < cursor.getCount(); i++) {
					sql = "delete from package_cache where insertTime in (select insertTime from package_cache limit 1) and insertData in (select insertData from package_cache limit 1)";
					upload_db.execSQL(sql);
				}
				break;
			}
		} catch (Exception e) {
			Logger.e(Tag, "uploadAllpackageRecord出错");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds one package row from the single common_cache header and the contents of six own cache
	 * tables, and stores it in package_cache for a later uploadPackageRecords call. When no usable
	 * header exists, it empties the own tables instead of pairing them with anything.
	 */
	public static void uploadAllRecords(Context context, SQLiteDatabase upload_db) {
		// 获取common过滤信息
		String commonHeader = selectCommonRecord(context, upload_db);
		// selectCommonRecord gives "" when common_cache does not hold exactly one row or sid is
		// empty, and null after a query error; both values route here to the clearing branch.
		if (StringUtils.isNullOrEmpty(commonHeader)) {
			// 删除各 own 缓存表中的信息
			try {
				// Each delete sits in its own try block so that a failure on one table does not
				// stop the rest. Only the first block can find upload_db null when it opens
				// successfully; the later null checks then pass straight through.
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				upload_db.execSQL("delete from ubueown_cache");// ubueown
			} catch (Exception e) {
				Logger.e(Tag, "deleteUbueown出错");
			}

			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				upload_db.execSQL("delete from trafficinfoown_cache");// trafficinfoown
			} catch (Exception e) {
				Logger.e(Tag, "deletetrafficinfoown_cache出错");
			}

			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				upload_db.execSQL("delete from fpsown_cache");// Fpsown
			} catch (Exception e) {
				Logger.e(Tag, "deleteFpswn出错");
			}

			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				// network_cache is cleared in this branch, but the build branch below does not
				// read it; in this class only collectNetworkOwn reads that table.
				upload_db.execSQL("delete from network_cache");// network
			} catch (Exception e) {
				Logger.e(Tag, "deleteNetwork出错");
			}

			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				upload_db.execSQL("delete from customeventown_cache");// customeventown
			} catch (Exception e) {
				Logger.e(Tag, "deleteCustomLast出错");
			}

			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				upload_db.execSQL("delete from httpown_cache");// httpown
			} catch (Exception e) {
				Logger.e(Tag, "deleteHttpownLast出错");
			}

			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				upload_db.execSQL("delete from blockown_cache");// blockown
			} catch (Exception e) {
				Logger.e(Tag, "deleteBlockownLast出错");
			}
		} else {
			// 获取本次汇总后信息
			String ubueownInfo = drainUbueOwn(context, upload_db);
			String customeventInfo = drainCustomeventOwn(context, upload_db);
			String httpInfo = drainHttpOwn(context, upload_db);
			String blockInfo = drainBlockownOwn(context, upload_db);
			String fpsInfo = drainFpsOwn(context, upload_db);
			String trafficInfo = drainTrafficInfoOwn(context, upload_db);

			// A package row is written only if at least one of the six sections has data; a header
			// alone is never stored.
			if (!StringUtils.isNullOrEmpty(ubueownInfo)
					|| !StringUtils.isNullOrEmpty(customeventInfo)
					|| !StringUtils.isNullOrEmpty(httpInfo)
					|| !StringUtils.isNullOrEmpty(blockInfo)
					|| !StringUtils.isNullOrEmpty(fpsInfo)
					|| !StringUtils.isNullOrEmpty(trafficInfo)) {

				// 正式组包
				StringBuffer record = new StringBuffer();
				// Field order is fixed: header, ubueown, customeventown, httpown, blockown,
				// fpsown, trafficinfoown, joined by tabs with "-" for an empty section. For
				// example, header "H" with only fps data "F" yields "H\t-\t-\t-\t-\tF\t-".
				record.append(commonHeader).append("\t");
				if (StringUtils.isNullOrEmpty(ubueownInfo)) {
					record.append("-");
				} else {// ubueown
					record.append(ubueownInfo);
				}
				record.append("\t");
				if (StringUtils.isNullOrEmpty(customeventInfo)) {
					record.append("-");
				} else {// customevent
					record.append(customeventInfo);
				}

				record.append("\t");
				if (StringUtils.isNullOrEmpty(httpInfo)) {
					record.append("-");
				} else {// httpown
					record.append(httpInfo);
				}

				record.append("\t");
				if (StringUtils.isNullOrEmpty(blockInfo)) {
					record.append("-");
				} else {// blockown
					record.append(blockInfo);
				}
				record.append("\t");
				if (StringUtils.isNullOrEmpty(fpsInfo)) {
					record.append("-");
				} else {// fpsown
					record.append(fpsInfo);
				}

				record.append("\t");
				if (StringUtils.isNullOrEmpty(trafficInfo)) {
					record.append("-");
				} else {// TrafficInfoown
					record.append(trafficInfo);
				}

				// 存入数据库
				try {
					// By this point the drain calls have already removed the source rows, so the
					// section text exists only in this record string.
					insertPackageRecord(context, record.toString(), upload_db);
					SystemInfo si = new SystemInfo();
					// After the package is stored, a fresh header is gathered into a new
					// SystemInfo and written to common_cache, but only if it holds more than tabs
					// and whitespace; a blank result keeps the previous header for the next build.
					commonHeader = InfoCollector.collectInfo(context, si);
					if (!StringUtils.isNullOrEmpty(commonHeader)
							&& !StringUtils.isNullOrEmpty(commonHeader.replaceAll(
									"\t", "").trim())) {
						updateCommonRecord(context, commonHeader, upload_db);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the user row with the greatest createTime, or null when the table is empty or the
	 * query fails. On success it also copies imei, mac, apmid and createTime into
	 * UedApplicaionData for code that reads those static fields.
	 */
	public static ApmUser queryApmUser(Context context, SQLiteDatabase upload_db) {
		ApmUser apmUser = null;
		Cursor cursor = null;
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			// Ordering by createTime with limit 1 picks the newest row even if several user rows
			// exist.
			cursor = upload_db.rawQuery(
					"select * from user t order by t.createTime desc limit 1",
					null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Columns are looked up by name, so this read does not depend on the table's
				// column order.
				String _imei = cursor.getString(cursor.getColumnIndex("imei"));
				String _mac = cursor.getString(cursor.getColumnIndex("mac"));
				String _apmid = cursor
						.getString(cursor.getColumnIndex("apmid"));
				String _createTime = cursor.getString(cursor
						.getColumnIndex("createTime"));

				apmUser = new ApmUser();
				apmUser.setApmid(_apmid);
				apmUser.setCreateTime(_createTime);
				apmUser.setImei(_imei);
				apmUser.setMac(_mac);

				UedApplicaionData.imei = _imei;
				UedApplicaionData.mac = _mac;
				UedApplicaionData.apmid = _apmid;
				UedApplicaionData.createTime = _createTime;
			}
		} catch (Exception e) {
			Logger.e(Tag, "getUserApm出错");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return apmUser;

	}

	/**
	 * 获取产品标识productId
	 */
	public static String getProductId(Context context, SQLiteDatabase upload_db) {
		// Returns the product id from the static cache when set, otherwise reads the productId
		// column of one product_info row and caches it.
		String productId = null;
		if (StringUtils.isNullOrEmpty(UedApplicaionData.ProductId)) {
			Cursor cursor = null;
			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				cursor = upload_db.rawQuery(
						"select * from product_info limit 1", null);
				// An empty product_info leaves productId null.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					productId = cursor.getString(cursor
							.getColumnIndex("productId"));
				}
			} catch (Exception e) {
				Logger.e(Tag, "getProductId出错");
				// 出错时不缓存
				return productId;
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			// Stores whatever was read, null for an empty table, so the cache only holds a usable
			// id once product_info has a row.
			UedApplicaionData.ProductId = productId;
		} else
			productId = UedApplicaionData.ProductId;

		return productId;
	}

	/**
	 * 获取ApmKey
	 */
	public static String getPublicKey(Context context, SQLiteDatabase upload_db) {
		// Same caching as getProductId for the publicKey column, with one difference: a query
		// error still falls through to the store below, with null if the error came before the
		// read.
		String publicKey = null;
		if (!StringUtils.isNullOrEmpty(UedApplicaionData.PublicKey))
			publicKey = UedApplicaionData.PublicKey;
		else {
			Cursor cursor = null;
			try {
				if (upload_db == null) {
					upload_db = ApmDatabaseHelper.getInstance(context)
							.getReadableDatabase();
				}
				cursor = upload_db.rawQuery(
						"select * from product_info limit 1", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					publicKey = cursor.getString(cursor
							.getColumnIndex("publicKey"));
				}
			} catch (Exception e) {
				Logger.e(Tag, "getPublicKey出错");
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			// Runs after the finally block closes the cursor, on both the success and error paths.
			UedApplicaionData.PublicKey = publicKey;
		}

		return publicKey;
	}

	/**
	 * Removes trafficinfoown_cache rows older than seven days; failures are logged and ignored.
	 */
	public static void deleteOldTrafficInfoOwn(Context context,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			// insertTime is stored as 'YYYY-MM-DD HH:MM:SS', the layout datetime() returns, so
			// this text comparison follows time order.
			String sql = "delete from trafficinfoown_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除trafficinfoown老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteTrafficinfoown出错");
		}
	}

	/**
	 * 更新apmid信息
	 * 
	 * @param context
	 * @param apmuser
	 * @param database
	 */
	public static void saveApmUser(Context context, ApmUser apmuser,
			SQLiteDatabase database) {
		Cursor cursor = null;
		// Returns without touching the database unless apmuser has both an apmid and a createTime.
		if (apmuser == null || StringUtils.isEmpty(apmuser.getApmid())
				|| StringUtils.isEmpty(apmuser.getCreateTime())) {
			return;
		}
		try {
			// Opens a writable database when none is passed, where the other methods in this class
			// call getReadableDatabase.
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getWritableDatabase();
			}
			// A row is inserted only when the user table is empty, so the first saved user is kept
			// and later calls change nothing.
			cursor = database.rawQuery("select * from user", null);
			if (cursor.getCount() == 0) {
				// Repeats the guard already checked at entry; apmuser cannot have changed in
				// between.
				if (apmuser == null
						|| StringUtils.isEmpty(apmuser.getApmid())
						|| StringUtils.isEmpty(apmuser.getCreateTime())) {
					return;
				}
				// The insert is positional, so it relies on the user table's columns being imei,
				// mac, apmid, createTime in that order.
				database.execSQL("insert into user values(?,?,?,?)",
						new String[] { apmuser.getImei(), apmuser.getMac(),
								apmuser.getApmid(), apmuser.getCreateTime() });
			}
		} catch (Exception e) {
			Logger.e(Tag, "saveApmUser出错");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}

	/**
	 * Appends one package row stamped with the device's local time; uploadPackageRecords later
	 * reads the data from the second column.
	 */
	public static void insertPackageRecord(Context context, String data,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			// The value is bound as a parameter, so tabs, quotes or newlines in data are stored as
			// they are.
			database.execSQL(
					"insert into package_cache values(datetime('now','localtime'),?)",
					new String[] { data });
			Logger.e("数据", new StringBuilder(String.valueOf(data)).toString());
		} catch (Exception e) {
			Logger.e(Tag, "insertPackageRecord出错");
		}
	}

	/**
	 * 插入页面标识记录
	 * 
	 * @param context
	 * @param pageMark
	 * @param status
	 */
	public static void insertPageInfoRecord(Context context, String pageMark,
			String status, SQLiteDatabase database) {
		try {
			// The database argument is overwritten on every call, so the caller's handle is never
			// used here.
			database = ApmDatabaseHelper.getInstance(context)
					.getReadableDatabase();
			// Names only the two columns it fills, leaving any other page_info columns to their
			// defaults.
			database.execSQL("insert into page_info(pageMark,status) values(?,?)",
					new String[] { pageMark, status });
		} catch (Exception e) {
			Logger.e(Tag, "insertSSRecord出错");
		}
	}

	/**
	 * Removes fpsown_cache rows whose insertTime is more than seven days before now.
	 */
	public static void deleteOldFpsOwn(Context context, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from fpsown_cache where insertTime < datetime('now','-7 day') ";

			Logger.e(Tag, "删除Fpsown老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteFpsown出错");
		}
	}

	/**
	 * 插入ubueownRecord信息
	 * 
	 * @param context
	 * @param data
	 */
	public static void insertUbueownRecord(Context context, String data,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			// Like the other own-table inserts, the row is (local timestamp, data), which is why
			// readers take the payload from column index 1 and the seven-day cleanup compares
			// insertTime.
			database.execSQL(
					"insert into ubueown_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "insertUbueownRecord出错");
		}
	}

	/**
	 * 记录产品信息
	 * 
	 * @param context
	 * @param productId
	 * @param publicKey
	 */
	public static void insertProductRecord(Context context, String productId,
			String publicKey, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			// Adds a product_info row; getProductId and getPublicKey read one row of this table
			// with limit 1 and cache the values, so a row added later is not read while those
			// caches hold values.
			database.execSQL(
					"insert into product_info(productId,publicKey) values(?,?)",
					new String[] { productId, publicKey });
		} catch (Exception e) {
			Logger.e(Tag, "insertProductRecord出错");
		}
	}

	/**
	 * Removes ubueown_cache rows older than seven days; failures are logged and ignored.
	 */
	public static void deleteOldUbueown(Context context, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from ubueown_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除Ubueown老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteUbueown出错");
		}
	}

	public static void insertTrafficInfoownRecord(Context context,
			String data, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			database.execSQL(
					"insert into trafficinfoown_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "insertTrafficInfoownRecord出错");
		}
	}

	/**
	 * Same seven-day cleanup for httpown_cache.
	 */
	public static void deleteOldHttpown(Context context, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from httpown_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除http own老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteHttpown出错");
		}
	}

	/**
	 * 插入FpsownRecord信息
	 * 
	 * @param context
	 * @param data
	 */
	public static void insertFpsownRecord(Context context, String data,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			database.execSQL(
					"insert into fpsown_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "insertFpsownRecord出错");
		}
	}

	/**
	 * Same seven-day cleanup for blockown_cache.
	 */
	public static void deleteOldBlockown(Context context,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from blockown_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除http own老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteBlockown出错");
		}
	}

	/**
	 * 插入BlockownRecord信息
	 * 
	 * @param context
	 * @param data
	 */
	public static void insertBlockownRecord(Context context, String data,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			database.execSQL(
					"insert into blockown_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "insertblockownRecord出错");
		}
	}

	/**
	 * Same seven-day cleanup for customeventown_cache.
	 */
	public static void deleteOldCustomown(Context context,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from customeventown_cache where insertTime < datetime('now','-7 day') ";

			Logger.e(Tag, "删除Customown老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteCustomown出错");
		}
	}

	/**
	 * 插入HttpownRecord信息
	 * 
	 * @param context
	 * @param data
	 */
	public static void insertHttpownRecord(Context context, String data,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			database.execSQL(
					"insert into httpown_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "insertHttpownRecord出错");
		}
	}

	/**
	 * Seven-day cleanup for ub_cache; no method in this class inserts into that table, which
	 * uploadUbRecords reads.
	 */
	public static void deleteOldUb(Context context, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from ub_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除UB老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteUBRecord出错");
		}
	}

	/**
	 * 插入CustomeventownRecord信息
	 * 
	 * @param context
	 * @param data
	 */
	public static void insertCustomeventownRecord(Context context,
			String data, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			database.execSQL(
					"insert into customeventown_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "insertCustomeventownRecord出错");
		}
	}

	/**
	 * Seven-day cleanup for ue_cache, the table uploadUeRecords reads.
	 */
	public static void deleteOldUe(Context context, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from ue_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除UE老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteUERecord出错");
		}
	}

	/**
	 * 插入Network信息
	 * 
	 * @param context
	 * @param data
	 */
	public static void insertNetworkRecord(Context context, String data,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			database.execSQL(
					"insert into network_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "insertNetworkRecord出错");
		}
	}

	/**
	 * Seven-day cleanup for http_cache, the table uploadHttpRecords reads.
	 */
	public static void deleteOldHttp(Context context, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from http_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除http老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteHTTPRecord出错");
		}
	}

	/**
	 * 插入commonRecord信息
	 * 
	 * @param context
	 * @param data
	 */
	public static void updateCommonRecord(Context context, String data,
			SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			// Deleting before inserting keeps common_cache at a single row; selectCommonRecord
			// treats any count other than one as having no header, so without this delete package
			// building would stop.
			database.execSQL("delete from common_cache");
			database.execSQL(
					"insert into common_cache values(datetime('now','localtime'),?)",
					new String[] { data });
		} catch (Exception e) {
			Logger.e(Tag, "updateCommon出错");
		}
	}

	/**
	 * Seven-day cleanup for customevent_cache, the table uploadCustomEventRecords reads.
	 */
	public static void deleteOldCustom(Context context, SQLiteDatabase database) {
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}
			String sql = "delete from customevent_cache where insertTime < datetime('now','-7 day') ";
			Logger.e(Tag, "删除CUSTOM老数据");
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "deleteCUSTOMRecord出错");
		}
	}

	/**
	 * 查询pageMark是否已经记录过
	 * 
	 * @param context
	 * @param pageMark
	 */
	public static boolean isPageMarkRecorded(Context context, String pageMark,
			SQLiteDatabase database) {
		Cursor cursor = null;
		try {
			boolean result = false;
			// Queries through ApmDatabaseHelper directly; the database argument is not used. Any
			// matching row makes the result true, and a query error reports false.
			cursor = ApmDatabaseHelper.getInstance(context)
					.getReadableDatabase()
					.rawQuery("select * from page_info where pageMark = ?",
							new String[] { pageMark });
			if (cursor != null && cursor.getCount() > 0) {
				result = true;
			}

			return result;
		} catch (Exception e) {
			Logger.e(Tag, "IsPMRecord出错");
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
	 * 获取commonHeader
	 * 
	 * @param context
	 * @param database
	 */
	private static String selectCommonRecord(Context context,
			SQLiteDatabase database) {
		Cursor cursor = null;
		// Stays null if the query throws, so callers can receive null as well as "".
		String result = null;
		try {
			if (database == null) {
				database = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			cursor = database.rawQuery("select * from common_cache", null);
			// Exactly one row is required; zero or several rows both give "".
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				// An empty session id gives "" even when a header is stored, which sends
				// uploadAllRecords into its clearing branch.
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				} else {
					result = cursor.getString(cursor
							.getColumnIndex("insertData"));
				}
			} else
				result = "";
		} catch (Exception e) {
			Logger.e(Tag, "selectCommonRecord出错");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	/**
	 * Reads up to 20 trafficinfoown_cache rows, joins their second column with blank lines, and
	 * deletes as many head rows as were read. Unlike the private drain variant, it works in
	 * bounded batches.
	 */
	public static String collectTrafficInfoOwn(Context context,
			SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 trafficinfoown_cache own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from trafficinfoown_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);

			cursor.moveToFirst();
			Logger.e(Tag, "trafficinfoown_cache 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				// With rows present but no session id, it returns "" before the delete loop, so
				// the rows stay for a later call.
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					// Each row is followed by "\n\n" and the final two characters are cut: rows
					// "x" and "y" give "x\n\ny".
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			// For an empty table getCount is 0 and no delete runs; otherwise each pass removes the
			// rows matching the head row's insertTime and insertData, as in the upload methods.
			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 trafficinfoown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from trafficinfoown_cache where insertTime in (select insertTime from trafficinfoown_cache limit 1) and insertData in (select insertData from trafficinfoown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 trafficinfoown_cache 数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Same bounded read-and-remove for fpsown_cache: up to 20 rows, blank-line separators, one
	 * head-row delete per row read.
	 */
	public static String collectFpsOwn(Context context, SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 fps own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from fpsown_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "FPS own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 fpsown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from fpsown_cache where insertTime in (select insertTime from fpsown_cache limit 1) and insertData in (select insertData from fpsown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 fps own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * True only when both the product id and public key are non-empty. Passing null lets each
	 * getter open its own database if its cache is empty, and a successful check leaves both
	 * caches filled for later uploads.
	 */
	public static boolean hasProductInfo(Context context) {
		try {
			String productId = getProductId(context, null);
			String publicKey = getPublicKey(context, null);
			if (!StringUtils.isNullOrEmpty(productId)
					&& !StringUtils.isNullOrEmpty(publicKey)) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same bounded read-and-remove for ubueown_cache.
	 */
	public static String collectUbueOwn(Context context, SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 ubue own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from ubueown_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "UBUE own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 ubueown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from ubueown_cache where insertTime in (select insertTime from ubueown_cache limit 1) and insertData in (select insertData from ubueown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 ubue own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Reads every trafficinfoown_cache row with no limit, returns them joined by blank lines, then
	 * empties the table with one delete; uploadAllRecords uses it for the last package section.
	 */
	private static String drainTrafficInfoOwn(Context context,
			SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 trafficinfo own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			// No limit here: the whole table becomes one section of one package row.
			String sql = "select * from trafficinfoown_cache";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "trafficinfo own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			// One statement empties the table after the read; on an empty table it also runs and
			// changes nothing.
			sql = "delete from trafficinfoown_cache";
			upload_db.execSQL(sql);

		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 rafficinfo own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Same whole-table drain for fpsown_cache, emptied by one delete.
	 */
	private static String drainFpsOwn(Context context, SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 fps own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from fpsown_cache";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "fps own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			sql = "delete from fpsown_cache";
			upload_db.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 fps own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Same whole-table drain for ubueown_cache, emptied by one delete; it supplies the first
	 * package section.
	 */
	private static String drainUbueOwn(Context context, SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 ubue own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from ubueown_cache";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "UBUE own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			sql = "delete from ubueown_cache";
			upload_db.execSQL(sql);
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 ubue own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Bounded read-and-remove for httpown_cache, capped at 20 rows per call.
	 */
	public static String collectHttpOwn(Context context, SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 httpown_cache own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from httpown_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "httpown own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 httpown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from httpown_cache where insertTime in (select insertTime from httpown_cache limit 1) and insertData in (select insertData from httpown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 httpown own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Bounded read-and-remove for blockown_cache, capped at 20 rows per call.
	 */
	public static String collectBlockownOwn(Context context,
			SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 blockown_cache own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from blockown_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "blockown own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 blockown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from blockown_cache where insertTime in (select insertTime from blockown_cache limit 1) and insertData in (select insertData from blockown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 blockown own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Reads all httpown_cache rows without a limit; unlike the traffic, fps and ubue drains, it
	 * removes them with one head-row delete per row read rather than a single table-wide delete.
	 */
	private static String drainHttpOwn(Context context, SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 httpown_cache own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from httpown_cache";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "httpown own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			// With n rows read, n statements run, each taking the current head row together with
			// any identical copies of it.
			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 httpown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from httpown_cache where insertTime in (select insertTime from httpown_cache limit 1) and insertData in (select insertData from httpown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 httpown own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Same whole-table read for blockown_cache with row-by-row removal; it supplies the fourth
	 * package section.
	 */
	private static String drainBlockownOwn(Context context,
			SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 blockown_cache own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from blockown_cache";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();

			Logger.e(Tag, "blockown own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 blockown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from blockown_cache where insertTime in (select insertTime from blockown_cache limit 1) and insertData in (select insertData from blockown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 blockown own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Bounded read-and-remove for customeventown_cache; the delete text is split across two
	 * literals but forms the same statement as for the other tables.
	 */
	public static String collectCustomeventOwn(Context context,
			SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 customevent own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from customeventown_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "customevent own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 customeventown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from customeventown_cache where insertTime in (select insertTime from customeventown_cache limit 1) and insertData"
						+ " in (select insertData from customeventown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 customevent own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Whole-table read for customeventown_cache with row-by-row removal; it supplies the second
	 * package section.
	 */
	private static String drainCustomeventOwn(Context context,
			SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 customevent own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from customeventown_cache";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "customevent own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 customeventown_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from customeventown_cache where insertTime in (select insertTime from customeventown_cache limit 1) and insertData"
						+ " in (select insertData from customeventown_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 customevent own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Bounded read-and-remove for network_cache; uploadAllRecords does not put this table into a
	 * package, it only clears it.
	 */
	public static String collectNetworkOwn(Context context,
			SQLiteDatabase upload_db) {
		String result = "";
		Cursor cursor = null;
		Logger.e(Tag, "查询 数据库 Network own数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from network_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "network own 数据库共有数据" + cursor.getCount() + "条");
			if (!cursor.isAfterLast()) {
				if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
					return "";
				}

				StringBuilder builder = new StringBuilder();

				do {
					builder.append(cursor.getString(1));
					builder.append("\n\n");
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
				result = builder.toString().substring(0,
						builder.toString().length() - 2);
			}

			for (int i = 0; i < cursor.getCount(); i++) {
				Logger.e(Tag, "删除 network_cache 数据库数据，共" + cursor.getCount()
						+ "条数据，这是第" + i + "条数据；");
				sql = "delete from network_cache where insertTime in (select insertTime from network_cache limit 1) and insertData "
						+ "in (select insertData from network_cache limit 1)";
				upload_db.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.e(Tag, "查询 数据库 network own数据出错");
			return "";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Uploads up to 20 ub_cache rows to the "userBehavior" URL; it requires a session id and
	 * passes -5 rather than -1 as the default when parsing the reply code.
	 */
	public static void uploadUbRecords(Context context, SQLiteDatabase upload_db) {
		Cursor cursor = null;
		Logger.e(Tag, "发送 数据库 UB数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from ub_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "UB 数据库共有数据" + cursor.getCount() + "条");

			if (cursor.isAfterLast())
				return;

			// With no session id the rows remain cached until one is set.
			if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
				return;
			}

			StringBuilder builder = new StringBuilder();

			do {
				builder.append(cursor.getString(1));
				builder.append("\n");
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			// noinspection ConstantConditions
			String ubData = ApmUser.encrypt(
					builder.toString().substring(0,
							builder.toString().length() - 1),
					UedApplicaionData.key);
			ubData = ApmUser.compress(ubData);
			Logger.e(Tag, "ub db :" + ubData);
			// Uses the UB version constant and the unshifted device clock, unlike the package
			// upload.
			String rep = ApmUser.postReport(
					AppConfig.reportUrl(context, "userBehavior"), System.currentTimeMillis(),
					ubData, getProductId(context, upload_db), 2,
					1,
					getPublicKey(context, upload_db),
					UedApplicaionData.UB_VERSION);
			Logger.e(Tag, "ub db rep:" + rep);
			if (StringUtils.isNullOrEmpty(rep))
				return;
			JSONObject object = new JSONObject(rep);
			// If the -5 default is returned, it lands in the default branch below and the batch is
			// deleted, whereas a -1 default in the UE, custom and package uploads resets the
			// session.
			int status = StringUtils.parseIntOrDefault(
					String.valueOf(object.getInt("code")), -5);
			switch (status) {
			case -1:
				UedApplicaionData.isStart = true;
				UedApplicaionData.sid = "";
				break;
			default:
				if (status == 0)
					UedApplicaionData.key = StringUtils.valueOrDefault(
							object.getString("key"), "");

				// Same head-row deletion as the other uploads, with a log line for each pass.
				for (int i = 0; i < cursor.getCount(); i++) {
					Logger.e(Tag, "删除 UB数据库数据，共" + cursor.getCount() + "条数据，这是第"
							+ i + "条数据；");
					sql = "delete from ub_cache where insertTime in (select insertTime from ub_cache limit 1) and insertData in (select insertData from ub_cache limit 1)";
					upload_db.execSQL(sql);
				}
				break;
			}
		} catch (Exception e) {
			Logger.e(Tag, "uploadAllUBRecord出错");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Uploads up to 20 http_cache rows to the "httpRecord" URL; like the UB upload it requires a
	 * session id and uses -5 as the code default.
	 */
	public static void uploadHttpRecords(Context context,
			SQLiteDatabase upload_db) {
		Cursor cursor = null;
		Logger.e(Tag, "发送数据库Http数据。");
		try {
			if (upload_db == null) {
				upload_db = ApmDatabaseHelper.getInstance(context)
						.getReadableDatabase();
			}

			String sql = "select * from http_cache limit 20";
			cursor = upload_db.rawQuery(sql, null);
			cursor.moveToFirst();
			Logger.e(Tag, "http 数据库共有数据：" + cursor.getCount() + "条");
			if (cursor.isAfterLast()) {
				return;
			}

			Logger.e(Tag, "httpReport 数据库有数据，共" + cursor.getCount() + "条");

			// Checked after the row count, so the count is logged even when nothing can be sent.
			if (StringUtils.isNullOrEmpty(UedApplicaionData.sid)) {
				return;
			}

			StringBuilder builder = new StringBuilder();
			do {
				builder.append(cursor.getString(1));
				builder.append("\n");
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
			// noinspection ConstantConditions
			String httpStr = ApmUser.encrypt(
					builder.toString().substring(0,
							builder.toString().length() - 1),
					UedApplicaionData.key);
			httpStr = ApmUser.compress(httpStr);
			Logger.e(Tag, "http db :" + httpStr);
			// Sent with the HTTP version constant and the unshifted device clock.
			String rep = ApmUser.postReport(
					AppConfig.reportUrl(context, "httpRecord"), System.currentTimeMillis(),
					httpStr, getProductId(context, upload_db), 2,
					1,
					getPublicKey(context, upload_db),
					UedApplicaionData.HTTP_VERSION);
			Logger.e(Tag, "http db rep :"
					+ rep);
			Logger.e(Tag, "httpReport rep :"
					+ rep);
			if (StringUtils.isNullOrEmpty(rep)) {
				return;
			}
			JSONObject object = new JSONObject(rep);
			int status = StringUtils.parseIntOrDefault(
					String.valueOf(object.getInt("code")), -5);
			switch (status) {
			case -1:
				UedApplicaionData.isStart = true;
				UedApplicaionData.sid = "";
				break;
			default:
				if (status == 0)
					UedApplicaionData.key = StringUtils.valueOrDefault(
							object.getString("key"), "");

				// Runs for every code except -1, deleting one head row of http_cache per row read.
				for (int i = 0; i < cursor.getCount(); i++) {
					Logger.e(Tag, "删除 UHttpReport数据库数据，共" + cursor.getCount() + "条数据，这"
							+ "是第" + i + "条数据；");
					sql = "delete from http_cache where insertTime in (select insertTime from http_cache limit 1) and insertData in (select insertData from http_cache limit 1)";
					upload_db.execSQL(sql);
				}
				break;
			}
		} catch (Exception e) {
			Logger.e(Tag, "uploadAllUHttpReportRecord出错");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
