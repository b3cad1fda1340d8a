/*
 * Static helpers for a download identified by a key. They check whether a saved APK can be parsed
 * as a package, read the stored record for a key, and remove a key's database rows and local file.
 * Each catches every exception, logs it through DownloadLogger and returns false or null instead
 * of throwing.
 */
package com.cyrovio.multithread.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloadHelper {

	/**
	 * 验证指定的APK包是否下载完成
	 * @param context 上下文句柄
	 * @param savePath 文件本地存储路径
	 * @return 是否下载完成
	 */
	public static boolean isApkDownloaded(Context context, String savePath){
    	
    	boolean isCompelted = false;
		try {
			// The file counts as complete when the package manager can parse it as an APK archive;
			// a missing or truncated file yields null or an exception here, so the result stays
			// false.
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(savePath, PackageManager.GET_ACTIVITIES);
			if(packageInfo!=null){
				DownloadLogger.log("package info is not null");
				isCompelted = true;
			}
		} catch (Exception e) {
			DownloadLogger.log("checkDownloadedApkCompleted fail:"+e.getMessage());
		}
		
		return isCompelted;
    }
	
	/**
	 * 根据下载唯一标识查询下载记录
	 * @param context 上下文句柄
	 * @param downloadKey 下载唯一标识
	 * @return 下载记录对象
	 */
	public static DownloadFile getDownloadRecord(Context context, String downloadKey){
		
		DownloadFile downloadFile = null;
		
		try {
			// The database is initialised with the caller's context before the singleton is used,
			// so this works even if nothing else has set it up yet.
			DownloadDatabase.initialize(context);
			downloadFile = DownloadDatabase.getInstance().queryDownloadResult(downloadKey);
		} catch (Exception e) {
			DownloadLogger.log("getDownloadRecordByKey fail:"+e.getMessage());
		}
		
		return downloadFile;
	}
	
    /**
     * 清空下载文件和数据库信息
     * @param context 上下文句柄
     * @param key 下载唯一标识
     * @param savePathFile 文件本地存储路径
     * @return 是否清空成功
     */
    public static boolean clearDownloadedFile(Context context, String key, File savePathFile){
    	
    	boolean isClean = false;
    	try {
        	DownloadLogger.log("清空指定文件和数据库信息");
        	DownloadDatabase.initialize(context);
        	DownloadDatabase.getInstance().deleteDownloadResult(key);
        	DownloadDatabase.getInstance().deleteDownloadFile(key);
        	
        	if(savePathFile!=null && savePathFile.exists()){
        		savePathFile.delete();
    		}
        	
        	// Reached once both delete calls and the file check return without throwing; the
        	// boolean from delete is not checked.
        	isClean = true;
		} catch (Exception e) {
			DownloadLogger.log("clearDownloadedFile fail:"+e.getMessage());
		}
    	
    	return isClean;
    }
}
