/*
 * Gets the user's number through the China Telecom account SDK's authorization page and logs in to
 * the platform with the returned token, reporting an AuthResult to the callback. authenticate
 * opens the SDK page and then blocks on this task's monitor while authPending is true. The SDK
 * listener and the LoginRequest callbacks fill in result, clear authPending and call notifyAll to
 * release that wait. cancelAuth uses the same flag and monitor to stop it.
 */
package com.cn21.flowcon.task;

import android.app.Activity;

import cn.com.chinatelecom.account.lib.auth.AuthResultListener;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.model.AuthResultModel;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.net.LoginRequest;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

/**
 * 电信帐号网关认证
 */
public class TelecomAuthTask extends InstalledAppTask<TelecomAuthTask.AuthResult> {
	private Activity activity;
	private LoginRequest loginRequest;
	/**
	 * Returned from doInBackground. It is null after the SDK's -7002 failure; otherwise it is set
	 * by the login or failure handlers, or with code -1 on an exception.
	 */
	private AuthResult result;

	public TelecomAuthTask(Activity activity, CompletionCallback<AuthResult> callback) {
		super((FlowControlApplication) activity.getApplication(), callback);
		this.activity = activity;
		this.loginRequest = new LoginRequest(this.activity) {
			@Override
			public void onResult(LoginToken data) {
				onLoginSuccess(data);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				SystemHelper.logError("流量控平台登录失败", errorCode, errorMessage);
				onLoginFailed(errorCode, errorMessage);
			}
		};
	}

	/**
	 * Keeps authenticate's wait loop running. It is set just before the SDK page opens and cleared
	 * by onLoginSuccess, onLoginFailed, cancelAuth or an error while waiting.
	 */
	private boolean authPending = false;

	/**
	 * 取消认证操作
	 */
	public void cancelAuth() {
		// Cancels the task and any login request in flight, then clears the flag and wakes the
		// waiting thread so authenticate can return.
		this.cancel(true);
		authPending = false;
		if (this.loginRequest != null) {
			this.loginRequest.cancel();
		}
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	protected AuthResult doInBackground(Void... params) {
		return authenticate(params);
	}

	/**
	 * 进行认证操作
	 */
	protected AuthResult authenticate(Void... params) {
		try {
			Logger.logDebug("网关认证取号之前：" + System.currentTimeMillis());
			CtAuth mAuth = CtAuth.getInstance();
			//启动授权页
			authPending = true;
			mAuth.openAuthActivity(activity, new AuthResultListener() {
				@Override
				public void onCustomDeal() {
				}

				@Override
				public void onSuccess(AuthResultModel authResultModel) {
					Logger.logDebug("网关认证取号之后：" + System.currentTimeMillis());
					//判断是否被取消
					if (!isCancelled()) {
						// Signals progress once the SDK has returned a token, before the platform
						// login request is sent.
						publishProgress(new Void[0]);
						loginRequest.loginWithToken(authResultModel.accessToken);
					}
				}

				@Override
				public void onFail(AuthResultModel authResultModel) {
					Logger.logDebug("网关取号失败：" + authResultModel.result + "-" + authResultModel.msg);
					//-7002 时按取消认证处理
					if (authResultModel.result == -7002) {
						// Clearing result means doInBackground returns null; because the task is
						// then cancelled, the caller is told through the cancellation path.
						result = null;
						cancelAuth();
					} else {
						onLoginFailed(authResultModel.result, authResultModel.msg);
					}
				}
			});
			//等待取号的结果返回，如果认证操作未取消，则循环等待
			while (authPending) {
				// Re-checking authPending under the monitor avoids waiting when a handler cleared
				// it before this thread took the lock.
				synchronized (this) {
					try {
						if (!authPending) {
							break;
						}
						wait();
					} catch (Exception ex) {
						Logger.ignoreException(ex);
						authPending = false;
					}
				}
			}
		} catch (Exception ex) {
			Logger.logWithException("通过帐号sdk获取用户号码失败", ex);
			// An exception from the SDK calls yields a result with code -1 and no message or user.
			this.result = new AuthResult();
			this.result.code = -1;
		}

		return this.result;
	}

	/**
	 * 登录成功的回调处理，将结果返回给调用方
	 */
	private void onLoginSuccess(LoginToken user) {
		super.errorMessage = null;
		this.result = new AuthResult();
		// Code 10000 marks success; failures carry the SDK's or the login request's own error
		// code.
		this.result.code = 10000;
		this.result.user = user;
		//停止认证
		authPending = false;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * 登录失败的回调方法
	 */
	private void onLoginFailed(int code, String message) {
		super.errorMessage = message;
		this.result = new AuthResult();
		this.result.code = code;
		this.result.message = message;
		//停止认证
		authPending = false;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * 登录结果实体
	 */
	public class AuthResult {
		public int code;
		public String message;
		public LoginToken user;
	}
}
