/*
 * Schedules multi-part downloads onto a fixed thread pool while keeping a budget of busy threads.
 * addTask and resumeTask create or reuse one MultiThreadDownloadTask per key and put it on
 * waitingQueue; the DispatcherThread started by start takes a task only when at least concurrency
 * threads are free, counts its runnables in activeThreads and submits them. onDownloadResult
 * returns those threads to the budget, drops finished or cancelled keys and forwards the bundle to
 * the Handler. Nothing runs until start is called.
 */
package com.cyrovio.multithread.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 下载任务管理器2，处理多线程下载任务
 */
public class DownloadManager2 extends DownloadManager {

	/**最大的线程数量*/
	private final int maxThreads = 4;
	/**最好开启的线程数量*/
	private int concurrency = 1;
	/**开启的线程池数量*/
	private int cpuCount = maxThreads;
	/**下载结果回调处理器*/
	private Handler handler;
	/**工作队列缓存*/
	private Map<String, DownloadTask> tasks = null;
	/**线程池交互等待队列*/
	private BlockingQueue<DownloadTask> waitingQueue = null;
	/**线程池执行器*/
	private ExecutorService executor;
	/**当前处于活动状态的线程数量*/
	private volatile int activeThreads = 0;
	/**等待队列监听线程*/
	private DispatcherThread dispatcher = null;
	/**并发监听锁*/
	private String dispatcherLock = new String("dispatcher_flag");
	/**当前下载管理器的状态*/
	private boolean running = false;
	
	/**
	 * 构造函数
	 * @param context 应用程序句柄
	 */
	public DownloadManager2(Context context, boolean liked32) {
		
		super(context);
		
		// The core count is both the pool size and the thread budget; with liked32 true and 4
		// cores, concurrency becomes 2, so a task is started only when at least 2 of the 4 are
		// free.
		cpuCount = Runtime.getRuntime().availableProcessors();
		if(liked32){
			if(cpuCount > 1){
				concurrency = 2;
			}
		}else{
			concurrency = 1;
		}
				
		tasks = new HashMap<String, DownloadTask>();
		waitingQueue = new LinkedBlockingQueue<DownloadTask>();
	}

	/**
	 * 获取初始化的线程池大小
	 * 
	 * @return 线程池大小
	 */
	public int getPoolSize(){
		return cpuCount;
	}

	/**
	 * @return 当前最佳的线程数量
	 */
	@Override
	public int getNotificationIcon(){
		return concurrency;
	}

	/**
	 * 设置回调接口
	 * @param handler 回调处理器
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 开启等待队列监听任务
	 */
	public void start(){
		
		// stop runs first so that calling start again clears the task map and queue, ends the
		// previous dispatcher and shuts down the previous pool before both are replaced.
		stop(); // 首先停止已有的监听任务
		executor = Executors.newFixedThreadPool(getPoolSize());
		dispatcher = new DispatcherThread();
		dispatcher.start();
	}

	/**
	 * 停止等待队列监听任务
	 */
	public void stop(){
		cancelAll();
		if(dispatcher!=null){
			dispatcher.stopDispatcher();
		}
		if(executor!=null){
			executor.shutdown();
		}
	}
	
	/**
	 * 停止所有的任务
	 */
	public void cancelAll(){
		
		DownloadLogger.log("download manager stop all task");
		final Set<String> sets = tasks.keySet();
		final Iterator<String> iterator = sets.iterator();
		while (iterator.hasNext()) { // 只处理正在下载中的
			DownloadTask task = tasks.get(iterator.next());
			// Tasks reporting 4 or 2 from getThreadCount are treated throughout this class as in
			// progress and are asked to pause; all others are simply dropped with the map.
			if(task.getThreadCount()==4 ||
					task.getThreadCount()==2){
				task.setPaused(true);
			}
		}

		tasks.clear();
		waitingQueue.clear();
	}
	
	/**
	 * 添加新任务到等待队列
	 * 
	 * @param key 下载标识
	 * @param name 下载名称
	 * @param url 下载地址
	 * @param path 本地存储路径
	 * @param downloadType 下载类型
	 */
	public boolean addTask(String key, String name, String url, String path, int downloadType){
		
		DownloadTask task = tasks.get(key);
		if(task == null){
			DownloadLogger.log("new task to working cache");
			task = new MultiThreadDownloadTask(getContext(), key, name, url, path, downloadType);
			task.setDownloadManager(this);
			tasks.put(key, task);
		}
		
		// 不在等待队列中且没有在活动状态时，加入等待队列
		boolean isSuccess = true;
		// A task that is already queued or reports 4 or 2 is left alone and true is still
		// returned; otherwise it is cleaned up and queued, and offer on this unbounded queue
		// returns true.
		boolean isTaskRunning = task.getThreadCount()== 4 
				|| task.getThreadCount()== 2;
		if(!waitingQueue.contains(task) && !isTaskRunning){
			DownloadLogger.log("task is beginning to run, set wait directly");
			task.cleanup();
			isSuccess = waitingQueue.offer(task);
		}

		return isSuccess;
	}
	
	/**
	 * 暂停任务、过度状态
	 * 
	 * @param key 下载标识
	 */
	public boolean pauseTask(String key){

		DownloadTask task = tasks.get(key);
		if (task != null) {
			if (waitingQueue.contains(task)) { // 等待队列中存在
				waitingQueue.remove(task);
				DownloadLogger.log("task is on the waiting queue, pause the task directly");
				task.onPartComplete(null); // 直接执行暂停完成回调
			} else if (task.getThreadCount() == 2
					|| task.getThreadCount() == 4) { // 任务正处于活动状态
				DownloadLogger.log("task is running, pause the task");
				task.setPaused(true);
			}
		}
		
		// Always true, including for an unknown key or a task that is neither queued nor active,
		// where nothing changes.
		return true;
	}
	
	/**
	 * 撤销任务
	 * 
	 * @param key 下载标识
	 * @return 是否存储了撤销任务
	 */
	public boolean cancelTask(String key) {
		
		// False only when no task exists for the key; a queued or inactive task gets its callback
		// at once, while an active one is only flagged.
		boolean isCanceled = false;
		DownloadTask task = tasks.get(key);
		if (task != null) {
			if (waitingQueue.contains(task)) { // 等待队列中存在
				waitingQueue.remove(task);
				DownloadLogger.log("task is on the waiting queue, cancel the task directly");
				task.onPartPaused(null); // 直接执行回调
			} else if (task.getThreadCount() != 2
					&& task.getThreadCount() != 4) { // 任务没有在活动状态
				DownloadLogger.log("task is not running, cancel directly");
				task.onPartPaused(null); // 直接执行回调
			} else{ // 任务处于活动状态，则设置撤销标志
				task.setCancelled(true);
			}
			
			isCanceled = true;
		} else{ // not exist the task, can not cancel
			DownloadLogger.log("not exist the task, can not cancel");
		}
		
		return isCanceled;
	}

	/**
	 * 恢复任务
	 * 
	 * @param key 下载标识
	 * @param name 下载名称
	 * @param url 下载地址
	 * @param path 本地存储路径
	 * @param downloadType 下载类型
	 * @return 是否存储了恢复任务
	 */
	public boolean resumeTask(String key, String name, String url, String path, int downloadType){
		
		boolean isResume = false;
		DownloadTask task = tasks.get(key);
		if(task == null){
			DownloadLogger.log("new task to working cache");
			task = new MultiThreadDownloadTask(getContext(), key, name, url, path, downloadType);
			task.setDownloadManager(this);
			tasks.put(key, task);
		}

		// A queued task is taken off the queue, an active one is flagged to pause, and only an
		// idle task is cleaned up and queued again.
		if(waitingQueue.contains(task)){
			waitingQueue.remove(task);
			task.onPartComplete(null); // 直接执行暂停完成回调
			isResume = true;
		}else if (task.getThreadCount() == 2
				|| task.getThreadCount() == 4) { // 任务正处于活动状态
			DownloadLogger.log("set pause to the working task");
			task.setPaused(true);
			isResume = true;
		} else { // 任务没有在活动状态
			task.cleanup();
			// 增加等待队列中
			isResume = waitingQueue.offer(task);
		}

		return isResume;
	}
	
	/**
	 * 等待队列线程
	 */
	private class DispatcherThread extends Thread {

		private boolean stopRequested = false;

		public void stopDispatcher() {
			// The interrupt wakes the dispatcher out of either take or wait, and the flag makes it
			// exit instead of looping again.
			stopRequested = true;
			interrupt();
		}

		@Override
		public void run() {
			while (true) {
				// Free slots are cpuCount minus activeThreads; this read happens outside the lock
				// and relies on activeThreads being volatile.
				if ((cpuCount - activeThreads >= concurrency)) { // 存在足够的空闲线程

					// 从等待队列中取出下一个任务
					DownloadTask task = null;
					try {
						task = waitingQueue.take();
						DownloadLogger.log("get task from waiting queue");
					} catch (InterruptedException e) {
						DownloadLogger.log("download manager get task interrupted");
						if(stopRequested){
							break; // 会退出当前循环
						}else{
							continue; // 因为异常，需要重新执行
						}
					}

					// A task whose getThreadCount is no longer 4 when taken is skipped without
					// using any slots.
					if(task.getThreadCount()!=4){ // 不在等待状态，不能初始化任务
						DownloadLogger.log("current status is not waiting, can not init task");
						continue;
					}
					
					// 多线程下载对象，返回值可能大于1，可能只有一个
					Runnable[] runnables = task.createRunnables();
					if(runnables!=null){
						synchronized (dispatcherLock) {
							// Slots are counted per runnable under the same lock refreshDispatcher
							// uses to release them; a task returning 2 runnables raises
							// activeThreads from 0 to 2.
							activeThreads += runnables.length;
						}
						DownloadLogger.log("current active threads:"+activeThreads);
						for (Runnable runnable : runnables) {
							executor.execute(runnable);
						}
					}
				} else {
					// 其他情况都是让线程锁定
					DownloadLogger.log("dispatcher wait:" + (cpuCount - activeThreads));
					synchronized (dispatcherLock) {
						try {
							// The condition is rechecked under the lock because refreshDispatcher
							// frees slots and notifies under it; without the recheck, a release
							// between the unlocked test and this block could leave the dispatcher
							// waiting while slots are free.
							if (cpuCount - activeThreads < concurrency) {
								dispatcherLock.wait();
							}
						} catch (Exception e) {
							DownloadLogger.logError("download manager thread interrupted", e);
							if(stopRequested){
								return; // 直接返回，相当于结束线程
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 下载结果回调
	 * 
	 * @param threadNum 线程数量
	 * @param bundle 返回参数数据组
	 */
	@Override
	synchronized void onDownloadResult(int threadNum, Bundle bundle) {
		if (bundle != null) { // 不存在回调参数，无意义
			try {
				// Statuses 1, 3, 5 and 6 release threadNum slots, and only 3 and 6 also drop the
				// key so a later addTask builds a new task; any other status just forwards the
				// bundle.
				String key = bundle.getString("k_download_key");
				int state = bundle.getInt("k_download_status");
				if (state == 1) { // 暂停状态
					DownloadLogger.log("download manager receive pause signal");
					refreshDispatcher(threadNum);
				} else if (state == 3) { // 任务完成
					DownloadLogger.log("download manager receive finish signal");
					tasks.remove(key); // 当前任务已完成
					refreshDispatcher(threadNum);
				} else if (state == 5) { // 异常状态
					DownloadLogger.log("download manager receive error signal");
					refreshDispatcher(threadNum);
				} else if (state == 6) { // 撤销状态
					DownloadLogger.log("download manager receive cancel signal");
					tasks.remove(key); // 当前任务已撤销
					refreshDispatcher(threadNum);
				}
				DownloadLogger.log("manager download name:" + bundle.getString("k_download_name"));
				sendResult(bundle);
			} catch (Exception e) {
				DownloadLogger.log("send result:" + e.getMessage());
			}
		}
	}
	
	/**
	 * 刷新等待队列
	 * @param threadNum 线程数量
	 */
	private void refreshDispatcher(int threadNum){
		// Example: with cpuCount 4, concurrency 2 and activeThreads 4, a report with threadNum 2
		// brings activeThreads to 2 and free slots to 2, which wakes the dispatcher; a single
		// notify is enough because only the dispatcher waits on this lock.
		if(dispatcher!=null){
			DownloadLogger.log("refresh dispatcher threads:"+ threadNum);
			synchronized (dispatcherLock) {
				activeThreads -= threadNum;
				if((cpuCount - activeThreads) >= concurrency){
					DownloadLogger.log("dispatcher notify:"+(cpuCount - activeThreads));
					dispatcherLock.notify();
				}
			}
		}
	}
	
	/**
	 * 发送回调结果
	 * 
	 * @param bundle 返回参数数据组
	 */
	private void sendResult(Bundle bundle){
	
		// Without a handler the result is dropped; otherwise the bundle is delivered on the
		// handler's thread.
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
}
