/*
 * Base for fragments hosted by a BaseActivity: onCreate stores the host, onCreateView runs
 * initView, initVariable and initData in that order and returns the view from initView, and
 * onDetach clears the host. The handler, runnable and toast methods delegate to the host; while no
 * BaseActivity host is set they do nothing, or return null.
 */
package com.cn21.lib.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cn21.lib.log.Logger;

public abstract class BaseFragment<T extends BaseActivity> extends Fragment
{
	protected T mHostActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		if(activity != null && activity instanceof BaseActivity){
			// The check covers only BaseActivity; the cast to the subclass T is unchecked at
			// runtime.
			mHostActivity = (T) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = initView(inflater, container);
		initVariable(savedInstanceState);
		initData();
		
		return contentView;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		Logger.logDebug("BaseFragment onDetach");
		// Cleared so the fragment stops referencing the activity after detaching; from then on the
		// helper methods do nothing.
		mHostActivity = null;
	}
	
	/**
	 * 初始化View
	 *
	 * @param inflater
	 * @param container
	 */
	protected abstract View initView(LayoutInflater inflater, ViewGroup container);
	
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
	
	public Handler getHandler(){
		return mHostActivity != null ? mHostActivity.getSelfHandler() : null;
	}
	public void postRunning(Runnable runnable, int delayMillis){
		if(mHostActivity != null){
			mHostActivity.postRunnable(runnable, delayMillis);
		}
	}
	
	public void showStatusToast(boolean ok, CharSequence message)
	{
		if(mHostActivity != null){
			mHostActivity.showStatusToast(ok, message);
		}
	}
	
	public void showToast(CharSequence message)
	{
		showToast(message, Toast.LENGTH_SHORT);
	}
	
	public void showToast(CharSequence message, int length)
	{
		if(mHostActivity != null){
			mHostActivity.showToast(message, length);
		}
	}
}
