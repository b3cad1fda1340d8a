/*
 * Base for app activities: onCreate calls initView, initVariable and initData in that order, so a
 * subclass sets its layout before variables and data use it. Toasts go either through CN21Toast or
 * through one reused platform Toast, chosen by useToastAnimation. A lazily created main-looper
 * handler holds the activity weakly, passes messages to handleSelfMessage and runs posted
 * runnables. onDestroy clears that handler and cancels the toast, and touch, key, permission and
 * lifecycle events are forwarded to UEDAgent.
 */
package com.cn21.lib.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.cn21.lib.log.Logger;
import com.cn21.lib.ui.toast.CN21Toast;
import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.util.UEDAgent;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity
{
	/**
	 * Created on first use, then updated through setText and setDuration on later calls.
	 */
	private Toast mBaseToast;
	
	/**
	 * Created lazily by getSelfHandler or postRunnable and stays null if neither is called, which
	 * is why the clearing code checks for null.
	 */
	private SelfHandler mBaseHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UedApplicaionData.begin_time = System.currentTimeMillis();
		
		super.onCreate(savedInstanceState);
		
		initView();
		initVariable(savedInstanceState);
		initData();
		
		UEDAgent.init(this);
		
		UedApplicaionData.end_time = System.currentTimeMillis();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Drops pending messages and runnables so none reach the activity after it is destroyed.
		if (mBaseHandler != null)
		{
			mBaseHandler.removeCallbacksAndMessages(null);
		}
		cancelToast();
	}
	
	/**
	 * 初始化View，如果继承的Activity有Layout，需要在initView中完成Layout设置
	 */
	protected abstract void initView();
	
	/**
	 * 初始化变量，在initView后调用
	 *
	 * @param savedInstanceState
	 */
	protected abstract void initVariable(Bundle savedInstanceState);
	
	/**
	 * 初始化数据
	 */
	protected abstract void initData();
	
	/**
	 * Subclasses return true to send showStatusToast, showToast and cancelToast to CN21Toast
	 * instead of the shared Toast.
	 */
	protected boolean useToastAnimation() {
		return false;
	}
	
	/**
	 * 显示状态提示Toast
	 *
	 * @param ok      提示消息是否操作成功
	 * @param message 要显示的提示消息
	 */
	protected void showStatusToast(boolean ok, CharSequence message)
	{
		if(useToastAnimation()){
			if(ok){
				CN21Toast.showOKToast(this, message);
			}else{
				CN21Toast.showFailedToast(this,message);
			}
		} else {
			// Exceptions from creating or showing the toast are logged and swallowed, so the
			// caller never sees them.
			try {
				if (mBaseToast == null)
				{
					mBaseToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
				}
				else
				{
					mBaseToast.setText(message);
					mBaseToast.setDuration(Toast.LENGTH_SHORT);
				}
				mBaseToast.show();
			} catch (Exception e) {
				Logger.ignoreException(e);
			}
		}
	}
	
	/**
	 * 显示Toast，如果显示前有Toast正在显示，则会把上一个Toast消除
	 *
	 * @param message 要显示的消息
	 */
	protected void showToast(CharSequence message)
	{
		showToast(message, Toast.LENGTH_SHORT);
	}

	/**
	 * 显示Toast，如果显示前有Toast正在显示，则会把上一个Toast消除
	 *
	 * @param message 要显示的消息
	 * @param length  消息显示的时长
	 */
	protected void showToast(CharSequence message, int length)
	{
		if (useToastAnimation()){
			CN21Toast.showToast(this, message);
		} else {
			try {
				if (mBaseToast == null)
				{
					mBaseToast = Toast.makeText(this, message, length);
				}
				else
				{
					mBaseToast.setText(message);
					mBaseToast.setDuration(length);
				}
				mBaseToast.show();
			} catch (Exception e) {
				Logger.ignoreException(e);
			}
		}
	}
	
	/**
	 * 取消当前的Toast显示
	 */
	protected void cancelToast()
	{
		if (useToastAnimation()){
			CN21Toast.hideToast(this);
		} else {
			if (mBaseToast != null)
			{
				mBaseToast.cancel();
			}
		}
	}
	
	/**
	 * Obtaining the message from the self handler makes that handler its target, so sendToTarget
	 * delivers it to handleSelfMessage.
	 */
	protected Message obtainSelfMessage(){
		return getSelfHandler().obtainMessage();
	}
	
	/**
	 * Empty by default; subclasses override it to act on messages sent through the self handler.
	 */
	protected void handleSelfMessage(Message message){
	}
	
	protected Handler getSelfHandler(){
		if(mBaseHandler == null){
			mBaseHandler = new SelfHandler(this);
		}
		return mBaseHandler;
	}
	
	protected void postRunnable(Runnable runnable, int delayMillis){
		if(mBaseHandler == null){
			mBaseHandler = new SelfHandler(this);
		}
		// Removing first keeps only the latest schedule: posting one runnable with 500 and then
		// 1000 ms runs it once, 1000 ms after the second call.
		mBaseHandler.removeCallbacks(runnable);
		// A delay of zero or less posts the runnable for the next turn of the main loop.
		if(delayMillis > 0){
			mBaseHandler.postDelayed(runnable, delayMillis);
		} else {
			mBaseHandler.post(runnable);
		}
	}
	protected void clearAllMessageAndRunnable(){
		if(mBaseHandler != null){
			mBaseHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		UEDAgent.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		UEDAgent.onHomeKeyDown(keyCode, event);
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause()
	{
		UEDAgent.onPause(this);
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		UEDAgent.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume()
	{
		UEDAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		UEDAgent.onStop(this);
	}
	
	protected static class SelfHandler extends Handler{
		
		private WeakReference<? extends BaseActivity> activityRef;
		
		public SelfHandler(BaseActivity baseActivity){
			// Bound to the main looper, so messages run on the UI thread whatever thread built the
			// handler.
			super(Looper.getMainLooper());
			// The weak reference lets a destroyed activity be collected while messages are still
			// queued; handleMessage then skips them.
			activityRef = new WeakReference<>(baseActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BaseActivity baseActivity = activityRef.get();
			if(baseActivity != null){
				baseActivity.handleSelfMessage(msg);
			}
		}
	}
}
