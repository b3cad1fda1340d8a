/*
 * Fetches either the packages a user can order (type 1) or the recommended packages (any other
 * type), and turns the JSON reply into package entities ready for display. requestOrderApps picks
 * the endpoint from the type given at construction, and parseResponse uses the same type to pick
 * which JSON arrays to read. parseOptionalPackages sorts items into two lists, those with order
 * status 0 and the rest, and parseResponse then joins them with the status-0 items first. For type
 * 1 the reply's blacklist is also parsed into notSupportApps, which callers read through
 * getNotSupportApps after the response.
 */
package com.cn21.flowcon.net;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可订购应用和推荐应用网络请求
 */
public abstract class OptionalPackageListRequest extends BaseRequest<List<OptionalPackageEntity>> {

    //查询可订购应用
    private final String orderAppsUrl = "/vpn/api/v1/2/getAllOrderApps.do";
    //查询推荐应用
    private final String recommendUrl = "/vpn/api/v1/2/getRecommendList.do";
    //请求类型
    private int type;
    //不支持的应用列表
    private List<LocalAppEntity> notSupportApps;

    public OptionalPackageListRequest(Context context, int type) {
        super(context);
        // type is read again in parseResponse, so it must match the endpoint that was requested: 1
        // means orderable apps and any other value means recommendations.
        this.type = type;
    }

    /**
     * 获取不支持的应用列表
     * @return 不支持的应用列表
     */
    public List<LocalAppEntity> getNotSupportApps() {
        // This stays null until a type-1 reply that contains a blackListApps array has been
        // parsed, and a later reply without that array leaves the previous list in place.
        return notSupportApps;
    }

    /**
     * 请求可订购应用列表或推荐应用列表
     */
    public void requestOrderApps(List<LocalAppEntity> localAppList) {
        if (type == 1) {
            // Each local package name is followed by a pipe, so apps a and b give
            // appPackageName=a|b|; with a null or empty list the parameter string stays empty.
            StringBuilder paramBuilder = new StringBuilder("");
            if (localAppList != null && !localAppList.isEmpty()) {
                paramBuilder.append("appPackageName=");
                for (LocalAppEntity localApp : localAppList) {
                    paramBuilder.append(localApp.getPackageName());
                    paramBuilder.append("|");
                }
            }

            execute(orderAppsUrl, NetworkController.getInstance(context).buildUrl(orderAppsUrl),
                    paramBuilder.toString());
        } else {
            // The recommendation endpoint takes no extra parameters, so the local app list is
            // ignored for every type other than 1.
            execute(recommendUrl, NetworkController.getInstance(context).buildUrl(recommendUrl));
        }
    }

    @Override
    protected DetailResponse<List<OptionalPackageEntity>> parseResponse(String response) {
        DetailResponse<List<OptionalPackageEntity>> resultEntity = new DetailResponse<>();
        int resCode = 0;
        String resMsg;

        try {
            JSONObject jsonObject = new JSONObject(response);
            resCode = jsonObject.optInt("resCode");
            resultEntity.setResCode(resCode);

            // Any code other than 10000 is treated as a failure: only the message is copied and no
            // detail is set.
            if (resCode != 10000) {
                resMsg = jsonObject.optString("resMsg");
                resultEntity.setResMsg(resMsg);
            } else {
                //包含数据部分
                JSONObject detailObj = jsonObject.optJSONObject("detail");
                if (detailObj == null) {
                    resultEntity.setDetail(null);
                } else {
                    List<OptionalPackageEntity> optionalAppList = null;
                    List<OptionalPackageEntity> unimportantList = null;
                    if (type == 1) {
                        //可订购的专属应用
                        JSONArray appArray = detailObj.optJSONArray("orderApps");
                        if (appArray != null) {
                            // detail is set to this list before the list is filled, and because
                            // the response holds the same list object, items added later still
                            // show up.
                            optionalAppList = new ArrayList<>(appArray.length());
                            //订购状态非0的产品
                            unimportantList = new ArrayList<>(0);
                            resultEntity.setDetail(optionalAppList);

                            parseOptionalPackages(appArray, optionalAppList, unimportantList);
                        }

                        //不支持的应用列表
                        JSONArray notSupportArray = detailObj.optJSONArray("blackListApps");
                        if (notSupportArray != null) {
                            // The list is replaced only when the array is present.
                            notSupportApps = new ArrayList<>(notSupportArray.length());
                            parseNotSupportApps(notSupportArray, notSupportApps);
                        }
                    } else {
                        // For recommendations the detail list always exists, even when both arrays
                        // are missing, so the caller gets an empty list rather than no detail.
                        optionalAppList = new ArrayList<>();
                        unimportantList = new ArrayList<>(0);
                        resultEntity.setDetail(optionalAppList);

                        JSONArray lazyArray = detailObj.optJSONArray("combinedLazys");
                        if (lazyArray != null) {
                            // Within each status group, entries from combinedLazys come before
                            // recommendApps entries, because both arrays are appended to the same
                            // two lists in this order.
                            parseOptionalPackages(lazyArray, optionalAppList, unimportantList);
                        }

                        //推荐应用
                        JSONArray recommendArray = detailObj.optJSONArray("recommendApps");
                        if (recommendArray != null) {
                            parseOptionalPackages(recommendArray, optionalAppList, unimportantList);
                        }
                    }

                    //将订购状态非0的产品放于列表尾部
                    if (optionalAppList != null) {
                        // For type 1 without an orderApps array both lists are still null, which
                        // is why the guard is needed. Otherwise the status-0 items stay first:
                        // statuses [2,0,1,0] come out as [0,0,2,1], and each group keeps its reply
                        // order.
                        optionalAppList.addAll(unimportantList);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logWithException("可订购应用或推荐应用接口解析失败", ex);
            // A reply that is not valid JSON yields null instead of a response entity. Failures
            // inside the helper parsers are caught there and never reach this point.
            return null;
        }

        return resultEntity;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * 解析可订购的专属应用或推荐应用列表
     * @param array 产品列表json源
     * @param optionalPackageList 订购状态为0的产品
     * @param unimportantList 订购状态非0的产品
     */
    private void parseOptionalPackages(
            JSONArray array, List<OptionalPackageEntity> optionalPackageList,
            List<OptionalPackageEntity> unimportantList) {
        // Any null argument makes this method do nothing.
        if (array == null || optionalPackageList == null || unimportantList == null) {
            return;
        }

        try {
            Gson gson = new Gson();
            OptionalPackageEntity optionalPackage;
            Resources res = context.getResources();

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObj = array.optJSONObject(i);
                if (jsonObj == null) {
                    continue;
                }

                // Gson fills the declared entity fields from the item; the fields set below come
                // from keys read by hand and from computed display strings.
                optionalPackage = gson.fromJson(jsonObj.toString(), OptionalPackageEntity.class);
                optionalPackage.setPackageSizeString(
                        FlowUtils.formatFlowSize(optionalPackage.getPackageSize()));
                optionalPackage.setBuyNumString(FlowUtils.formatOrderNumber(context,
                        optionalPackage.getOrderUserNums()));

                optionalPackage.setBindApps(jsonObj.optString("appPackageName"));
                optionalPackage.setBindAppNames(jsonObj.optString("appName"));
                // The bind app list is built from the package and name strings read above plus the
                // item's logoUrl.
                optionalPackage.setBindAppList(FlowUtils.parseBindApps(context,
                        optionalPackage.getBindApps(), optionalPackage.getBindAppNames(),
                        jsonObj.optString("logoUrl"), null, null, true));

                String privilegeString = jsonObj.optString("privilegeInfo");
                // An empty privilegeInfo leaves the promotion as Gson set it.
                if (!TextUtils.isEmpty(privilegeString)) {
                    optionalPackage.setPromotion(privilegeString);
                }

                // A package whose bind app list is null or empty is skipped and never reaches
                // either list.
                if (optionalPackage.getBindAppList() == null
                        || optionalPackage.getBindAppList().isEmpty()) {
                    continue;
                }

                // The entity is added to a list before its allowance text is set; the list holds
                // the same object, so the setters that follow still apply to it.
                if (optionalPackage.getOrderStatus() == 0) {
                    optionalPackageList.add(optionalPackage);
                } else {
                    unimportantList.add(optionalPackage);
                }

                String discountDes = jsonObj.optString("minDiscountDesc");
                int allowanceTextColor;
                // Status-0 packages get orange when the minimum discount is above zero and red
                // otherwise, and every other status gets gray.
                if (optionalPackage.getOrderStatus() == 0) {
                    allowanceTextColor = optionalPackage.getMinDiscount() > 0.0
                            ? res.getColor(R.color.orange_color)
                            : res.getColor(R.color.red_color);
                } else {
                    allowanceTextColor = res.getColor(R.color.gray_color);
                }
                // The split index passed to highlightText is the position of the appended 起. That
                // equals the length of discountDes whenever the description contains no 起 of its
                // own.
                String allowanceString = discountDes + "起";
                optionalPackage.setAllowanceString(SystemHelper.highlightText(allowanceString,
                        allowanceString.indexOf("起"), 18, allowanceTextColor,
                        13, res.getColor(R.color.text_second_color)));

                FlowUtils.setPackageDisplayNames(context, optionalPackage);
            }
        } catch (Exception ex) {
            // An exception stops the loop, but the packages already added stay in the lists.
            Logger.logWithException("解析可订购的专属应用或推荐应用json失败", ex);
        }
    }

    /**
     * 解析不支持的应用列表
     * @param notSupportArray json源
     * @param notSupportAppList 不支持的应用列表
     */
    private void parseNotSupportApps(
            JSONArray notSupportArray, List<LocalAppEntity> notSupportAppList) {
        // A null argument makes this method do nothing.
        if (notSupportArray == null || notSupportAppList == null) {
            return;
        }

        try {
            JSONObject jsonObj;
            LocalAppEntity localApp;
            for (int i = 0; i < notSupportArray.length(); i++) {
                jsonObj = notSupportArray.optJSONObject(i);
                if (jsonObj == null) {
                    continue;
                }

                // Only the package name is taken from each item, and the entity is built with a
                // null third argument.
                localApp = new LocalAppEntity(context,
                        jsonObj.optString("appPackageName"), null);
                notSupportAppList.add(localApp);
            }
        } catch (Exception ex) {
            // As above, a failure keeps the entries parsed so far.
            Logger.logWithException("解析不支持的应用列表json失败", ex);
        }
    }
}
