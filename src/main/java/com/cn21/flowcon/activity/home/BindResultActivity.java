/*
 * Shows the outcome of a package-binding order: the headline, the chosen package, and one row per
 * app with its own bind status. initVariable reads the order result from the launching intent,
 * initView binds the views and click handlers, and initData fills them in, so initData needs both
 * steps done first. Success and failure differ in title colour, footer visibility, button text and
 * where back navigation leads.
 */
package com.cn21.flowcon.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.model.BindResultDetailEntity;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.ui.ScheduleLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.ui.toast.CN21Toast;

/**
 * 办理结果界面
 */
public class BindResultActivity extends FCBaseActivity {

    private TextView mTitleView;
    private TextView mNameView;
    private ScheduleLayout mScheduleLayout;
    private TextView mActionBtn;
    private View mFooterView;
    private TextView mFooterTipView;
    private OrderFinalResultEntity mBindResult;

    @Override
    public void onBackPressed() {
        // The action button and the system back key both come here. On success MainActivity is
        // started with fragment index 0, then super closes this screen. On failure only super
        // runs, returning to the previous screen.
        if (mBindResult.isHandleSuccess()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("intent_fragment_index", 0);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void initData() {
        // When the extra was missing, initVariable has already called finish(), and this guard
        // leaves every view as inflated.
        if (mBindResult != null) {

            // A fixed placeholder stays when the order carries no chosen package.
            String name = "未知";
            if (mBindResult.getChosenPackage() != null) {
                // The package name and its size string fill the two format arguments of the name
                // resource.
                name = getString(R.string.bind_result_name_text, mBindResult.getChosenPackage().getName(),
                        mBindResult.getChosenPackage().getPackageSizeString());
            }
            mNameView.setText(name);

            // The success branch hides the consult footer and asks the shared context for a
            // refresh, so other screens show the new binding.
            if (mBindResult.isHandleSuccess()) {
                // The success count is formatted into the title, so a count of 3 appears in the
                // headline text.
                mTitleView.setText(getString(R.string.result_bind_success_text, mBindResult.getSuccessCount()));
                mTitleView.setTextColor(getResources().getColor(R.color.green_color));
                mFooterTipView.setVisibility(View.GONE);
                mFooterView.setVisibility(View.GONE);
                mActionBtn.setText(getString(R.string.bind_result_button_home_text));
                mFCContext.setRefreshNeeded(true);

            } else {
                mTitleView.setText(getString(R.string.result_bind_fail_text));
                mTitleView.setTextColor(getResources().getColor(R.color.red_color));
                // Failure shows the consult footer that initView hid, giving the user the online
                // and QQ contact options.
                mFooterView.setVisibility(View.VISIBLE);
                mFooterTipView.setVisibility(View.VISIBLE);
                mActionBtn.setText(getString(R.string.bind_result_button_back_text));
            }

            // A null detail list adds no rows; the title and name above are still set.
            if (mBindResult.getBindResultList() != null) {
                for (BindResultDetailEntity result : mBindResult.getBindResultList()) {

                    int iconRes;
                    // Each row's icon follows that app's own result, so one order can mix success
                    // and fail icons.
                    if (!result.isBindSuccess()) {
                        iconRes = R.mipmap.bind_result_fail_icon;
                    } else {
                        iconRes = R.mipmap.bind_result_success_icon;
                    }

                    // The app name is drawn in the main colour at size 16 and the status message
                    // below it in the secondary colour at size 12. A status message M is shown as
                    // "(M)".
                    mScheduleLayout.addItem(iconRes,
                            result.getAppName(),
                            R.color.text_main_color,
                            16,
                            "(" + result.getBindStatusMsg() + ")",
                            R.color.text_second_color,
                            12);
                }
            }
        }

    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // The order result arrives as a parcelable under the key "intent_order_result".
        mBindResult = (OrderFinalResultEntity) getIntent().getParcelableExtra("intent_order_result");
        if (mBindResult == null) {
            finish();
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.bind_result_activity);
        setTitle(R.string.bind_result_toolbar_text);

        mTitleView = (TextView) findViewById(R.id.bind_result_title_tv);
        mNameView = (TextView) findViewById(R.id.bind_result_name_tv);
        mScheduleLayout = (ScheduleLayout) findViewById(R.id.bind_result_detail_layout);
        mActionBtn = (TextView) findViewById(R.id.bind_result_back_btn);
        mActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mFooterTipView = (TextView) findViewById(R.id.bind_result_footer_tip_tv);
        mFooterView = findViewById(R.id.bind_result_footer);
        // The footer starts hidden and only the failure branch of initData makes it visible.
        mFooterView.setVisibility(View.GONE);
        TextView onlineTv = (TextView) mFooterView.findViewById(R.id.bind_result_online_consult_tv);
        onlineTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowUtils.openFeedback(BindResultActivity.this);
                // Each consult option logs its own analytics event, "exception_online" here and
                // "exception_qq" for QQ.
                AnalyticsHelper.trackEvent(BindResultActivity.this, "exception_online");
            }
        });
        TextView qqTv = (TextView) mFooterView.findViewById(R.id.bind_result_qq_consult_tv);
        qqTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy the QQ consultation number to the clipboard
                AppUtils.copyToClipboard(BindResultActivity.this, FlowUtils.loadConfig(BindResultActivity.this).getClientQQGroup() + "");

                // The toast confirms the copy. Appending an empty string turns the configured
                // group value into text whatever its type.
                CN21Toast.showToast(BindResultActivity.this, BindResultActivity.this.getResources().getString(R.string.share_copy_message));
                AnalyticsHelper.trackEvent(BindResultActivity.this, "exception_qq");
            }
        });
    }

}
