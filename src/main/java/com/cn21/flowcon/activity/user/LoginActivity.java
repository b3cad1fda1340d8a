/*
 * Login screen with no layout of its own: initData runs TelecomAuthTask at once, and the screen
 * finishes itself when the result is known. The task's progress updates show a loading toast, the
 * result code picks a status toast, and only code 10000 sets RESULT_OK for the caller.
 */
package com.cn21.flowcon.activity.user;

import android.os.Bundle;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.task.TelecomAuthTask;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

public class LoginActivity extends FCBaseActivity {

	private TelecomAuthTask mLoginTask;
	/**
	 * Server result codes matched in the switch below; any code not listed falls through to the
	 * generic failure toast.
	 */
	private final int ERR_MOBILE = 10002;//手机号无效
	private final int ERR_CAPTCHA = 10004;//手机验证码错误
	private final int ERR_PROVINCE = 10007;//省份与手机号不匹配

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoginTask != null) {
			// Stops a login still in flight when the screen is destroyed.
			mLoginTask.cancelAuth();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the keyboard once the screen is no longer visible.
		AppUtils.hideSoftInput(this);
	}

	@Override
	protected void initVariable(final Bundle savedInstanceState) {

	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData() {
		requestLogin();
	}

	/**
	 * 请求登录
	 */
	private void requestLogin() {
		Logger.logDebug("开始请求登录：" + System.currentTimeMillis());
		mLoginTask = new TelecomAuthTask(this, new CompletionCallback<TelecomAuthTask.AuthResult>() {

			@Override
			public void onCancelled() {
				hideLoadingToast();
				finish();
			}

			@Override
			public void onComplete(final TelecomAuthTask.AuthResult authResult, final String msg) {
				hideLoadingToast();
				// A null result, like a cancel, closes at once with no status toast and no result
				// set, so the caller gets the default canceled result.
				if (authResult == null) {
					finish();
				} else {
                    // Besides the named constants, 10000 means success and -2 means the network
                    // request failed.
                    switch (authResult.code) {
						case 10000: {
						    // 登录成功
							showStatusToast(true, getString(R.string.login_login_success_text));
							setResult(RESULT_OK); //返回成功
							break;
						}
						case -2: {
						    // 网络请求失败
							showStatusToast(false, getString(R.string.login_login_network_fail_text));
							break;
						}
						case ERR_MOBILE: {
							showStatusToast(false, getString(R.string.login_mobile_wrong_text));
							break;
						}
						case ERR_CAPTCHA: {
						    // 验证码错误
							showStatusToast(false, getString(R.string.login_captcha_wrong_text));
							break;
						}
						case ERR_PROVINCE: {
						    // 不支持当前省份
							showStatusToast(false, getString(R.string.login_province_wrong_text));
							break;
						}
						default: {
						    // 登录失败
							showStatusToast(false, getString(R.string.login_login_fail_text));
							break;
						}
					}

					// The 1500 ms delay keeps the status toast on screen before closing; it
					// applies to every non-null result, success or failure.
					postRunnable(new Runnable() {

						@Override
						public void run() {
							finish();
						}
					}, 1500);
				}
			}
		}) {
            // Anonymous subclass of the task: each progress update shows the waiting toast through
            // showProgress.
            @Override
            protected void onProgressUpdate(final Void... values) {
                showProgress(values);
            }

            protected void showProgress(final Void... values) {
                showLoadingToast(getString(R.string.login_login_waiting_text));
            }
        };
		mLoginTask.execute();
	}
}
