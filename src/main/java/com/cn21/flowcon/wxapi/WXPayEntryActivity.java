/*
 * Receives WeChat payment results: onCreate and onNewIntent hand the launching intent to the SDK,
 * which calls back onReq or onResp on this activity. onResp turns a payment response into a local
 * broadcast carrying success, cancel and message extras, then finishes the activity. The other
 * overrides forward touch, key, permission and lifecycle events to UEDAgent, and onCreate stores
 * its start and end times in static fields on UedApplicaionData.
 */
package com.cn21.flowcon.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cn21.lib.log.Logger;
import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.util.UEDAgent;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
	
	/**
	 * Set in onCreate and reused by onNewIntent for each later intent.
	 */
	private IWXAPI wxApi;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	UedApplicaionData.begin_time = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        Logger.logDebug("微信支付回调页onCreate");
        
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.handleIntent(getIntent(), this);

        UEDAgent.init(this);
		
        UedApplicaionData.end_time = System.currentTimeMillis();
    }

	@Override
	protected void onNewIntent(Intent intent) 
	{
	    Logger.logDebug("微信支付回调页onNewIntent");
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return this one rather than the one
		// that first launched the activity.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq arg0) 
	{
		Logger.logDebug("onReq");
	}

	@Override
	public void onResp(BaseResp resp) 
	{
		Logger.logDebug("微信支付回调：" + resp.errStr + "," + resp.errCode);
		
		// 5：微信支付的响应类型
		if (resp.getType() == 5) 
		{
			boolean isSuccess = false;
			boolean isCancel = false;
			// Any code other than 0 or -2 leaves both flags false; for example errCode -1 sends
			// success false and cancel false.
			switch (resp.errCode)
			{
				case 0:
					// 购买成功
					isSuccess = true;
					break;
					
				case -2:
					// 用户取消
					isCancel = true;
					break;
			}
			
			// 处理结果
			Intent intent = new Intent("wx_pay_action");
			intent.putExtra("key_wx_pay_success", isSuccess);
			intent.putExtra("key_wx_pay_cancel", isCancel);
			// Joins text and code, so errStr "x" with errCode -2 gives "x(-2)"; a null errStr
			// becomes "null(-2)" through string concatenation.
			intent.putExtra("key_wx_pay_msg", resp.errStr + "(" + resp.errCode + ")");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		
        // Runs for every response type, not only payments, so the activity always closes after a
        // response.
        finish();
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
	public void onPause() 
	{
		UEDAgent.onPause(this);
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		UEDAgent.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() 
	{
		UEDAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		UEDAgent.onStop(this);
	}
}
