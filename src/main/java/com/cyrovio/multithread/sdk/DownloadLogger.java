/*
 * Logging facade for the download code: each message goes to logcat under logTag and, once
 * configure has supplied a context, is also appended to a per-day file under the app's external
 * files directory. The context is held only weakly, so before configure or after the context is
 * collected, messages reach logcat alone. The enabled flag gates both outputs, and logError adds
 * the stack trace as a second entry.
 */
package com.cyrovio.multithread.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadLogger {
	
	public volatile static String logDirName = "DOWNLOAD_LOG";
	public volatile static String logTag = "Download_Tag";
	private static boolean enabled = true;
	private static final Object logLock = new Object();
	private static WeakReference<Context> contextRef; // 使用弱引用持有上下文

	/**
	 * 配置信息
	 * @param context 应用程序上下文
	 * @param enable 是否开启日志
	 */
	public static void configure(Context context, boolean enable){
		contextRef = new WeakReference<Context>(context);
		enabled = enable;
	}
	
	/**
	 * 记录异常日志（tag方式）
	 * 
	 * @param introduction 前言
	 * @param ex 异常对象
	 */
	public static void logError(String introduction, Exception ex) {

		// ex must be non-null; the summary and the printed stack trace are logged as two separate
		// entries, each with its own timestamp in the file.
		log(introduction + ":" + ex.toString());
		Writer writer = null;
		PrintWriter printWriter = null;
		try {
			writer = new StringWriter();
			printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			printWriter.close();
			log("异常详情：" + writer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 记录日志
	 * 
	 * @param msg
	 *            日志记录的信息
	 */
	public static void log(String msg) {

		if(enabled){
			// 信息系统日志
			Log.v(logTag, msg);
			// 本地日志存储
			logToStorage(msg);
		}
	}
	
	/**
	 * 记录文件日志
	 * @param msg 消息内容
	 */
	private static void logToStorage(String msg) {
		
		Context context = contextRef == null ? null : contextRef.get();
		if(context!=null){
			writeLogFile(context, msg);
		}
	}
	
    /**
     * 记录文件日志
     * @param msg 消息内容
     */
    private static void writeLogFile(Context context, String msg){

    	File logSavedDir = getLogDir(context);
    	if(logSavedDir==null){
    		return;
    	}
    	
        Date currDate = new Date();
        // One file per calendar day, named logDirName plus an underscore, the year-month-day date
        // and .log, so all messages from one day append to the same file.
        String logFileName = logDirName + "_"+ new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(currDate) + ".log";
        File logFile = new File(logSavedDir, logFileName);
        
        String logContent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(currDate) + "---> " + msg;
        // A CRLF is added only when the message lacks a trailing newline, which keeps entries on
        // separate lines without doubling existing line breaks.
        if(!logContent.endsWith("\n")){
        	logContent += "\r\n"; // 换行
        }
        
        // The static lock serialises appends from the downloader's threads in this process so
        // entries don't interleave; getBytes uses the platform default charset.
        synchronized (logLock) {        
        	FileOutputStream logOut = null;
        	try {
        		logOut = new FileOutputStream(logFile, true);
        		logOut.write(logContent.getBytes());
        	} catch (Exception e) {
        		e.printStackTrace();
        	} finally {
        		try {
        			if (logOut != null) {
        				logOut.close();
        			} 
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
		}
    }
    
    /**
     * 获取日志目录
     * @param context 上下文句柄
     * @return 目录路径（注意：不保证目录存在，请自己验证）
     */
    private static File getLogDir(Context context){

    	File logSavedDir = null;
    	// Null is returned when external storage isn't mounted or the app's external files
    	// directory is unavailable, and writeLogFile then drops the message.
    	boolean isExternalStorageEnabled = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
				.getExternalStorageState());
        if (isExternalStorageEnabled) {
        	logSavedDir = context.getExternalFilesDir(null);
        	if(logSavedDir!=null){
        		logSavedDir = new File(logSavedDir, logDirName);
        		if(!logSavedDir.exists()){
                    logSavedDir.mkdirs();
                }
        	}
        }
        
        return logSavedDir;
    }
}
