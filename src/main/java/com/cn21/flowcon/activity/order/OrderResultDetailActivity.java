/*
 * Lists the per-app bind results of an order, which OrderResultActivity passes under
 * "intent_order_result". initView inflates the layout and finds its views. initVariable reads the
 * result and attaches a BindResultAdapter to mListView, so it needs initView to have run first.
 * initData writes the success-count tip, shows the package name with an icon, and shows consult
 * buttons only when the order was not fully handled.
 */
package com.cn21.flowcon.activity.order;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.adapter.BindResultAdapter;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.ShareHelper;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.OrderFinalResultEntity;

public class OrderResultDetailActivity extends FCBaseActivity {
    private OrderFinalResultEntity mOrderFinalResult;
    /**
     * Footer with the consult buttons; it is only made visible by initHelpFooter.
     */
    private View mHelpLayout;
    private ListView mListView;
    private BindResultAdapter mAdapter;
    private TextView mInfoView;
    private TextView mMemoView;

    @Override
    protected void initView() {
        setContentView(R.layout.order_result_detail_activity);
        setTitle(getString(R.string.order_result_detail_toolbar_text));
        mHelpLayout = findViewById(R.id.order_result_help_layout);
        mListView = (ListView) findViewById(R.id.result_detail_lv);
        mInfoView = (TextView) findViewById(R.id.result_package_info_tv);
        mMemoView = (TextView) findViewById(R.id.result_package_tip_tv);
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        mOrderFinalResult = getIntent().getParcelableExtra("intent_order_result");
        if (mOrderFinalResult == null) {
            finish();
        } else {
            mAdapter = new BindResultAdapter(this);
            // The adapter receives the bind list as returned by the result, which may be null.
            mAdapter.setData(mOrderFinalResult.getBindResultList());
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void initData() {

        // Type 1 uses the order wording and any other type the bind wording; both are formatted
        // with the success count.
        if (mOrderFinalResult.getType() == 1) {
            mMemoView.setText(getString(R.string.order_result_right_tip_text, mOrderFinalResult.getSuccessCount()));
        } else {
            mMemoView.setText(getString(R.string.bind_result_right_tip_text, mOrderFinalResult.getSuccessCount()));
        }

        if(mOrderFinalResult.getChosenPackage() != null){
            FlowPackageEntity fp = mOrderFinalResult.getChosenPackage();
            // Type 2 packages use a fixed icon. Otherwise, a package binding exactly one app shows
            // that app's icon, and a null list, an empty list or several apps show the multi-app
            // icon.
            if (fp.getType() == 2) {
                mInfoView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.flow_lazy_logo_icon), null, null, null);
            } else {
                if(fp.getBindAppList() != null && 1 == fp.getBindAppList().size()){
                    mInfoView.setCompoundDrawablesWithIntrinsicBounds(fp.getBindAppList().get(0).getIcon(this), null, null, null);
                }
                else{
                    mInfoView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.flow_multi_logo_icon), null, null, null);
                }
            }

            mInfoView.setText(fp.getShowName());
        }
        initHelpFooter();
    }

    private void initHelpFooter() {
        // The footer only becomes visible when the order was not handled successfully; otherwise
        // it keeps the layout's visibility.
        if (!mOrderFinalResult.isHandleSuccess()) {
            mHelpLayout.setVisibility(View.VISIBLE);
            TextView onlineConsultTv = (TextView) mHelpLayout.findViewById(R.id.order_detail_online_consult_tv);

            onlineConsultTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlowUtils.openFeedback(OrderResultDetailActivity.this);
                    AnalyticsHelper.trackEvent(OrderResultDetailActivity.this, "exception_online");
                }
            });

            TextView qqConsultTv = (TextView) mHelpLayout.findViewById(R.id.order_detail_qq_consult_tv);
            qqConsultTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!ShareHelper.openQqScan(OrderResultDetailActivity.this)){
                        showToast(getString(R.string.qq_uninstalled), Toast.LENGTH_LONG);
                    }
                    // The event is tracked after the attempt, whether or not QQ opened.
                    AnalyticsHelper.trackEvent(OrderResultDetailActivity.this, "exception_qq");
                }
            });
        }
    }
}
