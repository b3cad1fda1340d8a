/*
 * Holds the splash screen until a config check and a version check have both answered, or 3000 ms
 * have passed, then runs AppInitTask and moves on to the guide or the main screen. doInitTask
 * records finished requests in mCurrentNum and starts the task once the count reaches
 * TARGET_REQUEST_NUM. beginSkipAction then stretches the stay to at least 2000 ms from initData
 * before mSkipAction opens the next screen.
 */
package com.cn21.flowcon.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.callback.BooleanEntityCallback;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.callback.VersionUpdateCallback;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.VersionUpdateEntity;
import com.cn21.flowcon.task.AppInitTask;
import com.cn21.lib.log.Logger;

public class WelcomeActivity extends FCBaseActivity {

	private ImageView mContentIv;		// 启动页背景图
	private final int TARGET_REQUEST_NUM = 2;	// 需要完成的请求
	private final int MAX_WAIT_TIME = 3000;		// 启动页最长限定的停留时间
	private int mCurrentNum = 0;				// 已经完成的请求次数
	private long mBeginTime = 0L;				// 记录开始时间
	private Runnable mSkipAction;				// 倒计时完成操作
	private AppInitTask mInitTask;
	private VersionUpdateEntity mNewVersion;

	@Override
	protected void initVariable(final Bundle savedInstanceState) {

		mSkipAction = new Runnable() {

			@Override
			public void run() {
				// Reads the result left by the finished init task; the update info from the
				// version check is passed along in both branches.
				if (mInitTask.getNeedsGuide()) {
					Logger.logDebug("跳转到引导页");
					final Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
					intent.putExtra("intent_update_version", mNewVersion);
					startActivity(intent);
				} else {
					final Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
					intent.putExtra("intent_update_version", mNewVersion);
					startActivity(intent);
				}
				finish();		// 启动页立刻出栈销毁
			}
		};
	}

	@Override
	protected void initView() {

		setContentView(R.layout.welcome_activity);
		mContentIv = (ImageView) findViewById(R.id.welcome_content_id);
	}

	@Override
	protected void initData() {

		mBeginTime = System.currentTimeMillis();

		mFCContext.checkConfigUpdate(new BooleanEntityCallback() {
			@Override
			public void onResult(final boolean success, final AppConfig result) {
				// The success flag is ignored: a failed check still counts as finished, so the
				// splash never waits on it.
				doInitTask(mCurrentNum + 1);
			}
		});

		mFCContext.checkVersionUpdate(new VersionUpdateCallback() {
			@Override
			public void onVersionResult(final boolean success, final VersionUpdateEntity newVersion) {
				mNewVersion = newVersion;
				doInitTask(mCurrentNum + 1);
			}
		});

		// Timeout: if fewer than two checks have answered after 3000 ms, the count is forced to 2
		// so the init task starts anyway. A check answering later pushes the count past 2, which
		// starts no second task.
		postRunnable(new Runnable() {

			@Override
			public void run() {
				if (mCurrentNum < 2) {
					doInitTask(2);
				}
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInitTask != null) {
			mInitTask.cancel(true);
		}
		// Clearing the image drops the splash background drawable along with the screen.
		mContentIv.setImageResource(0);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming back keeps the splash from being closed before it hands over.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 执行初始化任务
	 * @param finishNum 已经完成的任务数
	 */
	private void doInitTask(final int finishNum) {

		mCurrentNum = finishNum;

		// Only exact equality starts the task, so it starts once, when the count first reaches 2.
		if (mCurrentNum == TARGET_REQUEST_NUM) {//两个请求都结束或超时
			mInitTask = new AppInitTask(this, new CompletionCallback<Void>() {

				@Override
				public void onCancelled() {

				}

				@Override
				public void onComplete(final Void result, final String msg) {
					Logger.logDebug("启动页初始化任务完成");
					beginSkipAction();
				}
			});
			mInitTask.execute();
		}
	}

	/**
	 * 开始启动页停留倒计时，然后跳转
	 */
	private void beginSkipAction() {
		final int timeDelta = (int) (System.currentTimeMillis() - mBeginTime);
		// Example: if the task completes 1200 ms after initData, the skip is posted with 800 ms
		// delay; at 2500 ms it is posted with no delay.
		final int delayTime = timeDelta > 2000 ? 0 : (2000 - timeDelta);
		Logger.logDebug("准备跳转：" + delayTime);
		postRunnable(mSkipAction, delayTime);
	}
}
