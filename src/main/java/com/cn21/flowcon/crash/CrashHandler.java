/*
 * Installs itself as the process-wide handler for uncaught exceptions, keeping whatever handler
 * was set before. init must run first, since it stores the context and swaps the handler in. For
 * any non-null throwable it logs the stack trace, shows a toast from a new looper thread, waits
 * three seconds and kills the process. Only a null throwable is passed to the previous handler,
 * and only when one exists.
 */
package com.cn21.flowcon.crash;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.lib.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Held through a SoftReference so the handler does not keep the context alive; the toast is
	 * skipped if the reference has been cleared.
	 */
	private SoftReference<Context> contextRef;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static volatile CrashHandler instance;
	
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private CrashHandler() {
	}
	
	public void init(Context context) {
		this.contextRef = new SoftReference<Context>(context);
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The pause gives the toast thread time to show its message before the process is
				// killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Logger.ignoreException(e);
				Thread.currentThread().interrupt();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		} else {
			// Show the toast from a thread with its own looper
			new Thread() {
				@Override
				public void run() {
					try {
						// Toast needs a Looper on its thread, and loop() keeps this thread running
						// to display it until killProcess ends everything.
						Looper.prepare();
						Context context = contextRef.get();
						if (context != null) {
							Toast.makeText(context, context.getString(R.string.system_uncaught_exception_text),
									Toast.LENGTH_LONG).show();
						}
						Looper.loop();
					} catch (Exception e) {
						Logger.ignoreException(e);
					}
				}
			}.start();

			dumpStackTrace(ex);
		}
		return true;
	}

	private void dumpStackTrace(Throwable ex) {
		Writer buffer = new StringWriter();
		PrintWriter writer = new PrintWriter(buffer);
		ex.printStackTrace(writer);
		writer.close();
		Logger.logError("uncaught exception: " + buffer.toString());
	}
}
