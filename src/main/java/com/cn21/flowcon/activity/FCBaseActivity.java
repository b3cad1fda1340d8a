/*
 * Provides the common base for the app's pages. It forces portrait orientation, sends lifecycle,
 * touch and key events to analytics, and attaches a shared toolbar whose back icon calls
 * onBackPressed. Login results (request code 1) and VPN results (request code 2) go to handler
 * methods that subclasses can override. One reusable loading dialog, one snackbar and one general
 * dialog slot (mFCDialog) are shared by the prompt, confirm, material and download helpers. A
 * request made while a snackbar or dialog is showing is wrapped in a Runnable and added to a
 * single shared FIFO queue, and each dismissal replays the oldest queued task.
 */
package com.cn21.flowcon.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.ActionListener;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.ui.DownloadDialog;
import com.cn21.flowcon.ui.MaterialDialog;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.lib.activity.BaseActivity;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.cn21.lib.ui.toast.CN21ToastLoading;

import java.io.File;
import java.util.LinkedList;

/**
 * Description:一般的FC页面需要继承的Activity 包括通用的Toast、dialog等功能
 */
public abstract class FCBaseActivity extends BaseActivity {
    /**
     * 全局应用的上下文
     */
    protected FlowControlApplication mFCContext;
    /**
     * 有进度显示的加载Toast
     */
    private CN21ToastLoading.CustomLoadingDialog mLoadingDialog;
    /**
     * 通用弹窗，包括确认、下载和物料广告
     */
    private Dialog mFCDialog;
    /**
     * 提示用的SnackBar
     */
    private Snackbar mSnackbar;
    /**
     * 加载Toast最近一次显示的时间
     */
    private long mLastRecordTime;
    /**
     * 等待队列，记录用户触发的所有未展示的弹窗任务
     */
    private LinkedList<Runnable> mWaitingQueue;
    /**
     * 基础工具条
     */
    private Toolbar mActivityToolbar;
    /**
     * 标记当前是否使用动画显示Toast窗口
     */
    private boolean mUseAnimationToast = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AnalyticsHelper.trackEvent(this, "context_init");
        // Assigned before super.onCreate, so code reached through the base class during creation
        // already sees the application context.
        mFCContext = (FlowControlApplication) getApplication();
        //所有的页面强制竖屏方式显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // The result is read back through useToastAnimation, which tells the base class whether to
        // animate its toasts.
        if (SystemHelper.isBrand("XIAOMI")) {
            //小米机型不使用动画Toast
            mUseAnimationToast = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(getClass().getName() + " onDestroy");
        // With a minimum time of 0, the elapsed time is normally at least 0, so the loading dialog
        // is dismissed right away and not posted for later.
        hideLoadingToast();
        mLoadingDialog = null;
        //隐藏弹窗
        if (mFCDialog != null && mFCDialog.isShowing()) mFCDialog.dismiss();
        mFCDialog = null;

        //释放等待队列的所有任务
        if (mWaitingQueue != null) {
            // Clearing the queue drops every popup request that is still waiting, so none of them
            // is shown after the page is destroyed.
            mWaitingQueue.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackEvent(this, "context_resume");
        Logger.logDebug("FCBaseActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.trackEvent(this, "context_pause");
        Logger.logDebug("FCBaseActivity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.trackEvent(this, "context_stop");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        AnalyticsHelper.trackTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AnalyticsHelper.trackKeyDown(this, keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    public FlowControlApplication getFlowControlApplication() {
        return mFCContext;
    }

    public String getMobile() {
        // Falls back to the fixed placeholder string when there is no application reference or no
        // logged-in user.
        if (mFCContext != null) {
            LoginToken user = mFCContext.getCurrentUser();
            if (user != null) {
                return user.getPhoneId();
            }
        }
        return "未知";
    }

    public Toolbar getActivityToolbar() {
        return mActivityToolbar;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only layouts that contain base_toolbar_id get the toolbar. Otherwise the field becomes
        // null (even if an earlier layout had one), and the title setters below update only the
        // window title.
        mActivityToolbar = (Toolbar) findViewById(R.id.base_toolbar_id);
        if (mActivityToolbar != null) {
            mActivityToolbar.setTitle(R.string.app_name);
            mActivityToolbar.setTitleTextColor(getResources().getColor(R.color.text_white_color));
            //替换父类的actionBar
            setSupportActionBar(mActivityToolbar);
            // Padding and the start inset are cleared so the back icon sits flush against the
            // edge.
            mActivityToolbar.setPadding(0, 0, 0, 0);
            mActivityToolbar.setContentInsetStartWithNavigation(0);
            mActivityToolbar.setNavigationIcon(R.mipmap.flowcon_back_icon);
            mActivityToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mActivityToolbar != null) {
            mActivityToolbar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mActivityToolbar != null) {
            mActivityToolbar.setTitle(titleId);
        }
    }

    @Override
    public void setTitleColor(int textColor) {
        super.setTitleColor(textColor);
        if (mActivityToolbar != null) {
            mActivityToolbar.setTitleTextColor(textColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 goes to the login handler and 2 to the VPN handler. Any other code
        // reaches only the superclass.
        if (requestCode == 1) {
            handleRequestLogin(resultCode, data);
        } else if (requestCode == 2) {
            handleRequestVpn(resultCode, data);
        }
    }

    @Override
    protected boolean useToastAnimation() {
        return mUseAnimationToast;
    }

    protected void handleRequestLogin(int resultCode, Intent data) {
        // Reloads the page with initData when login succeeds. Any other result, including a
        // cancel, closes the page.
        if (resultCode == RESULT_OK) {
            Logger.logDebug("登陆成功，重新加载页面");
            initData();
        } else {
            finish();
        }
    }

    protected void handleRequestVpn(int resultCode, Intent data) {
        // RESULT_OK means the user granted the VPN request, so the proxy is opened. Otherwise the
        // application's VPN-enabled flag is turned off.
        if (resultCode == RESULT_OK) {
            VpnProxyManager.getInstance().open();
        } else {
            mFCContext.setVpnEnabled(false);
        }
    }

    /**
     * 默认的圆形加载窗
     */
    protected void showLoadingToast() {
        showLoadingToast(getString(R.string.loading_text));
    }

    protected void showLoadingToast(CharSequence message) {
        showLoadingToast(message, true);
    }

    protected void showLoadingToast(CharSequence message, boolean cancelable) {
        // A single dialog instance is created once and reused, and later calls only replace its
        // message.
        if (mLoadingDialog == null) {
            mLoadingDialog = new CN21ToastLoading.CustomLoadingDialog(this, message);
        } else {
            mLoadingDialog.setMessage(message);
        }
        mLoadingDialog.setCancelable(cancelable);
        mLoadingDialog.show();
        // The time is recorded after show, so the minimum-display check in hideLoadingToast
        // measures from the latest show.
        mLastRecordTime = System.currentTimeMillis();
    }

    protected void hideLoadingToast() {
        hideLoadingToast(0, null);
    }

    /**
     * Enforces a minimum display time. Example: the toast was shown 300 ms ago and leastShowTime
     * is 1000, so leaveTime is 300, which is less than 1000, and dismissal is posted 700 ms later.
     * If the toast is not showing, the listener is called directly, and the dialog it receives may
     * be null.
     */
    protected void hideLoadingToast(final int leastShowTime, final DialogInterface.OnDismissListener listener) {
        int leaveTime = (int) (System.currentTimeMillis() - mLastRecordTime);
        Logger.logDebug("hideLoadingToast leave time:" + leaveTime);
        if (leaveTime >= leastShowTime) {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                // Because the dialog instance is reused, setting the listener on every call also
                // clears, with a null listener, one left over from an earlier call.
                mLoadingDialog.setOnDismissListener(listener);
                mLoadingDialog.dismiss();
            } else if (listener != null) {
                listener.onDismiss(mLoadingDialog);
            }
        } else {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again when the posted task runs, because the toast may
                    // have been cancelled or dismissed during the delay.
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.setOnDismissListener(listener);
                        mLoadingDialog.dismiss();
                    } else if (listener != null) {
                        listener.onDismiss(mLoadingDialog);
                    }
                }
            }, leastShowTime - leaveTime);
        }
    }

    /**
     * 显示一个SnackBar，只有插入页面的选项
     *
     * @param parent      父View，SnackBar将被插入在改父View的底部，必须要有值，否则即使有内容也是显示不出来的，除非Exception
     * @param contentText 文字信息
     * @param actionText  点击事件的显示文字
     * @param listener    回调
     */
    public boolean showPrompt(final View parent, final CharSequence contentText,
                              final CharSequence actionText, final ActionListener listener) {
        // Returns false only when the page is finishing or there is no parent. It returns true
        // both when queued and when shown, even if creating or showing the snackbar throws.
        if (isFinishing() || parent == null) return false;
        // Only one snackbar is shown at a time. A second request waits in the queue that dialogs
        // also use.
        if (mSnackbar != null && mSnackbar.isShown()) {
            Logger.logDebug("当前已经有SnackBar在显示，压入队列");
            putTaskToWait(new Runnable() {
                @Override
                public void run() {
                    showPrompt(parent, contentText, actionText, listener);
                }
            });
        } else {
            try {
                mSnackbar = Snackbar.make(parent, contentText, Snackbar.LENGTH_LONG);
                if (!TextUtils.isEmpty(actionText)) {
                    mSnackbar.setAction(actionText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) listener.onSuccess();
                        }
                    });
                }
                mSnackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        Logger.logDebug("SnackBar已经展示完毕，检测队列是否有其他可展示的SnackBar");
                        // A snackbar dismissal can replay a queued dialog request as well, because
                        // the queue is shared. That request re-queues itself if the dialog slot is
                        // still busy.
                        pollTaskToExec();
                        //1表示通过点击按钮关闭
                        if (event != 1 && listener != null)
                            listener.onFailure();
                    }
                });
                mSnackbar.show();
            } catch (Exception ex) {
                Logger.ignoreException(ex);
            }
        }
        return true;
    }

    /**
     * 显示一个确认窗口
     *
     * @param titleText   窗口标题，可为null
     * @param contentView 内容View，可为null
     * @param cancelText  取消文本框，可为null
     * @param confirmText 确认文本框
     * @param listener    回调
     * @return true表示展示或者压入队列，false表示展示失败
     */
    public boolean showConfirm(final CharSequence titleText, final View contentView,
                               final CharSequence cancelText, final CharSequence confirmText,
                               final LifecycleListener listener) {
        // Delegates with no message text, so only the custom view fills the body.
        return showConfirm(titleText, null, contentView, cancelText, confirmText, listener);
    }

    public void showConfirm(final CharSequence contentText, final LifecycleListener listener) {
        // A single-message form: the default title and confirm text, no cancel button, and the
        // boolean result is dropped.
        showConfirm(getString(R.string.default_dialog_title_text), contentText, null, null,
                getString(R.string.default_dialog_confirm_text), listener);
    }

    public boolean showConfirm(final CharSequence titleText, final CharSequence contentText, final CharSequence cancelText,
                               final CharSequence confirmText, final LifecycleListener listener) {
        return showConfirm(titleText, contentText, null, cancelText, confirmText, listener);
    }

    public boolean showConfirm(final CharSequence titleText, final CharSequence contentText, final View contentView,
                               final CharSequence cancelText, final CharSequence confirmText, final LifecycleListener listener) {
        // The listener mapping is: confirm button calls onStart, cancel button calls onStop, and a
        // cancel event calls onDestroy. Each button is added only when its text is non-empty, and
        // back or outside touches do not close the dialog.
        if (isFinishing()) return false;
        // Queued requests return true too, so callers cannot tell whether the dialog was shown or
        // is waiting.
        if (mFCDialog != null && mFCDialog.isShowing()) {
            Logger.logDebug("当前已经有弹窗在显示，压入队列");
            putTaskToWait(new Runnable() {
                @Override
                public void run() {
                    showConfirm(titleText, contentText, contentView, cancelText, confirmText, listener);
                }
            });
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FCDefaultDialogStyle).setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Logger.logDebug("确认窗口被取消");
                            if (listener != null) {
                                listener.onDestroy();
                            }
                        }
                    }).setTitle(titleText);

            if (!TextUtils.isEmpty(cancelText)) {
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onStop();
                    }
                });
            }

            if (!TextUtils.isEmpty(confirmText)) {
                builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onStart();
                    }
                });
            }

            if (!TextUtils.isEmpty(contentText)) {
                builder.setMessage(contentText);
            }

            if (contentView != null) {
                builder.setView(contentView);
            }

            mFCDialog = builder.create();
            // The negative button is recoloured in onShow because an AlertDialog creates its
            // buttons when it is shown.
            mFCDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (dialog != null && !TextUtils.isEmpty(cancelText)) {
                        Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (button != null) {
                            button.setTextColor(getResources().getColor(R.color.text_third_color));
                        }
                    }
                }
            });
            // AlertDialog button clicks dismiss the dialog, so either button also triggers the
            // queue replay.
            setDialogDismissCallback(mFCDialog);
            mFCDialog.show();
            return true;
        }
    }

    /**
     * 显示物料广告 主要涉及到VPN业务场景
     *
     * @param key           图片key  文件在cache/VPN_MATERIAL目录下的唯一标识key
     * @param width         图片宽度
     * @param height        图片高度
     * @param materialLitener 回调
     */
    public void showMaterial(final String key, final int width, final int height, final MaterialDialog.OnMaterialDialogListener materialLitener) {
        // Returns without any signal when the page is finishing or the key is empty.
        if (isFinishing() || TextUtils.isEmpty(key)) return;

        if (mFCDialog != null && mFCDialog.isShowing()) {
            Logger.logDebug("当前已经有弹窗在显示，不能显示物料弹窗，压到等待任务队列");
            putTaskToWait(new Runnable() {
                @Override
                public void run() {
                    //再次检查缓存的用户操作记录，满足条件才显示
                    if (new FlowCache(FCBaseActivity.this).loadUserAction(2))
                        showMaterial(key, width, height, materialLitener);
                }
            });
        } else {
            // The image file is the key's name inside the VPN_MATERIAL disk cache directory.
            // Unlike a confirm dialog, this one can be closed with back.
            MaterialDialog dialog =  new MaterialDialog(this)
                    .setMaterial(new File(AppUtils.getDiskCacheDir(FCBaseActivity.this, "VPN_MATERIAL"), key))
                    .setSize(width, height)
                    .setOnMaterialListener(materialLitener);

            dialog.setCancelable(true);
            setDialogDismissCallback(dialog);
            mFCDialog = dialog;
            mFCDialog.show();
        }
    }

    /**
     * 显示下载弹窗
     *
     * @param showProgress 展示下载进度
     * @param cancelable   可以取消提示框
     * @param title        提示框标题
     * @param content      提示框内容
     * @param leftText     左侧按钮文字
     * @param rightText    右侧按钮文字
     * @param listener     自定义回调
     */
    public void showDownload(final boolean showProgress, final boolean cancelable,
                              final CharSequence title, final CharSequence content,
                              final String leftText, final String rightText,
                              final DownloadDialog.OnDownloadDialogListener listener) {
        // Follows the same pattern as the confirm dialog: a busy slot queues the request with all
        // its arguments, and the replayed call repeats the finishing and busy checks.
        if (!isFinishing()) {
            if (mFCDialog != null && mFCDialog.isShowing()) {
                Logger.logDebug("当前已经有弹窗在显示，不能显示物料弹窗");
                putTaskToWait(new Runnable() {
                    @Override
                    public void run() {
                        showDownload(showProgress, cancelable, title, content, leftText, rightText, listener);
                    }
                });
            } else {
                final DownloadDialog dialog = new DownloadDialog(this)
                        .setTitleText(title)
                        .setContentText(content)
                        .setButtons(leftText, rightText)
                        .setOnDialogListener(listener);

                // Whether back can close the dialog is set by the caller's argument.
                dialog.setCancelable(cancelable);
                setDialogDismissCallback(dialog);
                mFCDialog = dialog;
                mFCDialog.show();
            }
        }
    }

    /**
     * 隐藏正在显示的提示框 不允许取消的提示框不要使用该方法
     */
    public void hideDialog() {
        if (mFCDialog != null && mFCDialog.isShowing()) {
            // This dismissal fires the dismiss listener, so the next queued popup is replayed.
            mFCDialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return mFCDialog != null && mFCDialog.isShowing();
    }

    /**
     * 设置展示完成后的回调
     *
     * @param dialog
     */
    private void setDialogDismissCallback(Dialog dialog) {
        if (dialog != null) {
            // setOnDismissListener replaces any dismiss listener set earlier on the same dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.logDebug("弹窗已经展示完毕，检测队列是否有其他可展示弹窗");
                    pollTaskToExec();
                }
            });
        }
    }

    private void putTaskToWait(Runnable task) {
        // Created lazily on the first queued request. Tasks are added at the tail, which keeps the
        // order of arrival.
        if (mWaitingQueue == null)
            mWaitingQueue = new LinkedList<>();
        mWaitingQueue.offerLast(task);
    }

    private void pollTaskToExec() {
        if (mWaitingQueue != null) {
            // pollFirst takes the oldest queued request first. A request that finds the slot
            // still busy puts itself back at the end, behind the requests already waiting.
            Runnable task = mWaitingQueue.pollFirst();
            if (task != null) {
                // Only one task is taken per dismissal, and it runs 100 ms later outside the
                // dismiss callback, so queued popups replay one per close.
                postRunnable(task, 100);
            }
        }
    }
}
