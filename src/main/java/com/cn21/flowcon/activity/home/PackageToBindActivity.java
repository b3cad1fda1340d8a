/*
 * Lets the user choose which local apps to bind to the order package passed in the launching
 * intent, then submits that choice. initData fills in the package details and starts a
 * BindableAppLoadTask. Its result is stored in mResult and split into already-bound, available and
 * hint apps, shown across two logo layouts. Taps move apps between the layouts by editing
 * mResult.boundApps in place, and that same list is what the bind request sends. The bind button
 * checks the selection against the current binding, asks for confirmation, then sends
 * BindAppRequest; a success opens BindResultActivity. mRequesting and mPlatformCode decide what
 * the shade view shows, through updatePageStatus.
 */
package com.cn21.flowcon.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.order.NotSupportAppActivity;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.net.BindAppRequest;
import com.cn21.flowcon.task.BindableAppLoadTask;
import com.cn21.flowcon.ui.FCAppLogoLayout;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;

/**
 * 流量包绑定首页
 */
public class PackageToBindActivity extends FCBaseActivity {
    private TextView mPackageView, mBalanceView, mChangeTimesView, mChosenNumTv,
            mStatusView, mActionView, mNotSupportFooter;
    private FCAppLogoLayout mChosenAppLayout, mOptionalAppLayout;
    private FCShadeView mShadeView;

    /**
     * Read from the "intent_ordered" extra; when it is null, initData closes the screen before
     * anything reads it.
     */
    private OrderPackageEntity mChosenOrder;
    /**
     * Created in initVariable and cancelled in onDestroy.
     */
    private BindAppRequest mBindRequest;
    private BindableAppLoadTask mArrangeBindTask;
    /**
     * Latest result of the bindable-app load, null until the first load completes; its boundApps
     * list is the live selection that taps change and requestBind submits.
     */
    private BindableAppLoadTask.BindResult mResult;
    /**
     * True while a load task is running, so that requestBindableAppList never starts a second one;
     * it is cleared on completion or cancellation.
     */
    private boolean mRequesting = false;
    /**
     * Result code of the last load: 10000 hides the shade, 10006 shows the unsupported status, -2
     * shows a network error and any other value a platform error.
     */
    private int mPlatformCode = 10000;


    /**
     * After a login returns RESULT_OK the bind is sent again; any other result drops it.
     * requestBind reads mResult.boundApps, so a load must already have completed.
     */
    @Override
    protected void handleRequestLogin(int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            requestBind();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending work is cancelled here so its callbacks do not run against a destroyed screen.
        if(mArrangeBindTask != null) {
            mArrangeBindTask.cancelTask();
        }
        if(mBindRequest != null) {
            mBindRequest.cancel();
        }
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        mChosenOrder = getIntent().getParcelableExtra("intent_ordered");
        // Both callbacks hide the loading toast that requestBind showed. A success opens the
        // result screen; an error is logged and its message shown.
        mBindRequest = new BindAppRequest(this) {
            @Override
            public void onResult(OrderFinalResultEntity bindResult) {
                hideLoadingToast();
                gotoBindResult(bindResult);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("流量包绑定失败", errorCode, errorMessage);
                hideLoadingToast();
                showToast(errorMessage);
            }
        };
    }


    @Override
    protected void initView() {
        setContentView(R.layout.package_to_bind_activity);
        setTitle(R.string.bind_toolbar_text);
        mPackageView = findViewById(R.id.package_to_bind_name_tv);
        mBalanceView = findViewById(R.id.package_to_bind_balance_tv);
        mChangeTimesView = findViewById(R.id.package_to_bind_times_tv);
        mChosenNumTv = findViewById(R.id.package_to_bind_chosen_num_tv);
        mStatusView = findViewById(R.id.package_to_bind_status_tv);
        mChosenAppLayout = findViewById(R.id.package_is_chosen_layout);
        mOptionalAppLayout = findViewById(R.id.package_to_choose_layout);



        // Tapping a chosen app removes it from the selection and marks it as state 3 (selectable)
        // in the optional layout, then updates the chosen-count text against the package's
        // maximum.
        mChosenAppLayout.setOnAppLogoActionListener(new FCAppLogoLayout.OnAppLogoActionListener() {
            @Override
            public void onItemClick(FCAppLogoLayout.LogoItem data) {
                if(data != null) {
                    mResult.boundApps.remove(data.app);
                    mChosenAppLayout.removeApp(data.app);
                    mOptionalAppLayout.setAppState(data.app, 3);
                    mChosenNumTv.setText(getString(R.string.package_to_bind_chosen_num_text,
                            mResult.boundApps.size(), mChosenOrder.getMaxBindNums()));
                }
            }
        });
        // Optional-layout taps act on the item state: 3 selects the app if there is room, 2
        // deselects an app that is already chosen, and 4 only shows the app's memo.
        mOptionalAppLayout.setOnAppLogoActionListener(new FCAppLogoLayout.OnAppLogoActionListener() {
            @Override
            public void onItemClick(FCAppLogoLayout.LogoItem data) {
                if(data != null) {
                    if(data.type == 3) {
                        // The cap is the package maximum: with a maximum of 3 and three apps
                        // chosen, tapping a state-3 app does nothing.
                        if(mResult.boundApps.size() < mChosenOrder.getMaxBindNums()) {
                            mOptionalAppLayout.setAppState(data.app, 2);
                            mChosenAppLayout.addApps(1, new LocalAppEntity[]{data.app});
                            mResult.boundApps.add(data.app);
                            mChosenNumTv.setText(getString(R.string.package_to_bind_chosen_num_text,
                                    mResult.boundApps.size(), mChosenOrder.getMaxBindNums()));
                        }
                    } else if(data.type == 2) {
                        mChosenAppLayout.removeApp(data.app);
                        mResult.boundApps.remove(data.app);
                        mOptionalAppLayout.setAppState(data.app, 3);
                        mChosenNumTv.setText(getString(R.string.package_to_bind_chosen_num_text,
                                mResult.boundApps.size(), mChosenOrder.getMaxBindNums()));
                    } else if(data.type == 4) {
                        // Hint apps with an empty memo produce no dialog.
                        if(!TextUtils.isEmpty(data.app.getMemo())) {
                            showConfirm(data.app.getMemo(), null);
                        }
                    }
                }
            }
        });
        mActionView = findViewById(R.id.package_to_bind_action_tv);
        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBindConfirm();
            }
        });
        mShadeView = findViewById(R.id.package_to_bind_shade_sv);
        mNotSupportFooter = findViewById(R.id.package_to_bind_not_support_tv);
        mNotSupportFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNotSupport();
                AnalyticsHelper.trackEvent(PackageToBindActivity.this, "bind_checkforbidlist");
            }
        });
        // Builds the clickable footer text; whether the footer is visible is decided later by
        // checkNotSupportFooterShow.
        setNotSupportFooterText(mNotSupportFooter);
    }

    @Override
    protected void initData() {
        // Without an order there is nothing to show, so the activity finishes and no load is
        // started.
        if(mChosenOrder == null) {
            finish();
        } else {
            // Type 2 packages show their display name, others their plain name; showBindConfirm
            // follows the same rule.
            if(mChosenOrder.getType() == 2) {
                mPackageView.setText(mChosenOrder.getShowName());
            } else {
                mPackageView.setText(mChosenOrder.getName());
            }
            mBalanceView.setText(getString(R.string.package_to_bind_balance_text, mChosenOrder.getFlowBalanceString(),
                    mChosenOrder.getPackageSizeString()));
            mChangeTimesView.setText(getString(R.string.order_package_rebind_text, mChosenOrder.getRemainChangeTimes()));
            mStatusView.setText(FlowUtils.getOrderStatusText(this, mChosenOrder.getOrderStatus(), mChosenOrder.getEndTime()));
            requestBindableAppList();
        }
    }

    /**
     * Also used by the retry buttons. Setting mRequesting before updatePageStatus makes the shade
     * show the loading state while the task runs.
     */
    private void requestBindableAppList() {
        if(!mRequesting) {
            mRequesting = true;
            updatePageStatus();
            mArrangeBindTask = new BindableAppLoadTask(this, mChosenOrder, new CompletionCallback<BindableAppLoadTask.BindResult>() {
                @Override
                public void onComplete(BindableAppLoadTask.BindResult result, String message) {
                    // The flag is cleared before onOptionalResult so that its updatePageStatus
                    // call leaves the loading state.
                    mRequesting = false;
                    onOptionalResult(result, message);
                }

                @Override
                public void onCancelled() {
                    // Cancellation clears only the flag and leaves the shade as it was.
                    mRequesting = false;
                }
            });
            mArrangeBindTask.execute();
        }
    }


    /**
     * Returns true only when a non-empty selection differs from the current binding. matchNum
     * counts chosen apps whose package name is not in bindAppIds. Example: with A and B already
     * bound, choosing A and B gives matchNum 0 and size 2, equal to the original 2, so the
     * no-change toast shows and false is returned; choosing only A gives size 1, not 2, so true. A
     * null or empty selection shows the nothing-chosen toast.
     */
    private boolean checkBindAble() {
        if(mResult != null && mResult.boundApps != null && !mResult.boundApps.isEmpty()) {
            int matchNum = mResult.boundApps.size();
            for(LocalAppEntity chosenApp: mResult.boundApps) {
                if(chosenApp.getPackageName() != null && mResult.bindAppIds.contains(chosenApp.getPackageName())) {
                    matchNum--;
                }
            }
            int originalNum;
            // An order with no bind list counts as having zero apps bound.
            if(mChosenOrder.getBindAppList() == null) {
                originalNum = 0;
            } else {
                originalNum = mChosenOrder.getBindAppList().size();
            }
            if(matchNum == 0 && mResult.boundApps.size() == originalNum) {
                showToast(getString(R.string.package_to_bind_nosame_text));
            } else {
                return true;
            }
        } else {
            showToast(getString(R.string.package_to_bind_nochoose_text));
        }
        return false;
    }

    /**
     * Joins the chosen app names with "、", picks the single- or multi-app confirm text, and shows
     * a dialog; the listener's onStart is where the submit is tracked and the bind sent.
     */
    private void showBindConfirm() {
        if(checkBindAble()) {
            StringBuilder builder = new StringBuilder();
            for(LocalAppEntity choseApp: mResult.boundApps) {
                builder.append(choseApp.getAppName()).append("、");
            }
            // For "A、B、" the trailing separator is dropped, giving "A、B".
            if(builder.length() > 0) {//去掉最后一个、
                builder.deleteCharAt(builder.length() - 1);
            }
            String s;
            if(mResult.boundApps.size() == 1) {
                s = getString(R.string.package_to_bind_confirm_text,
                        mChosenOrder.getType() == 2 ?
                                mChosenOrder.getShowName() : mChosenOrder.getName(), builder.toString());
            } else {
                s = getString(R.string.package_to_bind_multi_confirm_text,
                        mChosenOrder.getType() == 2 ?
                                mChosenOrder.getShowName() : mChosenOrder.getName(), builder.toString());
            }
            showConfirm(getString(R.string.default_dialog_title_text), s,
                    getString(R.string.package_to_bind_cancel_text), getString(R.string.package_to_bind_yes_text),
                    new LifecycleListener() {
                        @Override
                        public void onStart() {
                            AnalyticsHelper.trackEvent(PackageToBindActivity.this, "bind_submit");
                            requestBind();
                        }

                        @Override
                        public void onStop() {}

                        @Override
                        public void onDestroy() {}
                    });
        }

    }

    /**
     * Shows the loading toast that both BindAppRequest callbacks hide, then sends the selection as
     * an array.
     */
    private void requestBind() {
        showLoadingToast();
        mBindRequest.bindApps(mChosenOrder, mResult.boundApps.toArray(new LocalAppEntity[mResult.boundApps.size()]));
    }

    /**
     * Chooses the shade state from mRequesting and mPlatformCode; the -2 and generic failure
     * states get a retry button that reloads the app list. It ends by updating the footer, because
     * mResult may have changed.
     */
    private void updatePageStatus() {
        if(mRequesting) {
            mShadeView.showLoading(getString(R.string.loading_text));
        } else {
            if(mPlatformCode == 10000) {
                mShadeView.hide();
            }else if (mPlatformCode == 10006) {
                mShadeView.showStatus(R.mipmap.optional_app_not_support_status, null,
                        getString(R.string.optional_package_not_support_text));
            } else if(mPlatformCode == -2) {
                mShadeView.showStatus(R.mipmap.status_network, getResources().getString(R.string.loading_net_fail_title),
                        getResources().getString(R.string.loading_net_fail_text));
                mShadeView.setActionButton(getResources().getString(R.string.loading_retry_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestBindableAppList();
                    }
                });
            } else {
                mShadeView.showStatus(R.mipmap.status_network, getResources().getString(R.string.loading_platform_fail_title),
                        getResources().getString(R.string.loading_platform_fail_text));
                mShadeView.setActionButton(getResources().getString(R.string.loading_retry_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestBindableAppList();
                    }
                });
            }
        }
        checkNotSupportFooterShow();
    }


    /**
     * Stores the result and its code, and fills the layouts only on 10000. Bound apps go in as
     * state 2 in the optional layout and state 1 in the chosen layout, available apps as state 3
     * and hint apps as state 4. Other codes leave the lists empty and only change what
     * updatePageStatus shows.
     */
    private void onOptionalResult(BindableAppLoadTask.BindResult result, String errorMessage) {
        mResult = result;
        mPlatformCode = result.code;
        if(result.code == 10000) {
            if(result.boundApps != null) {
                // The same array feeds both layouts, so the chosen list starts with exactly the
                // apps already bound.
                LocalAppEntity[] chosenApps = result.boundApps.toArray(new LocalAppEntity[result.boundApps.size()]);
                mOptionalAppLayout.addApps(2, chosenApps);
                mChosenAppLayout.addApps(1, chosenApps);
            }
            if(result.availableApps != null) {
                LocalAppEntity[] chosenApps = result.availableApps.toArray(new LocalAppEntity[result.availableApps.size()]);
                mOptionalAppLayout.addApps(3, chosenApps);
            }
            if(result.hintApps != null) {
                LocalAppEntity[] chosenApps = result.hintApps.toArray(new LocalAppEntity[result.hintApps.size()]);
                mOptionalAppLayout.addApps(4, chosenApps);
            }
            mChosenNumTv.setText(getString(R.string.package_to_bind_chosen_num_text,
                    result.boundApps == null ? 0 : result.boundApps.size(), mChosenOrder.getMaxBindNums()));
        } else if(result.code == -2) {

        } else {
            if(result.code == -1) {

            }
        }
        // When the result is marked complete, a permission tip is shown over the content root.
        if(result.complete) {
            FlowUtils.showAppPermissionTip(findViewById(R.id.package_to_bind_content_root), this);
        }
        updatePageStatus();
    }





    /**
     * The footer shows only when the loaded result is marked saved, and stays hidden before any
     * result arrives.
     */
    private void checkNotSupportFooterShow() {
        if(mResult != null && mResult.saved) {
            mNotSupportFooter.setVisibility(View.VISIBLE);
        } else {
            mNotSupportFooter.setVisibility(View.GONE);
        }
    }

    private void gotoBindResult(OrderFinalResultEntity result) {
        Intent intent = new Intent(this, BindResultActivity.class);
        intent.putExtra("intent_order_result", result);
        startActivity(intent);
    }

    private void gotoNotSupport() {
        Intent i = new Intent(this, NotSupportAppActivity.class);
        // Type 1 tells the not-supported screen it was opened from the bind flow.
        i.putExtra("intent_type", 1);
        startActivity(i);
    }

    /**
     * Only the second part of the text is clickable and themed. For example, a 10-character part1
     * and a 4-character part2 give a span from 10 to 14. A null footer is skipped.
     */
    private void setNotSupportFooterText(TextView footer) {
        String part1 = getString(R.string.not_support_bind_footer_part1_text);
        String part2 = getString(R.string.not_support_footer_open_text);
        SpannableString notSupportString = new SpannableString(part1 + part2);
        notSupportString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoNotSupport();

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.app_theme_color));
                ds.setUnderlineText(true);
            }
        }, part1.length(), part1.length() + part2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if(footer != null) {
            footer.setText(notSupportString);
        }
    }

}
