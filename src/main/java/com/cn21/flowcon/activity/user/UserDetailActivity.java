/*
 * Shows the signed-in user's phone, province and carrier and offers a logout button. Logout runs
 * in two steps: a LogoutRequest to the server, then, whether it succeeded or failed, an
 * InstalledAppTask that calls the application's logout in the background. When the task completes,
 * the page waits for the loading toast to close, sets RESULT_OK and finishes. If no user is signed
 * in, initData starts login instead, and onDestroy cancels any request or task still running.
 */
package com.cn21.flowcon.activity.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.net.LogoutRequest;
import com.cn21.flowcon.task.InstalledAppTask;
import com.cn21.flowcon.util.SystemHelper;

public class UserDetailActivity extends FCBaseActivity {

    private TextView phoneValTv, locationValTv, operatorValTv;
    /**
     * Held so onDestroy can cancel a logout that is still in flight.
     */
    private LogoutRequest mLogoutRequest;
    private InstalledAppTask<Boolean> mLogoutTask;

    @Override
    protected void initView() {
        setContentView(R.layout.user_detail_activity);
        setTitle(R.string.my_phone);

        View itemPhone = findViewById(R.id.phone);
        View itemLocation = findViewById(R.id.location);
        View itemOperator = findViewById(R.id.operator);

        // The loading toast stays up through both logout steps and is only hidden in onSuccess.
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingToast(getString(R.string.user_detail_logouting_text));
                mLogoutRequest.requestLogout();
            }
        });

        // Each row is set up only if it exists in the layout; the value TextViews are assigned
        // here and filled by initData.
        if (itemPhone != null) {
            itemPhone.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
            itemPhone.findViewById(R.id.common_menu_short_bottom_line).setVisibility(View.VISIBLE);
            ((TextView) itemPhone.findViewById(R.id.common_menu_name_tv)).setText(R.string.user_detail_phone_text);

            phoneValTv = (TextView) itemPhone.findViewById(R.id.common_menu_right_tv);
            // 不显示右侧箭头
            phoneValTv.setCompoundDrawables(null, null, null, null);
        }
        if (itemLocation != null) {
            itemLocation.findViewById(R.id.common_menu_short_bottom_line).setVisibility(View.VISIBLE);
            ((TextView) itemLocation.findViewById(R.id.common_menu_name_tv)).setText(R.string.user_detail_location_text);

            locationValTv = (TextView) itemLocation.findViewById(R.id.common_menu_right_tv);
            // 不显示右侧箭头
            locationValTv.setCompoundDrawables(null, null, null, null);
        }

        if (itemOperator != null) {
            itemOperator.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
            ((TextView) itemOperator.findViewById(R.id.common_menu_name_tv)).setText(R.string.user_detail_operator_text);

            operatorValTv = (TextView) itemOperator.findViewById(R.id.common_menu_right_tv);
            // 不显示右侧箭头
            operatorValTv.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // Created before any click can reach it, because the logout button calls requestLogout on
        // this object.
        mLogoutRequest = new LogoutRequest(this) {
            @Override
            public void onResult(Void data) {
                beginLogoutTask();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("用户登出请求失败", errorCode, errorMessage);
                // 请求失败也继续注销本地用户
                beginLogoutTask();
            }

            // Empty, so a request cancelled from onDestroy starts no logout task.
            protected void onCancelled() {
            }
        };
    }

    @Override
    protected void initData() {
        // With a user, the three value views from initView are filled; without one, login is
        // started with request code 1.
        LoginToken user = mFCContext.getCurrentUser();
        if (user != null) {
            phoneValTv.setText(user.getPhoneId());
            locationValTv.setText(user.getProvinceName());
            operatorValTv.setText(SystemHelper.carrierName(user.getOperator()));
        } else {
            mFCContext.startLoginForResult(this, 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both references are cleared after cancelling, so a second pass does nothing.
        if (mLogoutRequest != null) {
            mLogoutRequest.cancel();
            mLogoutRequest = null;
        }

        if (mLogoutTask != null) {
            mLogoutTask.cancel(true);
            mLogoutTask = null;
        }
    }

    private void onSuccess() {
        // The result is set and the page finished only after the toast is dismissed, so the caller
        // sees RESULT_OK once the progress UI is gone.
        hideLoadingToast(1500, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void beginLogoutTask() {
        // Completion leads to onSuccess; onCancelled is empty, so a task cancelled from onDestroy
        // neither sets a result nor finishes the page.
        mLogoutTask = new InstalledAppTask(mFCContext, new CompletionCallback<Boolean>() {
            @Override
            public void onComplete(Boolean data, String errMsg) {
                onSuccess();
            }

            @Override
            public void onCancelled() {
            }
        }) {

            @Override
            protected Object doInBackground(Object[] os) {
                // Forwards the untyped array to doLogout, which ignores its parameters.
                return doLogout((Void[]) os);
            }

            protected Boolean doLogout(Void... params) {
                FlowControlApplication fcContext = getApp();

                // Without an application context there is nothing to log out of, so the task
                // reports false.
                if (fcContext == null) {
                    return false;
                }

                fcContext.logout();
                return true;
            }
        };
        mLogoutTask.execute(new Void[0]);
    }
}
