/*
 * Shows the phone number and operator of the current user, the apps bound to a package chosen
 * earlier, and a list of flow packages that can be bought for them. The chosen package comes in
 * through the intent; initView builds the views, initVariable reads the package and prepares the
 * adapter and request, and initData fills the header and either asks the platform for packages or
 * lists the chosen package alone. A tap on a row copies the chosen package's name and bound apps
 * onto that row's package and opens PaymentActivity. The shade view shows loading, empty and error
 * states, and its retry repeats the platform request.
 */
package com.cn21.flowcon.activity.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.adapter.FlowPackageAdapter;
import com.cn21.flowcon.util.ConfigLoader;
import com.cn21.flowcon.util.ErrorReporter;
import com.cn21.flowcon.util.EventTracker;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.UserInfo;
import com.cn21.flowcon.net.FlowPackageRequest;
import com.cn21.flowcon.net.ImageLoader;
import com.cn21.flowcon.ui.AppIconsLayout;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.NotePopup;
import com.cn21.lib.util.PackageUtil;
import com.cn21.lib.util.PhoneUtil;

import java.util.ArrayList;

/**
 * 选择可购买流量包的界面(可绑定单款应用或多款应用)
 */
public class ChooseFlowPackageActivity extends FCBaseActivity {
    private Toolbar mToolbar;

    /**
     * Read from the "intent_buy_package" extra, the same key under which the package picked here
     * is passed on to PaymentActivity.
     */
    private OptionalPackageEntity mChosenPackage;
    private View mMultiLayout;
    private View mSingleLayout;
    private TextView mMobileView;
    private TextView mOperatorView;
    private FCShadeView mShadeView;
    private ListView mPackageListView;
    /**
     * Set only when the notes footer has text to show; kept so that onDestroy can close it.
     */
    private NotePopup mUserNotePopup;    // 流量包说明的Popup
    private FlowPackageAdapter mPackageAdapter;
    private FlowPackageRequest mRequest;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a popup that is still showing is dismissed, so none stays attached to this
        // activity's window after it is destroyed.
        if (mUserNotePopup != null && mUserNotePopup.isShowing()) {
            mUserNotePopup.dismiss();
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.flow_package_list_activity);

        mToolbar = (Toolbar) findViewById(R.id.base_toolbar_id);
        setTitle(R.string.optional_package_toolbar_text);

        mSingleLayout = findViewById(R.id.flow_package_bind_single_layout);
        mMultiLayout = findViewById(R.id.flow_package_bind_multi_layout);
        mMobileView = (TextView) findViewById(R.id.optional_package_mobile_tv);
        mOperatorView = (TextView) findViewById(R.id.optional_package_operator_tv);
        mPackageListView = (ListView) findViewById(R.id.optional_package_content_lv);
        // The adapter is attached only once there is data, so clicks reach this listener only
        // after a list is shown.
        mPackageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlowPackageAdapter.ViewHolder viewHolder =(FlowPackageAdapter.ViewHolder) view.getTag();
                // Rows without a ViewHolder tag are skipped, so nothing is opened and no event is
                // sent for them.
                if (viewHolder != null) {
                    gotoPayment(viewHolder.flowPackage);
                    EventTracker.onEvent(mFCContext, "Order_order");
                }
            }
        });
        mShadeView = (FCShadeView) findViewById(R.id.optional_package_shade_sv);
        mShadeView.setCallback(new FCShadeView.StatusCallback() {
            @Override
            public void onRetry(int status) {
                requestPlatform();
            }
        });

        final View footer = LayoutInflater.from(this).inflate(R.layout.flow_package_list_footer, null);
        footer.findViewById(R.id.optional_package_notes_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The config is loaded again on every tap, so the note shown is whatever the
                    // loader returns at that moment.
                    AppConfig config = ConfigLoader.load((Context) ChooseFlowPackageActivity.this);
                    if (!TextUtils.isEmpty(config.getPackageNote())) {
                        // Each tap builds a new popup and replaces the reference that onDestroy
                        // closes.
                        mUserNotePopup = new NotePopup(ChooseFlowPackageActivity.this,
                                getString(R.string.optional_note_title_text), config.getPackageNote());
                        mUserNotePopup.setSimpleMode(true);
                        mUserNotePopup.showAsDropDown(mToolbar);
                    } else {
                        showToast(getString(R.string.optional_note_none_warning_text));
                    }
                    // The event is sent whether or not a note was found; it is skipped only if
                    // something above throws.
                    EventTracker.onEvent(ChooseFlowPackageActivity.this, "Order_notice");
                } catch (Exception e) {
                    PhoneUtil.printException(e);
                }
            }
        });
        // The footer is added here, before any setAdapter call in initData or onSuccess.
        mPackageListView.addFooterView(footer);
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        mChosenPackage = getIntent().getParcelableExtra("intent_buy_package");

        mPackageAdapter = new FlowPackageAdapter(this);

        // The callbacks switch the shade view's status. A filled list gets status 0 and is handed
        // to the adapter, and status 4 comes with custom image and text.
        mRequest = new FlowPackageRequest(this) {
            @Override
            public void onSuccess(ArrayList<FlowPackageEntity> list) {
                // A null result and an empty list are treated the same way, as an empty state with
                // its own image and message.
                if (list == null || list.isEmpty()) {
                    mShadeView.setStatus(4);
                    mShadeView.showStatusContent(R.mipmap.status_empty_list, null,
                            ChooseFlowPackageActivity.this.getString(R.string.choose_package_null_text));
                } else {
                    mShadeView.setStatus(0);
                    // The adapter is set before its data is filled, so the list draws the new rows
                    // once the data is set.
                    mPackageListView.setAdapter(mPackageAdapter);
                    mPackageAdapter.setData(list);
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                // The failure is logged first, and the code then chooses the state.
                ErrorReporter.logError("请求可选购流量包列表失败", code, errMsg);
                if (code == -2) {
                    mShadeView.setStatus(2);
                } else if (code == 10006) {
                    mShadeView.setStatus(4);
                    mShadeView.showStatusContent(R.mipmap.optional_app_not_support_status, null, errMsg);
                } else {
                    mShadeView.setStatus(3);
                }
            }
        };
    }

    @Override
    protected void initData() {
        UserInfo userInfo = mFCContext.getUserInfo();
        // A missing user shows the same placeholder text for both number and operator. Otherwise
        // the operator name is followed by its formatted detail.
        String operator = userInfo == null ? "未知" :
                userInfo.getOperator() + ErrorReporter.formatOperatorDetail(userInfo.getOperatorDetail());
        String number = userInfo == null ? "未知" : userInfo.getMobile();

        // 填充用户的手机号，以及运营商信息
        mMobileView.setText(number);
        mOperatorView.setText(operator);

        // 展示选择的应用信息
        if (mChosenPackage.getBindAppList() != null && !mChosenPackage.getBindAppList().isEmpty()) {
            // 只绑定了一款应用
            if (mChosenPackage.getBindAppList().size() == 1) {
                mSingleLayout.setVisibility(View.VISIBLE);
                mMultiLayout.setVisibility(View.GONE);
                TextView packageNameView = (TextView) mSingleLayout.findViewById(R.id.chosen_app_name_tv);
                packageNameView.setText(mChosenPackage.getShowName());

                ImageView appIconView = (ImageView) mSingleLayout.findViewById(R.id.chosen_app_icon_iv);
                // With exactly one bound app, index 0 is that app.
                LocalAppEntity localApp = mChosenPackage.getBindAppList().get(0);
                // 更新应用图标
                if (!PackageUtil.isInstalled(this, localApp.getPackageName())) {
                    ImageLoader.getInstance(this).display(localApp.getIconUrl(), appIconView,
                            R.mipmap.local_app_default_icon, R.mipmap.local_app_default_icon);
                } else {
                    // 直接使用本地提取的APP图标
                    appIconView.setImageDrawable(localApp.loadIcon(mFCContext));
                }
            } else { // 绑定了多款应用
                mSingleLayout.setVisibility(View.GONE);
                mMultiLayout.setVisibility(View.VISIBLE);
                TextView packageNameView = (TextView) mMultiLayout.findViewById(R.id.chosen_package_name_tv);
                packageNameView.setText(mChosenPackage.getShowName());
                AppIconsLayout appLayout = (AppIconsLayout) mMultiLayout.findViewById(R.id.chosen_apps_layout_ail);
                // Every bound app is added to the icon layout, in list order.
                for (LocalAppEntity localApp : mChosenPackage.getBindAppList()) {
                    appLayout.addApp(localApp);
                }
            }
        } else { // 没有绑定应用
            mSingleLayout.setVisibility(View.GONE);
            mMultiLayout.setVisibility(View.GONE);
        }

        // 类型不为2时，向平台发起请求，根据绑定的应用获取可购买的流量包
        // 类型为2时，直接购买所选的包本身，不需要向平台发请求
        if (mChosenPackage.getType() != 2) {
            requestPlatform();
        } else  {
            // The chosen package is listed as the only row, so a tap on it passes the same object
            // on to payment.
            ArrayList<FlowPackageEntity> list = new ArrayList<>(1);
            list.add(mChosenPackage);
            mShadeView.setStatus(0);
            mPackageListView.setAdapter(mPackageAdapter);
            mPackageAdapter.setData(list);
        }
    }

    private void requestPlatform() {
        // The status is set to 1 before the request is sent, and the request's callbacks replace
        // it when a result arrives.
        mShadeView.setStatus(1);
        // The array is sized to the list, so toArray fills it in place. A package with three bound
        // apps sends an array of three.
        mRequest.request(mChosenPackage.getBindAppList().toArray(
                new LocalAppEntity[mChosenPackage.getBindAppList().size()]));
    }

    private void gotoPayment(FlowPackageEntity flowPackage) {
        // Nothing happens if either package is missing.
        if (flowPackage != null && mChosenPackage != null) {
            // These setters change the row's own entity, so the package shown in the list also
            // carries the chosen name and bound apps afterwards.
            flowPackage.setShowName(mChosenPackage.getShowName());
            flowPackage.setBindApps(mChosenPackage.getBindApps());
            flowPackage.setBindAppNames(mChosenPackage.getBindAppNames());
            flowPackage.setBindAppList(mChosenPackage.getBindAppList());

            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("intent_buy_package", flowPackage);
            // The raw cast needs the bound app list to be an ArrayList at runtime. Any other List
            // type fails here with a ClassCastException.
            intent.putParcelableArrayListExtra("intent_local_apps", (ArrayList) mChosenPackage.getBindAppList());
            startActivity(intent);
        }
    }
}
