/*
 * Static helpers shared by the flow-control app's screens: they turn package, order and history
 * entities into display text, parse pipe-separated bound-app fields into LocalAppEntity lists,
 * format flow sizes and counts, and send start or stop intents to DownloadService. Several helpers
 * read or write FlowCache user-action flags (keys 6 and 8) and load AppConfig, which can ask the
 * application to check for a config update. The dialog helper builds a system-alert AlertDialog
 * and routes its cancel, negative and positive events to a LifecycleListener. The share helpers
 * build a query URL or fill #name# placeholders from a FlowPackageEntity and the current
 * LoginToken. The class has no fields, and every method works only on its arguments and the caches
 * or singletons it fetches.
 */
package com.cn21.flowcon.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.callback.ActionListener;
import com.cn21.flowcon.callback.BooleanEntityCallback;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.BindResultDetailEntity;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.model.OrderPage;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.lib.log.Logger;
import com.cyrovio.multithread.sdk.DownloadService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 流量助手工具类
 */
public class FlowUtils {

    /**
     * Shows the not-authorized prompt only when FlowCache user action 8 is true, and the prompt's
     * action button opens the system settings page for this app's details. A null activity does
     * nothing, and any exception from loading the flag or showing the prompt is logged instead of
     * thrown.
     */
    public static void showAppPermissionTip(View parent, final FCBaseActivity activity) {
        try {
            if (activity != null) {
                // The flag is only read here, so whether the prompt appears again on later calls
                // depends on whatever code saves action 8.
                boolean remindPermission = new FlowCache(activity).loadUserAction(8);
                if (remindPermission) {
                    activity.showPrompt(parent, activity.getText(R.string.local_app_not_authorize_tip_text), activity.getText(R.string.local_app_not_authorize_action_button), new ActionListener() {

                        @Override
                        public void onSuccess() {
                            SystemHelper.openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity);
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.logWithException("展示应用列表权限说明失败", e);
        }
    }

    /**
     * Fills two display lines on the package in place. First line: with no bound apps it gets the
     * unbind text; a type 2 package keeps its own name; any other package gets the normal-name
     * text with its single app's name, or the multi-app text. Second line: type 2 gets a duration
     * text (a fixed text for OrderPackageEntity), and anything else repeats the package name.
     * Example: a type 1 package named N and bound to one app A shows normal-name(A) over N. A null
     * context or package leaves it unchanged.
     */
    public static void setPackageDisplayNames(Context context, FlowPackageEntity flowPackage) {
        if (context != null && flowPackage != null) {
            //第一行的显示名称(大号字)
            boolean canUnderlineName = false;
            // A null list also counts as unbound, and this check guarantees that get(0) below has
            // an element.
            if (flowPackage.getBindAppList() == null || flowPackage.getBindAppList().isEmpty()) {
                flowPackage.setShowName(context.getString(R.string.home_order_app_unbind_name_text));
            } else {
                if (flowPackage.getType() == 2) {
                    flowPackage.setShowName(flowPackage.getName());
                } else {
                    canUnderlineName = true;
                }
                if (canUnderlineName) {
                    if (flowPackage.getBindAppList().size() == 1) {
                        flowPackage.setShowName(context.getString(R.string.home_order_app_normal_name_text, flowPackage.getBindAppList().get(0).getAppName()));
                    } else {
                        flowPackage.setShowName(context.getString(R.string.home_order_app_multi_name_text));
                    }
                }
            }
            //第二行显示
            if (flowPackage.getType() == 2) {
                //第二行显示名称
                if (flowPackage instanceof OrderPackageEntity) {
                    flowPackage.setSecondShowName(context.getString(R.string.order_package_second_name));
                } else {
                    // A duration of 3 or more uses the next-month text formatted with the
                    // duration, so 6 gives that text with 6, while 1 or 2 uses the plain month
                    // text.
                    flowPackage.setSecondShowName(flowPackage.getDuration() >= 3 ? context.getString(R.string.flow_package_second_name_nextmonth, flowPackage.getDuration())
                            : context.getString(R.string.flow_package_second_name_month));
                }
            } else {
                flowPackage.setSecondShowName(flowPackage.getName());
            }
        }
    }

    /**
     * Applies the same first-line rules as setPackageDisplayNames, but to an order history item
     * whose data are strings. getBindApps decides whether the item is bound, and the names come
     * from the separate pipe-separated getBindAppNames. Only the full name is set, and a null
     * context or item does nothing.
     */
    public static void setHistoryDisplayNames(Context context, OrderPage.OrderItem history) {
        if (context != null && history != null) {
            boolean canUnderlineName = false;
            // Unbound items show the no-bind text formatted with the package name.
            if (TextUtils.isEmpty(history.getBindApps())) {
                history.setPackageFullName(context.getString(R.string.order_history_nobind_package_name_text, history.getPackageName()));
            } else {
                if (history.getPackageType() == 2) {
                    history.setPackageFullName(history.getPackageName());
                } else {
                    canUnderlineName = true;
                }
                if (canUnderlineName) {
                    String appName = null;
                    String bindAppNames = history.getBindAppNames();
                    if (!TextUtils.isEmpty(bindAppNames)) {
                        // split takes a regex, so the pipe is escaped. "A|B" yields two names and
                        // the multi-app text, while "A|" yields just "A" because split drops
                        // trailing empty strings, giving the single-app text with A.
                        String[] bindAppNameArray = bindAppNames.split("\\|");
                        if (bindAppNameArray.length > 1) {
                            history.setPackageFullName(context.getString(R.string.home_order_app_multi_name_text));
                        } else {
                            appName = bindAppNameArray[0];
                            if (appName.endsWith("|")) {
                                appName = appName.replace("|", "");
                            }
                            history.setPackageFullName(context.getString(R.string.home_order_app_normal_name_text, appName));
                        }
                    } else {
                        // When bound apps are present but no names are recorded, the single-app
                        // text is used with the unknown placeholder, even if several apps are
                        // bound.
                        appName = context.getString(R.string.unknown_text);
                        history.setPackageFullName(context.getString(R.string.home_order_app_normal_name_text, appName));
                    }
                }
            }
        }
    }

    /**
     * Builds one LocalAppEntity per entry of the pipe-separated bindApps, taking the name,
     * download URL, size and logo from the other pipe-separated strings at the same index. Those
     * strings may be empty or hold fewer entries, and then the missing fields are null: bindApps
     * "a|b" with names "A" gives a named A and b with a null name. Returns null, not an empty
     * list, when bindApps is empty.
     */
    public static List<LocalAppEntity> parseBindApps(Context context, String bindApps, String bindAppNames, String appLogos, String downloadUrls, String fileSizes, boolean includeNotInstalledApp) {
        List<LocalAppEntity> result = null;
        if (!TextUtils.isEmpty(bindApps)) {
            String[] bindAppArray = bindApps.split("\\|");
            String[] bindAppNameArray = TextUtils.isEmpty(bindAppNames) ? null : bindAppNames.split("\\|");
            String[] appLogoArray = TextUtils.isEmpty(appLogos) ? null : appLogos.split("\\|");
            String[] downloadUrlArray = TextUtils.isEmpty(downloadUrls) ? null : downloadUrls.split("\\|");
            String[] downloadSizeArray = TextUtils.isEmpty(fileSizes) ? null : fileSizes.split("\\|");
            // The capacity matches bindApps, but the list can end up shorter because of the status
            // filter below.
            result = new ArrayList<>(bindAppArray.length);
            for (int j = 0; j < bindAppArray.length; j++) {
                LocalAppEntity app = new LocalAppEntity(context, bindAppArray[j], bindAppNameArray == null || j >= bindAppNameArray.length ? null : bindAppNameArray[j]);
                app.setDownloadUrl(downloadUrlArray == null || j >= downloadUrlArray.length ? null : downloadUrlArray[j]);
                app.setDownloadSize(downloadSizeArray == null || j >= downloadSizeArray.length ? null : downloadSizeArray[j]);
                app.setLogoUrl(appLogoArray == null || j >= appLogoArray.length ? null : appLogoArray[j]);
                //是否显示未安装的应用
                if (app.getStatus() == 0 || includeNotInstalledApp) {
                    // This line is reached when status is 0 or includeNotInstalledApp is true, so
                    // passing false drops every app with any other status.
                    result.add(app);
                }
            }
        }
        return result;
    }

    /**
     * Keeps every app regardless of status and leaves the logo, download URL and size null.
     */
    public static List<LocalAppEntity> parseBindApps(Context context, String bindApps, String bindAppNames) {
        return parseBindApps(context, bindApps, bindAppNames, null, null, null, true);
    }

    /**
     * Maps payment type codes to channel text, and several codes share one channel (7 and 31; 13,
     * 29 and 30). A null context or any unlisted code returns the literal fallback string.
     */
    public static String getPayChannelName(Context context, int payType) {
        String channelName = "未知";
        if (context == null) {
            return channelName;
        }
        switch (payType) {
            case 7:
            case 31:
                channelName = context.getString(R.string.pay_channel_alipay_text);
                break;
            case 13:
            case 29:
            case 30:
                channelName = context.getString(R.string.pay_channel_weixin_text);
                break;
            case 9:
                channelName = context.getString(R.string.pay_channel_mobile_text);
                break;
            case 6:
                channelName = context.getString(R.string.pay_channel_surfing_text);
                break;
            case 4:
                channelName = context.getString(R.string.pay_channel_backward_text);
                break;
            default:
                break;
        }
        return channelName;
    }

    /**
     * Maps order status codes 1 to 9 to text, and returns the literal fallback for a null context
     * or any other code. Only status 3 looks at endTime.
     */
    public static String getOrderStatusText(Context context, int status, String endTime) {
        String statusText = "未知";
        if (context == null) {
            return statusText;
        }
        switch (status) {
            case 1:
                statusText = context.getString(R.string.user_order_status_nopay_text);
                break;
            case 2:
                statusText = context.getString(R.string.user_order_status_wait_text);
                break;
            case 3:
                if (TextUtils.isEmpty(endTime)) {
                    statusText = context.getString(R.string.user_order_status_defaul_success_text);
                } else {
                    // The day count comes from DateUtil.daysUntil, and above 999 the order shows
                    // the forever text. So 1200 gives the forever text, and 30 gives the success
                    // text filled with 30.
                    int days = DateUtil.daysUntil(endTime);
                    if (days > 999) {
                        statusText = context.getString(R.string.user_order_status_forever_text);
                    } else {
                        statusText = context.getString(R.string.user_order_status_success_text, days);
                    }
                }
                break;
            case 4:
                statusText = context.getString(R.string.user_order_status_fail_text);
                break;
            case 9:
                statusText = context.getString(R.string.user_order_status_refund_text);
                break;
            case 7:
                statusText = context.getString(R.string.user_order_status_cancel_text);
                break;
            case 6:
                statusText = context.getString(R.string.user_order_status_consume_text);
                break;
            case 8:
                statusText = context.getString(R.string.user_order_status_close_text);
                break;
            case 5:
                statusText = context.getString(R.string.user_order_status_expire_text);
                break;
            default:
                break;
        }
        return statusText;
    }

    /**
     * Returns the cached AppConfig, or a new one marked as needing an update when the cache has
     * none, with the index default text filled in when empty. When the config needs an update, the
     * application's checkConfigUpdate is called with no callback. The returned object is the one
     * loaded here, and this call reads nothing back from that check.
     */
    public static AppConfig loadConfig(Context context) {
        AppConfig config = new FlowCache(context).loadConfig();
        if (config == null) {
            config = new AppConfig(context);
            config.setNeedUpdate(true);
        }
        // The default text is set only on the returned object; nothing here writes it back to
        // FlowCache.
        if (TextUtils.isEmpty(config.getIndexDefaultText())) {
            config.setIndexDefaultText(context.getString(R.string.home_status_order_null_text));
        }
        // Only an Activity or the application itself can reach FlowControlApplication here, so
        // other Context types skip the update check.
        if (config.getNeedUpdate()) {
            if (context instanceof Activity) {
                ((FlowControlApplication) ((Activity) context).getApplication()).checkConfigUpdate((BooleanEntityCallback) null);
            } else if (context instanceof FlowControlApplication) {
                ((FlowControlApplication) context).checkConfigUpdate((BooleanEntityCallback) null);
            }
        }
        return config;
    }

    public static void startDownload(Context context, LocalAppEntity appInfo) {
        startDownload(context, appInfo, false);
    }

    /**
     * Sends a start request to DownloadService with the package name as the download key, so a
     * later pauseDownload for the same app carries the same key. showProgress becomes the
     * notification_show extra. appInfo must be non-null because its name is logged first.
     */
    public static void startDownload(Context context, LocalAppEntity appInfo, boolean showProgress) {
        Logger.logDebug("开始下载应用：" + appInfo.getAppName());
        //启动下载
        final Intent downloadSrv = new Intent(context, DownloadService.class);
        downloadSrv.putExtra("notification_show", showProgress);
        downloadSrv.putExtra("download_key", appInfo.getPackageName());
        downloadSrv.putExtra("download_url", appInfo.getDownloadUrl());
        downloadSrv.putExtra("download_name", appInfo.getAppName());
        downloadSrv.putExtra("download_file_type", 0);
        downloadSrv.putExtra("download_action", "action_start_download");
        context.startService(downloadSrv);
    }

    /**
     * Uses the same extras as startDownload, except that notification_show is left out and the
     * action is stop instead of start.
     */
    public static void pauseDownload(Context context, LocalAppEntity appInfo) {
        Logger.logDebug("暂停下载应用：" + appInfo.getAppName());
        //停止下载
        final Intent downloadSrv = new Intent(context, DownloadService.class);
        downloadSrv.putExtra("download_key", appInfo.getPackageName());
        downloadSrv.putExtra("download_url", appInfo.getDownloadUrl());
        downloadSrv.putExtra("download_name", appInfo.getAppName());
        downloadSrv.putExtra("download_file_type", 0);
        downloadSrv.putExtra("download_action", "action_stop_download");
        context.startService(downloadSrv);
    }

    /**
     * Opens WebViewActivity on the feedback page. The URL is the server base from
     * NetworkController plus a fixed path and query and the device brand, model and Android
     * release, then pNum and PVersion when they are known. A null activity does nothing.
     */
    public static void openFeedback(FCBaseActivity activity) {
        if (activity != null) {
            Bundle resultBundle = new Bundle();
            Intent intent = new Intent(activity, WebViewActivity.class);
            String packageVersion = null;
            try {
                PackageManager packageManager = activity.getPackageManager();
                // Flags of 0 are enough because only versionName is read. On NameNotFoundException
                // the error is logged and PVersion is left out of the URL.
                PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                packageVersion = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logWithException("读取当前应用版本名称失败", e);
            }
            String url = NetworkController.getInstance(activity).getServerUrl(R.string.feedback_base_url)
                    + "/feedback/wapFeedback.do?pID=YOUR_PRODUCT_ID&modeType=1&clientType=1&style=5&EInfo="
                    + android.os.Build.BRAND
                    + "_"
                    + android.os.Build.MODEL
                    + ",Android"
                    + android.os.Build.VERSION.RELEASE;
            // The literal compared here is the same one this class returns as its unknown
            // fallback, so an unknown number adds no pNum parameter.
            String mobile = activity.getMobile();
            if (!TextUtils.equals(mobile, "未知")) {
                url += "&pNum=" + mobile;
            }
            if (packageVersion != null) {
                url += "&PVersion=" + packageVersion;
            }
            Logger.logDebug("意见反馈地址：" + url);
            resultBundle.putString("WEB_URL", url);//bundle保存所有数据
            intent.putExtras(resultBundle);//将bundle添加到intent
            activity.startActivity(intent);
        }
    }

    /**
     * The input is divided by 1024 once to give the M figure, rounded half-up to one decimal, and
     * figures of 1024 or more are divided again into G, also to one decimal. Removing ".0" drops a
     * zero fraction: 1536 gives 1.5M, 2048 gives 2M, and 1572864 gives 1536.0 and then 1.5G. Zero
     * or negative input gives 0M, and so do inputs below 52, which round to 0.0.
     */
    public static String formatFlowSize(int sizeM) {
        if (sizeM <= 0) {
            return "0M";
        }
        String flow = null;
        BigDecimal bgDouble = new BigDecimal(sizeM);
        BigDecimal fix = BigDecimal.valueOf(1024.0);
        bgDouble = bgDouble.divide(fix, 1, BigDecimal.ROUND_HALF_UP);
        if (bgDouble.doubleValue() < 1024) {
            flow = bgDouble.toString().replaceAll("\\.0", "") + "M";
        } else {
            bgDouble = bgDouble.divide(fix, 1, BigDecimal.ROUND_HALF_UP);
            flow = bgDouble.toString().replaceAll("\\.0", "") + "G";
        }
        return flow;
    }

    /**
     * Works like formatFlowSize(int), except that any input from 1 to 101 shows 0.1M (102 / 1024
     * rounds to 0.1). The G figure keeps two decimals with only ".00" removed, so 1572864 gives
     * 1.50G while 2097152 gives 2G.
     */
    public static String formatFlowSizeCompact(int sizeM) {
        if (sizeM <= 0) {
            return "0M";
        }
        if (sizeM < 102) {
            return "0.1M";
        }
        String flow = null;
        BigDecimal bgDouble = new BigDecimal(sizeM);
        BigDecimal fix = BigDecimal.valueOf(1024.0);
        bgDouble = bgDouble.divide(fix, 1, BigDecimal.ROUND_HALF_UP);
        if (bgDouble.doubleValue() < 1024) {
            flow = bgDouble.toString().replaceAll("\\.0", "") + "M";
        } else {
            bgDouble = bgDouble.divide(fix, 2, BigDecimal.ROUND_HALF_UP);
            flow = bgDouble.toString().replaceAll("\\.00", "") + "G";
        }
        return flow;
    }

    /**
     * This long overload divides by 1024 once more than the int one at each step, so its input is
     * in a unit 1024 times smaller. A first quotient below 102 shows 0.1M. Otherwise the second
     * quotient is the M figure, and values of 1024M or more become G with two decimals. Example:
     * 104857600 gives 102400.0, then 100.0 and 100M, while 50000 gives 48.8 and 0.1M.
     */
    public static String formatFlowSize(long sizeM) {
        if (sizeM <= 0) {
            return "0M";
        }
        String flow = null;
        BigDecimal bgDouble = new BigDecimal(sizeM);
        BigDecimal fix = BigDecimal.valueOf(1024.0);
        bgDouble = bgDouble.divide(fix, 1, BigDecimal.ROUND_HALF_UP);
        if (bgDouble.doubleValue() < 102) {
            flow = "0.1M";
        } else {
            bgDouble = bgDouble.divide(fix, 1, BigDecimal.ROUND_HALF_UP);
            if (bgDouble.doubleValue() < 1024) {
                flow = bgDouble.toString().replaceAll("\\.0", "") + "M";
            } else {
                bgDouble = bgDouble.divide(fix, 2, BigDecimal.ROUND_HALF_UP);
                flow = bgDouble.toString().replaceAll("\\.00", "") + "G";
            }
        }
        return flow;
    }

    /**
     * Counts above 10000 are shown in units of ten thousand with one decimal inside the
     * common_people_text string, so 12345 gives 1.2. Counts of 10000 or less are shown as the
     * plain number. Any exception, such as a null context on the large-count branch, returns "0".
     */
    public static String formatOrderNumber(Context context, long orderNums) {
        try {
            String localPeople;
            if (orderNums > 10000) {
                DecimalFormat f1 = new DecimalFormat("0.0");
                String displayNums = f1.format((double) orderNums / 10000);
                localPeople = context.getString(R.string.common_people_text, displayNums);
            } else {
                localPeople = Long.toString(orderNums);
            }
            return localPeople;
        } catch (Exception ex) {
            Logger.logWithException("transferOrderNumberFormat error", ex);
            return "0";
        }
    }

    /**
     * Gives every app one BindResultDetailEntity with the same success flag and message. Returns
     * null for a null or empty array, and also when any step throws, such as on a null element,
     * after logging the error.
     */
    public static List<BindResultDetailEntity> createBindResults(boolean isSuccess, String message, LocalAppEntity... apps) {
        try {
            List<BindResultDetailEntity> bindResults = null;
            if (apps != null && apps.length != 0) {
                bindResults = new ArrayList<BindResultDetailEntity>(apps.length);
                for (LocalAppEntity app : apps) {
                    BindResultDetailEntity result = new BindResultDetailEntity();
                    result.setBindSuccess(isSuccess);
                    result.setAppName(app.getAppName());
                    result.setAppPackageName(app.getPackageName());
                    result.setBindStatusMsg(message);
                    bindResults.add(result);
                }
            }
            return bindResults;
        } catch (Exception ex) {
            Logger.logWithException("OrderAndBindUpdateHelper createBindResult error", ex);
        }
        return null;
    }

    /**
     * Sorts the list in place. When both packages have bound apps, sortType decides the order: 2
     * sorts by ascending minimum discount, 3 by the pinyin of the show name, 4 by descending order
     * count, and any other value counts as a tie. If either side has no bound apps, ranks decide
     * instead: an unbound type 2 package is 0, a bound package is 1 and any other unbound package
     * is 2. So unbound type 2 packages lead and other unbound packages trail. Null or empty lists
     * are left as they are.
     */
    public static void sortOptionalPackages(final int sortType, List<OptionalPackageEntity> packageList) {
        if (packageList != null && !packageList.isEmpty()) {
            Collections.sort(packageList, new Comparator<OptionalPackageEntity>() {

                public int compare(OptionalPackageEntity lhs, OptionalPackageEntity rhs) {
                    int result = 0;
                    if (lhs.getBindAppList() != null && !lhs.getBindAppList().isEmpty() && rhs.getBindAppList() != null && !rhs.getBindAppList().isEmpty()) {
                        switch (sortType) {
                            case 2:
                                // Compares by sign instead of casting the double difference, so
                                // 0.5 against 0.8 gives -1 and small differences are not truncated
                                // to 0.
                                double tDifference = lhs.getMinDiscount() - rhs.getMinDiscount();
                                if (tDifference > 0) {
                                    result = 1;
                                } else if (tDifference < 0) {
                                    result = -1;
                                } else {
                                    result = 0;
                                }
                                break;
                            case 3:
                                // A missing show name on either side counts as a tie, which the
                                // type 2 rule below may then break.
                                if (lhs.getShowName() == null || rhs.getShowName() == null) {
                                    result = 0;
                                } else {
                                    result = PinyinHelper.getInstance().getPinyin(lhs.getShowName()).compareTo(PinyinHelper.getInstance().getPinyin(rhs.getShowName()));
                                }
                                break;
                            case 4:
                                // rhs minus lhs puts larger counts first: with lhs 50 and rhs 200
                                // the result is 150, so the 50 package sorts after the 200 one.
                                result = (int) (rhs.getOrderUserNums() - lhs.getOrderUserNums());
                                break;
                            default:
                                break;
                        }
                    } else {
                        //未绑定应用的不参与排序：未绑定的流量包排在最前，其他未绑定的排在已绑定的后面
                        int lhsRank = lhs.getBindAppList() != null && !lhs.getBindAppList().isEmpty() ? 1 : (lhs.getType() == 2 ? 0 : 2);
                        // Example: a bound type 1 package (rank 1) against an unbound type 2
                        // package (rank 0) gives 1, so the unbound type 2 package comes first.
                        int rhsRank = rhs.getBindAppList() != null && !rhs.getBindAppList().isEmpty() ? 1 : (rhs.getType() == 2 ? 0 : 2);
                        result = lhsRank - rhsRank;
                    }
                    //流量包的排序优先级高一些
                    if (result == 0) {
                        // Every tie, including pairs where both sides have no bound apps, falls
                        // back to putting type 2 packages first. Collections.sort is stable, so
                        // pairs still tied keep their incoming order.
                        if (lhs.getType() == 2 && rhs.getType() != 2) {
                            result = -1;
                        } else if (lhs.getType() != 2 && rhs.getType() == 2) {
                            result = 1;
                        }
                    }
                    return result;
                }
            });
        }
    }

    /**
     * 系统dialog,只有confirm和cancel两个button
     *
     * @param title         dialog的标题，为null则不显示
     * @param content       dialog的内容, 为null则不显示
     * @param cancelButton  cancel按钮文字,为空则不显示按钮
     * @param confirmButton confirm按钮文字,为空则不显示按钮
     * @return 展示失败时返回null
     */
    public static Dialog showSystemDialog(final Context context, final CharSequence title, final CharSequence content, final CharSequence cancelButton, final CharSequence confirmButton, final LifecycleListener listener) {
        // Builds, styles and shows an AlertDialog in one step and returns it, or returns null when
        // any step throws. setCancelable(false) blocks the back key and outside touches, so
        // onCancel, and with it listener.onDestroy, runs only when code cancels the dialog. The
        // negative button calls onStop and the positive one calls onStart, and a button with empty
        // text is not added.
        AlertDialog systemDialog = null;
        try {
            AlertDialog.Builder systemDialogBuilder =
                    new AlertDialog.Builder(context,
                            R.style.FCDefaultDialogStyle)
                            .setCancelable(false)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface arg0) {
                                    Logger.logDebug("确认窗口被取消");
                                    if (listener != null) {
                                        listener.onDestroy();
                                    }
                                }
                            })
                            .setTitle(title).setMessage(content);

            if (!TextUtils.isEmpty(cancelButton)) {
                systemDialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onStop();
                        }
                    }
                });
            }
            if (!TextUtils.isEmpty(confirmButton)) {
                systemDialogBuilder.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }
                });
            }

            systemDialog = systemDialogBuilder.create();
            // systemDialog is assigned again in the catch block, so the show listener needs this
            // final copy to reach the dialog's buttons.
            final AlertDialog finalDialog = systemDialog;
            systemDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // AlertDialog creates its buttons when it is first shown, so the cancel text
                    // colour is set in this listener rather than before show().
                    if (!TextUtils.isEmpty(cancelButton)) {
                        Button cancle = finalDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (cancle != null) {
                            cancle.setTextColor(context.getResources().getColor(R.color.text_third_color));
                        }
                    }
                }
            });
            // TYPE_SYSTEM_ALERT lets the dialog appear above other windows and from a non-Activity
            // context. The platform requires the system-alert-window permission for it, and a
            // refusal makes show() throw, which the catch turns into a null return.
            Window win = systemDialog.getWindow();
            if (win != null) {
                win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            systemDialog.show();
        } catch (Exception e) {
            Logger.logWithException("展示系统弹窗失败", e);
            systemDialog = null;
        }
        return systemDialog;
    }

    /**
     * Appends the package and user details as a query string to shareUrl, always opening it with
     * "?". Values go through Uri.encode, and bound package names and app names are joined with a
     * pipe that also ends the list, so apps a and b give "a|b|". A null shareUrl is returned as
     * null. On any exception the unchanged shareUrl is returned, because it is only reassigned
     * after building succeeds.
     */
    public static String buildShareUrl(FlowControlApplication fcContext, FlowPackageEntity flowPackage, String shareUrl) {
        if (shareUrl != null) {
            try {
                StringBuilder urlBuilder = new StringBuilder(shareUrl);
                StringBuilder appBuilder = new StringBuilder();
                StringBuilder appNameBuilder = new StringBuilder();
                if (flowPackage != null && flowPackage.getBindAppList() != null) {
                    for (LocalAppEntity app : flowPackage.getBindAppList()) {
                        appBuilder.append(app.getPackageName()).append("|");
                        appNameBuilder.append(app.getAppName()).append("|");
                    }
                }
                // fcContext is used here even when flowPackage is null, so it must be non-null for
                // anything to be appended.
                String moneyCurrency = fcContext.getString(R.string.common_money_unit_text);
                if (flowPackage != null) {
                    urlBuilder.append("?").append("packageFullName=").append(Uri.encode(flowPackage.getShowName()))
                            .append("&").append("packageName=").append(Uri.encode(flowPackage.getName()))
                            .append("&").append("bindApps=").append(Uri.encode(appBuilder.toString()))
                            .append("&").append("bindAppNames=").append(Uri.encode(appNameBuilder.toString()))
                            .append("&").append("size=").append(Uri.encode(flowPackage.getPackageSizeString()))
                            .append("&").append("price=").append(Uri.encode(flowPackage.getPrice() + moneyCurrency))
                            .append("&").append("normalPrice=").append(Uri.encode(flowPackage.getStandardPrice() + moneyCurrency));
                    if (!TextUtils.isEmpty(flowPackage.getPromotion())) {
                        urlBuilder.append("&").append("promotion=").append(Uri.encode(flowPackage.getPromotion()));
                    }
                }
                LoginToken user = fcContext.getCurrentUser();
                if (user != null) {
                    // The separator depends on whether package parameters were written, so the
                    // user parameters start the query when there is no package. The phone number
                    // passes through SystemHelper.maskMobile before it is encoded.
                    urlBuilder.append(flowPackage != null ? "&" : "?").append("province=").append(Uri.encode(user.getProvinceName()))
                            .append("&").append("mobile=").append(Uri.encode(SystemHelper.maskMobile(user.getPhoneId())));
                }
                shareUrl = urlBuilder.toString();
            } catch (Exception e) {
                Logger.logWithException("生成订购成功分享地址失败", e);
            }
        }
        return shareUrl;
    }

    /**
     * Replaces the #name# placeholders in the template with the package's name, show name and
     * size, the standard and sale prices with the money unit, the user's province, and the bound
     * app names and package names. Nothing is replaced when flowPackage is null, and empty content
     * is returned as it is. Any exception is logged, and the content as filled so far is returned.
     */
    public static String fillShareTemplate(FlowControlApplication fcContext, FlowPackageEntity flowPackage, String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                if (flowPackage != null) {
                    content = content.replaceAll("#packageName#", flowPackage.getName());
                    content = content.replaceAll("#packageFullName#", flowPackage.getShowName());
                    content = content.replaceAll("#packageSize#", flowPackage.getPackageSizeString());
                    content = content.replaceAll("#normalPrice#", flowPackage.getStandardPrice()
                            + fcContext.getString(R.string.common_money_unit_text));
                    content = content.replaceAll("#salePrice#", flowPackage.getPrice()
                            + fcContext.getString(R.string.common_money_unit_text));
                    // Without a logged-in user the province placeholder becomes empty rather than
                    // staying in the text.
                    LoginToken user = fcContext.getCurrentUser();
                    if (user != null) {
                        content = content.replaceAll("#provinceName#", user.getProvinceName());
                    } else {
                        content = content.replaceAll("#provinceName#", "");
                    }
                    // Apps are joined with the Chinese list separator and the trailing separator
                    // is removed, so apps A and B give "A、B". With no bound apps, both
                    // placeholders become empty.
                    StringBuilder appBuilder = new StringBuilder("");
                    StringBuilder appNameBuilder = new StringBuilder("");
                    if (flowPackage.getBindAppList() != null) {
                        for (LocalAppEntity app : flowPackage.getBindAppList()) {
                            appBuilder.append(app.getPackageName()).append("、");
                            appNameBuilder.append(app.getAppName()).append("、");
                        }
                        if (appBuilder.length() > 0) {
                            appBuilder.deleteCharAt(appBuilder.length() - 1);
                        }
                        if (appNameBuilder.length() > 0) {
                            appNameBuilder.deleteCharAt(appNameBuilder.length() - 1);
                        }
                    }
                    content = content.replaceAll("#appName#", appNameBuilder.toString());
                    content = content.replaceAll("#appPackageName#", appBuilder.toString());
                }
            } catch (Exception e) {
                Logger.logWithException("将文案替换为最终文案的时候发生异常", e);
            }
        }
        return content;
    }

    /**
     * Shows the configured announcement once per display window. Inside the window, FlowCache
     * action 6 decides whether it is shown, and tapping confirm (onStart) saves the flag as false.
     * Outside the window, or when there is no announcement, the flag is reset to true so the next
     * announcement can be shown. Exceptions are logged.
     */
    public static void showAnnouncementIfNeeded(final FCBaseActivity activity) {
        try {
            final FlowControlApplication fcContext = activity.getFlowControlApplication();
            final FlowCache preferencesHelper = new FlowCache(fcContext);
            final AppConfig config = FlowUtils.loadConfig(fcContext);
            if (config.getAnnouncement() != null) {
                boolean viewable = false;
                AppConfig.Announcement announcement = config.getAnnouncement();
                Date start = DateUtil.parseDate("yyyyMMddHHmm", announcement.startTime);
                Date end = DateUtil.parseDate("yyyyMMddHHmm", announcement.endTime);
                long timestamp = System.currentTimeMillis();
                // Both bounds are inclusive and compared in milliseconds, and the times use the
                // yyyyMMddHHmm pattern, so they are precise to the minute.
                if (timestamp >= start.getTime() && timestamp <= end.getTime()) {
                    viewable = preferencesHelper.loadUserAction(6);
                } else {
                    preferencesHelper.saveUserAction(6, true);
                }
                if (viewable) {
                    activity.showConfirm(config.getAnnouncement().title, config.getAnnouncement().notice, null, fcContext.getString(R.string.default_dialog_confirm_text), new LifecycleListener() {

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onStart() {
                            // Only confirming clears the flag, and the other callbacks leave it
                            // true, so an unconfirmed announcement is shown again on the next call
                            // within its window.
                            preferencesHelper.saveUserAction(6, false);

                        }

                        @Override
                        public void onDestroy() {
                        }
                    });
                }
            } else {
                preferencesHelper.saveUserAction(6, true);
            }
        } catch (Exception ex) {
            Logger.logWithException("检测当前系统公告失败", ex);
        }
    }
}
