/*
 * Shows the details of one ordered package taken from the launching intent and lets the user
 * choose which installed apps to bind to it, then sends the binding. ArrangeBindTask loads the
 * bindable apps; its result is stored in mResult, fills the list adapter and seeds mChosenAppList
 * with the apps already bound. Taps on the list and on the icon strip both edit mChosenAppList,
 * and the icon layout and adapter are refreshed to match. The bind button checks the selection,
 * asks for confirmation and sends the list through PackageBindRequest, which opens
 * BindResultActivity on success. initVariable uses mAppListView, so initView must already have run
 * by then.
 */
package com.cn21.flowcon.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.order.NotSupportAppActivity;
import com.cn21.flowcon.adapter.BindableAppAdapter;
import com.cn21.flowcon.callback.ResultCallback;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.net.PackageBindRequest;
import com.cn21.flowcon.task.ArrangeBindTask;
import com.cn21.flowcon.ui.AppIconsLayout;
import com.cn21.flowcon.ui.ConfirmDialogHelper;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.flowcon.util.ConfigLoader;
import com.cn21.flowcon.util.ErrorReporter;
import com.cn21.flowcon.util.EventTracker;
import com.cn21.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class PackageToOrderBindActivity extends FCBaseActivity {

    /**
     * The order being bound, read from the "intent_ordered" extra; the activity finishes when it
     * is absent.
     */
    private OrderPackageEntity mChosenOrder;
    /**
     * Apps currently picked for binding, shared by the list, the icon strip and the bind request;
     * stays null until the first successful list result.
     */
    private List<LocalAppEntity> mChosenAppList;

    private TextView mPackageView;
    private TextView mBalanceView;
    private TextView mChangeTimesView;
    private TextView mMaxNumView;
    private TextView mStatusView;
    private AppIconsLayout mAppsLayout;
    private FCSwipeRefreshLayout mRefreshLayout;
    private ListView mAppListView;
    private FCShadeView mShadeView;
    private BindableAppAdapter mAppAdapter;
    private TextView mActionView;
    private View mListHeader;
    private TextView mNotSupportFooter;

    /**
     * Latest list-loading result, or null after a failed load; checkDataEmpty, checkBindAble and
     * the footer logic all read it.
     */
    private ArrangeBindTask.ArrangeBindResult mResult;

    private PackageBindRequest mBindRequest;
    /**
     * Replaced on every refresh, so onDestroy cancels only the most recent task.
     */
    private ArrangeBindTask mArrangeBindTask;

    /**
     * Resends the bind with the current selection once login returns RESULT_OK; any other result
     * code drops the attempt.
     */
    @Override
    protected void handleRequestLogin(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            requestBind();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both helpers are created lazily, so either may still be null when the screen closes
        // early.
        if (mArrangeBindTask != null) {
            mArrangeBindTask.cancelTask();
        }
        if (mBindRequest != null) {
            mBindRequest.cancel();
        }
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // When the extra is missing, finish() runs and no adapter or bind request is created.
        mChosenOrder = getIntent().getParcelableExtra("intent_ordered");
        if (mChosenOrder == null) {
            finish();
        } else {
            mAppAdapter = new BindableAppAdapter(this);
            mAppListView.setAdapter(mAppAdapter);
            // Success hides the loading toast and opens the result screen; failure is reported,
            // the toast is hidden and the server message is shown.
            mBindRequest = new PackageBindRequest(this) {
                @Override
                public void onSuccess(OrderFinalResultEntity resultEntity) {
                    PackageToOrderBindActivity.this.hideLoadingToast();
                    PackageToOrderBindActivity.this.gotoBindResult(resultEntity);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    ErrorReporter.report("流量包绑定失败", errorCode, errorMessage);
                    PackageToOrderBindActivity.this.hideLoadingToast();
                    PackageToOrderBindActivity.this.showToast(errorMessage);
                }
            };
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.package_to_bind_activity);
        setTitle(R.string.bind_toolbar_text);

        mPackageView = (TextView) findViewById(R.id.package_to_bind_name_tv);
        mBalanceView = (TextView) findViewById(R.id.package_to_bind_balance_tv);
        mChangeTimesView = (TextView) findViewById(R.id.package_to_bind_times_tv);
        mMaxNumView = (TextView) findViewById(R.id.package_to_bind_maxnum_tv);
        mStatusView = (TextView) findViewById(R.id.package_to_bind_status_tv);
        mAppsLayout = (AppIconsLayout) findViewById(R.id.package_to_bind_chosen_layout);
        // Tapping an icon in the chosen strip deselects that app, matched by package name, and
        // removes it from the strip.
        mAppsLayout.setOnAppIconsActionListener(new AppIconsLayout.OnAppIconsActionListener() {
            @Override
            public void onAppClick(LocalAppEntity appEntity) {
                for (LocalAppEntity curApp : mChosenAppList) {
                    if (curApp.getPackageName().equals(appEntity.getPackageName())) {
                        curApp.setChosen(false);
                        // Removing inside the for-each is only safe because of the break right
                        // after, which stops iteration before the iterator is used again.
                        mChosenAppList.remove(curApp);
                        break;
                    }
                }
                mAppsLayout.removeApp(appEntity);
                // Redraws the list rows so the deselected app no longer shows as chosen.
                mAppAdapter.notifyDataSetChanged();
            }
        });
        mListHeader = findViewById(R.id.package_to_bind_title_tv);
        mRefreshLayout = (FCSwipeRefreshLayout) findViewById(R.id.package_to_bind_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
        mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestBindableAppList();
            }
        });
        mAppListView = (ListView) mRefreshLayout.findViewById(R.id.package_to_bind_apps_lv);
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's view holder carries both the server record (appInfo) and the local
                // app; footer taps have no holder and are ignored.
                BindableAppAdapter.BindableAppViewHolder holder = (BindableAppAdapter.BindableAppViewHolder) view.getTag();
                if (holder != null) {
                    // Order statuses 3, 2 and 1 each block the tap with their own hint; any other
                    // status toggles the app.
                    if (holder.appInfo.getOrderStatus() == 3) {
                        showConfirm(getString(R.string.bind_package_ordered_cant_hint_text), null);
                    } else if (holder.appInfo.getOrderStatus() == 2) {
                        showConfirm(getString(R.string.bind_package_ordering_cant_hint_text), null);
                    } else if (holder.appInfo.getOrderStatus() == 1) {
                        showConfirm(getString(R.string.bind_package_nopay_cant_hint_text), null);
                    } else {
                        boolean isChosen = !holder.localApp.isChosen();
                        // The chosen flag is flipped only when doChooseAction accepts the change,
                        // so a refused pick at the limit leaves the row untouched.
                        if (doChooseAction(isChosen, holder.localApp)) {
                            holder.localApp.setChosen(isChosen);
                            mAppAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        mActionView = (TextView) findViewById(R.id.package_to_bind_action_tv);
        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBindConfirm();
            }
        });
        mShadeView = (FCShadeView) findViewById(R.id.package_to_bind_shade_sv);
        // Tapping the shade status view, such as an error or empty screen, reloads the list.
        mShadeView.setCallback(new FCShadeView.StatusCallback() {
            @Override
            public void onStatusClick(int shadeStatus) {
                requestBindableAppList();
            }
        });
        // Footer is built in code at 48dp high and added as a non-selectable list footer;
        // setPageStatus toggles its visibility.
        mNotSupportFooter = new TextView(this);
        mNotSupportFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UIUtil.dp2px(getResources(), 48)));
        mNotSupportFooter.setGravity(Gravity.CENTER);
        mNotSupportFooter.setTextSize(12);
        mNotSupportFooter.setTextColor(getResources().getColor(R.color.text_second_color));
        mNotSupportFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the footer opens the not-supported list and records the
                // event, apart from the clickable span inside the text.
                gotoNotSupport();
                EventTracker.trackEvent(PackageToOrderBindActivity.this, "bind_checkforbidlist");
            }
        });
        setNotSupportFooterText(mNotSupportFooter);
        mAppListView.addFooterView(mNotSupportFooter, null, false);
    }

    @Override
    protected void initData() {
        // Type 2 orders display their show name, all others their plain name; showBindConfirm uses
        // the same rule.
        if (mChosenOrder.getType() == 2) {
            mPackageView.setText(mChosenOrder.getShowName());
        } else {
            mPackageView.setText(mChosenOrder.getName());
        }
        mBalanceView.setText(getString(R.string.package_to_bind_balance_text,
                mChosenOrder.getFlowBalanceString(), mChosenOrder.getPackageSizeString()));
        mChangeTimesView.setText(getString(R.string.order_package_rebind_text,
                mChosenOrder.getRemainChangeTimes()));
        mStatusView.setText(ConfigLoader.getOrderStatusText(this, mChosenOrder.getOrderStatus(), mChosenOrder.getEndTime()));
        mMaxNumView.setText(getString(R.string.package_to_bind_max_num_text,
                mChosenOrder.getMaxBindNums()));
        // Sizes the icon strip to the order's maximum bind count before any app is added.
        mAppsLayout.setNoneApps(mChosenOrder.getMaxBindNums());
        requestBindableAppList();
    }

    /**
     * Rebuilds the icon strip from scratch so it matches mChosenAppList exactly after a reload.
     */
    private void initAppChoseLayout() {
        mAppsLayout.clearApps();
        for (LocalAppEntity localApp : mChosenAppList) {
            mAppsLayout.addApp(localApp);
        }
    }

    private void requestBindableAppList() {
        // Enters the loading state before the task starts; on first load mResult is null, so the
        // shade view shows it instead of the swipe spinner.
        setPageStatus(1);
        mArrangeBindTask = new ArrangeBindTask(this, mChosenOrder,
                new ResultCallback<ArrangeBindTask.ArrangeBindResult>() {
                    @Override
                    public void onResult(ArrangeBindTask.ArrangeBindResult arrangeBindResult, String errorMessage) {
                        onOptionalResult(arrangeBindResult, errorMessage);
                    }

                    // Cancellation is ignored; the page keeps whatever status it had.
                    @Override
                    public void onCancel() {

                    }

                });
        mArrangeBindTask.execute();
    }

    /**
     * Returns whether the change was applied. Deselecting always succeeds and removes the first
     * entry with the same package name. Selecting succeeds only below the limit: with a maximum of
     * 2 and two apps chosen, a third pick returns false and nothing changes.
     */
    private boolean doChooseAction(boolean isToChoose, LocalAppEntity appEntity) {
        if (!isToChoose) {
            mAppsLayout.removeApp(appEntity);
            for (LocalAppEntity curLocal : mChosenAppList) {
                if (curLocal.getPackageName().equals(appEntity.getPackageName())) {
                    mChosenAppList.remove(curLocal);
                    break;
                }
            }
        } else {
            if (mChosenAppList.size() < mChosenOrder.getMaxBindNums()) {
                mChosenAppList.add(appEntity);
                mAppsLayout.addApp(appEntity);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false and shows a toast when nothing is chosen, or when the choice matches what is
     * already bound; otherwise true.
     */
    private boolean checkBindAble() {
        if (mChosenAppList == null || mChosenAppList.isEmpty()) {
            showToast(getString(R.string.package_to_bind_nochoose_text));
        } else if (mResult != null && mResult.boundApps != null && !mResult.boundApps.isEmpty()
                && !TextUtils.isEmpty(mResult.boundPackages)) {
            // Counts chosen apps whose package name is not found in boundPackages. String.contains
            // makes this a substring test on that text. With two apps chosen, both found and two
            // bound apps, sameCount is 0 and the sizes match, so the unchanged selection is
            // refused.
            int sameCount = mChosenAppList.size();
            for (LocalAppEntity chose : mChosenAppList) {
                if (chose.getPackageName() != null && mResult.boundPackages.contains(chose.getPackageName())) {
                    sameCount -= 1;
                }
            }
            if (sameCount == 0 && mResult.boundApps.size() == mChosenAppList.size()) {
                showToast(getString(R.string.package_to_bind_nosame_text));
            } else {
                return true;
            }
        } else {
            // Without an earlier binding, any non-empty choice is accepted.
            return true;
        }
        return false;
    }

    private void showBindConfirm() {
        if (checkBindAble()) {
            // Joins the app names with "、", for example "A、B、", then drops the last separator to
            // give "A、B".
            StringBuilder allAppString = new StringBuilder();
            for (LocalAppEntity localApp : mChosenAppList) {
                allAppString.append(localApp.getAppName()).append("、");
            }
            if (allAppString.length() > 0) {
                allAppString.deleteCharAt(allAppString.length() - 1);
            }
            // One app uses the single-app wording, several use the plural wording; both receive
            // the package name and the joined app names.
            String confirm = mChosenAppList.size() == 1
                    ? getString(R.string.package_to_bind_confirm_text, (mChosenOrder.getType() == 2) ? mChosenOrder.getShowName() : mChosenOrder.getName(), allAppString.toString())
                    : getString(R.string.package_to_bind_multi_confirm_text, (mChosenOrder.getType() == 2) ? mChosenOrder.getShowName() : mChosenOrder.getName(), allAppString.toString());
            showConfirm(confirm, getString(R.string.package_to_bind_cancel_text),
                    getString(R.string.package_to_bind_yes_text), new ConfirmDialogHelper.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            EventTracker.trackEvent(PackageToOrderBindActivity.this, "bind_submit");
                            requestBind();
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
        }
    }

    /**
     * Sends a copy of the selection as an array, so later edits to mChosenAppList do not change
     * this request.
     */
    private void requestBind() {
        showLoadingToast();
        mBindRequest.bind(mChosenOrder, mChosenAppList.toArray(new LocalAppEntity[mChosenAppList.size()]));
    }

    /**
     * Types seen here are 0 after a successful load, 1 while loading, 2 and 3 on errors and 6 when
     * the package is not supported. With no data, the status goes to the shade view and swiping is
     * disabled; with data, only the swipe layout reflects it.
     */
    private void setPageStatus(int type) {
        if (checkDataEmpty()) {
            // A successful load with nothing to show becomes status 4, which shares the empty-list
            // picture and text with status 5.
            if (type == 0) type = 4;
            mShadeView.setStatus(type);
            if (type == 5 || type == 4) {
                mShadeView.setStatusContent(R.mipmap.status_empty_list, null, getString(R.string.package_to_bind_empty_text));
            } else if (type == 6) {
                mShadeView.setStatusContent(R.mipmap.optional_app_not_support_status, null, getString(R.string.optional_package_not_support_text));
            }
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.setEnabled(false);
            mListHeader.setVisibility(View.GONE);
        } else {
            // During loading with existing data, swipe is disabled so a second refresh cannot
            // start while the spinner runs.
            if (type == 1) {
                mRefreshLayout.setEnabled(false);
                mRefreshLayout.setRefreshing(true);
            } else {
                mRefreshLayout.setEnabled(true);
                if (type == 0) {
                    // Only a successful load calls setRefreshSuccess; errors merely stop the
                    // spinner and keep the old rows.
                    mRefreshLayout.setRefreshSuccess();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
            }
            mShadeView.setStatus(0);
            mListHeader.setVisibility(View.VISIBLE);
        }
        // Runs after every status change because mResult may have switched between having and
        // lacking not-supported apps.
        checkNotSupportFooterShow();
    }

    /**
     * Stores the result before choosing a status, because setPageStatus reads mResult through
     * checkDataEmpty.
     */
    private void onOptionalResult(ArrangeBindTask.ArrangeBindResult result, String errorMessage) {
        mResult = result;
        if (result == null) {
            showToast(errorMessage);
            setPageStatus(3);
        } else if (result.code == 10000) {
            if (mChosenAppList == null) {
                mChosenAppList = new ArrayList<>();
            } else {
                mChosenAppList.clear();
            }
            if (result.boundApps != null) {
                mChosenAppList.addAll(result.boundApps);
            }
            mAppAdapter.setData(result.appList);
            initAppChoseLayout();
            setPageStatus(0);
        } else if (result.code == 10006) {
            setPageStatus(6);
        } else if (result.code == -2) {
            showToast(errorMessage);
            setPageStatus(2);
        } else {
            showToast(errorMessage);
            setPageStatus(3);
        }
    }

    /**
     * A null result counts as empty; so does an empty adapter, unless not-supported apps exist,
     * because the footer pointing to them is then still worth showing.
     */
    private boolean checkDataEmpty() {
        return mResult == null || (mAppAdapter.getCount() == 0 && !mResult.hasNotSupport);
    }

    private void checkNotSupportFooterShow() {
        if (mResult != null && mResult.hasNotSupport) {
            mNotSupportFooter.setVisibility(View.VISIBLE);
        } else {
            mNotSupportFooter.setVisibility(View.GONE);
            // Padding is cleared while hidden, so the gone footer leaves no gap.
            mNotSupportFooter.setPadding(0, 0, 0, 0);
        }
    }

    private void gotoBindResult(OrderFinalResultEntity resultEntity) {
        Intent charge = new Intent(this, BindResultActivity.class);
        charge.putExtra("intent_order_result", resultEntity);
        startActivity(charge);
    }

    private void gotoNotSupport() {
        Intent intent = new Intent(this, NotSupportAppActivity.class);
        // Type 1 is passed to the not-supported screen as the intent_type extra.
        intent.putExtra("intent_type", 1);
        startActivity(intent);
    }

    private void setNotSupportFooterText(TextView tvFooter) {
        String text1 = getString(R.string.not_support_bind_footer_part1_text);
        String text2 = getString(R.string.not_support_footer_open_text);
        SpannableString spannableString = new SpannableString(text1 + text2);
        // Only the second text part is the link, drawn in the theme color with an underline; the
        // span starts at text1's length and ends at the combined length.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoNotSupport();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.app_theme_color));
                ds.setUnderlineText(true);
            }
        }, text1.length(), text1.length() + text2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (tvFooter != null) {
            tvFooter.setText(spannableString);
        }
    }
}
