/*
 * Keeps download state in a singleton SQLite helper with two tables. download_info holds one row
 * per download thread, so it records each byte range and how much of it is done. download_result
 * holds one summary row per key. Each public method wraps its work in acquireDatabase and
 * releaseDatabase, which reference-count a single shared writable handle. initialize(Context) must
 * run before getInstance. SQLException is caught and printed inside each method, so callers see
 * null or no change instead of an exception.
 */
package com.cyrovio.multithread.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "multiThreadDownload.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and that drops both tables.
	 */
	private static final int CURRENT_DATABASE_VERSION = 3;
	private static DownloadDatabase instance = null;
	private SQLiteDatabase database;
	/**
	 * Number of callers that currently hold `database`. It is changed only inside the synchronized
	 * acquire and release methods.
	 */
	private AtomicInteger openCount = null;
	
	private DownloadDatabase(Context context) {
		super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
		openCount = new AtomicInteger(0);
	}
	
	/**
	 * Only the first call creates the helper, and contexts passed on later calls are ignored. The
	 * method is synchronized so two threads cannot each create an instance.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new DownloadDatabase(context);
		}
	}
	
	/**
	 * Throws IllegalStateException until initialize has been called at least once.
	 */
	public static DownloadDatabase getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DownloadDatabase.class.getSimpleName()+ "is not initialized, call initializeInstance(context) method first");
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// 创建下载文件信息存储表
			db.execSQL("create table IF NOT EXISTS download_info(_id integer PRIMARY KEY AUTOINCREMENT, key varchar(200), thread_id integer, start_pos integer, end_pos integer, complete_size integer, target_size integer, url varchar(200),local_save_path varchar(200))");
			
			// 创建下载终结果存储表
			db.execSQL("create table IF NOT EXISTS download_result(key varchar(200) PRIMARY KEY, name varchar(200), file_size integer, url varchar(200), local_save_path varchar(200), status integer, file_type integer, progress integer)");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Drops both tables whatever the old and new versions are, then rebuilds them empty
			// through onCreate. All saved progress and results are lost.
			db.execSQL("DROP TABLE IF EXISTS download_info");
			db.execSQL("DROP TABLE IF EXISTS download_result");
			onCreate(db);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The caller that moves the count from 0 to 1 opens the handle, and later callers reuse the
	 * same object. Every call must be matched by releaseDatabase in a finally block, or the handle
	 * is never closed.
	 */
	private synchronized SQLiteDatabase acquireDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = getWritableDatabase();
		}
		return database;
	}
	
	private synchronized void releaseDatabase() {
		// Closes the handle only when the last holder releases it. For example, two overlapping
		// calls take the count 1, 2, 1, 0, and the handle closes at 0. The next acquire then
		// reopens it.
		if (openCount.decrementAndGet() == 0) {
			database.close();
			database = null;
		}
	}
	
	/***********************************************下载信息相关操作*****************************************************/
	
	/**
	 * 根据下载标识查询该下载任务对象
	 */
	public DownloadFile queryDownloadFile(String key) {
		SQLiteDatabase db = this.acquireDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from download_info where key = ?";
			cursor = db.rawQuery(sql, new String[] { key });
			String url = null;
			String localSavePath = null;
			int downloadFileSize = 0;
			List<DownloadFile.Part> parts = new ArrayList<DownloadFile.Part>();
			// Each row is one thread's part. target_size, url and local_save_path are copied into
			// every row for the key, so the values read from the last row are the ones kept.
			while (cursor.moveToNext()) {
				DownloadFile.Part part = new DownloadFile.Part(
						cursor.getInt(cursor.getColumnIndex("thread_id")), 
						cursor.getInt(cursor.getColumnIndex("start_pos")), 
						cursor.getInt(cursor.getColumnIndex("end_pos")), 
						cursor.getInt(cursor.getColumnIndex("complete_size")));
				downloadFileSize = cursor.getInt(cursor.getColumnIndex("target_size"));
				url = cursor.getString(cursor.getColumnIndex("url"));
				localSavePath = cursor.getString(cursor.getColumnIndex("local_save_path"));
				parts.add(part);
			}
			// No rows for the key means no saved progress, and the method returns null, the same
			// result it gives after an SQLException.
			if (parts.isEmpty()) {
				return null;
			}
			DownloadFile downloadFile = new DownloadFile(key, url, localSavePath);
			downloadFile.setFileSize(downloadFileSize);
			downloadFile.setParts(parts);
			return downloadFile;
		} catch (SQLException exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				releaseDatabase();
			}
		}
		return null;
	}
	
	/**
	 * 保存下载任务
	 */
	public void saveDownloadFile(DownloadFile downloadFile) {
		SQLiteDatabase db = this.acquireDatabase();
		try {
			// Deleting and then inserting inside one transaction replaces the key's whole set of
			// parts. If an SQLException occurs before setTransactionSuccessful, endTransaction
			// rolls back and the old rows stay.
			db.beginTransaction();
			db.delete("download_info",
					"key = ?",
					new String[] { downloadFile.getKey() });
			// getParts() must be non-null here. The DownloadFile constructor leaves parts null, so
			// setParts must be called before saving.
			int length = downloadFile.getParts().size();
			for (int i = 0; i < length; i++) {
				DownloadFile.Part part = downloadFile.getParts().get(i);
				ContentValues values = new ContentValues();
				values.put("key", downloadFile.getKey());
				values.put("thread_id", part.getThreadId());
				values.put("start_pos", part.getStartPos());
				values.put("end_pos", part.getEndPos());
				values.put("complete_size", part.getCompleteSize());
				values.put("target_size", downloadFile.getFileSize());
				values.put("url", downloadFile.getUrl());
				values.put("local_save_path", downloadFile.getSavePath());
				db.insert("download_info", null, values);
			}
			db.setTransactionSuccessful();
		} catch (SQLException exception) {
			exception.printStackTrace();
		} finally {
			db.endTransaction();
			releaseDatabase();
		}
	}

	/**
	 * 删除下载任务
	 */
	public void deleteDownloadFile(String downloadKey) {
		SQLiteDatabase db = this.acquireDatabase();
		try {
			db.delete("download_info",
					"key = ?",
					new String[] { downloadKey });
		} catch (SQLException exception) {
			exception.printStackTrace();
		} finally {
			releaseDatabase();
		}
	}

	/**
	 * 更新下载任务中每部分下载的进度
	 */
	public void updatePartProgress(String downloadKey, 
			DownloadFile.Part part) {
		SQLiteDatabase db = this.acquireDatabase();
		Cursor cursor = null;
		try {
			int id = -1;
			// Finds the row for this key and thread. Only the first match is updated, and when no
			// row exists nothing is written, so the part must first have been stored by
			// saveDownloadFile.
			String sql = "select _id from download_info where key = ? and thread_id = ?";
			cursor = db.rawQuery(sql, new String[] { downloadKey,
					String.valueOf(part.getThreadId()) });
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			
			if (id > -1) {
				ContentValues values = new ContentValues();
				values.put("_id", id);
				values.put("complete_size", part.getCompleteSize());
				db.update("download_info", values,
						"_id = ?", new String[] { String.valueOf(id) });
			}
		} catch (SQLException exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			releaseDatabase();
		}
	}
	
	/****************************************************结果信息相关操作*********************************************************/
	
	/**
	 * 保存或更新下载终结果
	 */
	public void saveDownloadResult(String key, String name, int fileSize, 
			String url, String savePath, int status, 
			int progress, int fileType) {
		SQLiteDatabase db = this.acquireDatabase();
		Cursor cursor = null;
		try {
			// Acts as an upsert: it counts rows with this key, then updates the row if one exists
			// or inserts a new one. key is the primary key, so the count is 0 or 1.
			int count = 0;
			String sql = "select count(*) from download_result where key = ?";
			cursor = db.rawQuery(sql, new String[]{key});
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("status", status);
			values.put("file_size", fileSize);
			values.put("url", url);
			values.put("local_save_path", savePath);
			values.put("file_type", fileType);
			values.put("progress", progress);
			if (count > 0) {	// update all fields.
				db.update("download_result", 
						values, 
						"key = ?", 
						new String[]{key});
			} else {
				values.put("key", key);
				db.insert("download_result", null, values);
			}
		} catch (SQLException exception) {
			DownloadLogger.log("addOrUpdateDownloadResult, exception :"
					+ exception.getMessage());
			exception.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			releaseDatabase();
		}
	}
	
	/**
	 * 将数据库中的信息转化成下载任务对象
	 */
	private DownloadFile readDownloadFile(Cursor cursor) {
		DownloadFile file = new DownloadFile(
				cursor.getString(cursor.getColumnIndex("key")),
				cursor.getString(cursor.getColumnIndex("url")),
				cursor.getString(cursor.getColumnIndex("local_save_path")));
		file.setName(cursor.getString(cursor.getColumnIndex("name")));
		file.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		file.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
		file.setFileType(cursor.getInt(cursor.getColumnIndex("file_type")));
		file.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
		return file;
	}
	
	/**
	 * 查询下载终结果
	 */
	public DownloadFile queryDownloadResult(String key) {
		SQLiteDatabase db = this.acquireDatabase();
		Cursor cursor = null;
		try {
			String sql = "select * from download_result where key = ?";
			cursor = db.rawQuery(sql, new String[] { key });
			DownloadFile result = null;
			// key is the primary key, so there is at most one row. result stays null when the key
			// is unknown.
			if (cursor.moveToFirst()) {
				result = readDownloadFile(cursor);
			}
			return result;
		} catch (SQLException exception) {
			DownloadLogger.log("getDownloadResult, exception :" + exception.getMessage());
			exception.printStackTrace();
			return null;
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) releaseDatabase();
		}
	}
	
	/**
	 * 删除下载结果
	 */
	public void deleteDownloadResult(String key) {
		SQLiteDatabase db = this.acquireDatabase();
		try {
			db.delete("download_result", 
					"key = ?", 
					new String[]{key});
		} catch (SQLException exception) {
			DownloadLogger.log("deleteDownloadResult, exception :" + exception.getMessage());
			exception.printStackTrace();
		} finally {
			releaseDatabase();
		}
	}
}
