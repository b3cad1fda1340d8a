/*
 * Places an order for a flow package, optionally bound to a list of local apps and tied to an
 * existing order ID, and turns the reply into an OrderFinalResultEntity. requestOrderPackage keeps
 * the package, pay mode and apps in fields because parseResponse needs them, so it must run first
 * with a non-null package. A server failure is reported inside the result entity rather than
 * through the response code. Per-app bind results come from the reply, or, when the reply has
 * none, are built locally from the requested apps.
 */
package com.cn21.flowcon.net;

import android.app.Activity;
import android.text.TextUtils;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.BindResultDetailEntity;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.log.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品订购网络请求
 */
public abstract class OrderPackageRequest extends BaseRequest<OrderFinalResultEntity> {
    //产品ID参数名
    private final String packageIdParam = "packageId=";
    //支付方式参数名
    private final String payChannelParam = "payChannel=";
    //应用包名参数名
    private final String appPackageNameParam = "appPackageName=";
    //应用名参数名
    private final String appNameParam = "appName=";
    //已有订单号参数名
    private final String orderIdParam = "orderId=";

    //订购产品的URL
    private final String orderPackageUrl = "/vpn/api/v1/orderPackage.do";

    //支付方式
    private int payMode = -1;
    //订购的产品
    private FlowPackageEntity flowPackage;
    //需要订购给的应用列表
    private LocalAppEntity[] bindApps;

    public OrderPackageRequest(Activity context) {
        super(context);
    }

    /**
     * 请求订购产品
     * @param flowPackage 订购的产品实体
     * @param payMode 支付方式
     * @param orderId 已存在的订单号，可为空
     * @param bindApps 需要绑定给的应用列表
     */
    public void requestOrderPackage(FlowPackageEntity flowPackage, int payMode,
                                    String orderId, LocalAppEntity... bindApps) {
        // A null package sends nothing, so no response follows.
        if (flowPackage == null) {
            return;
        }

        this.payMode = payMode;
        this.flowPackage = flowPackage;
        this.bindApps = bindApps;

        StringBuilder packageNames = new StringBuilder(appPackageNameParam);
        StringBuilder bindAppNames = new StringBuilder(appNameParam);

        // When there is no order ID, an empty string is still passed to execute as a parameter.
        String infoId = "";
        if (!TextUtils.isEmpty(orderId)) {
            infoId = orderIdParam + orderId;
        }

        // hasBindApps is set only inside the loop, so an empty varargs array is treated the same
        // as null.
        boolean hasBindApps = false;
        if (bindApps != null) {
            for (LocalAppEntity localApp : bindApps) {
                hasBindApps = true;
                // Each package name and app name is followed by a pipe, so apps a and b give
                // appPackageName=a|b| and an appName parameter built the same way.
                packageNames.append(localApp.getPackageName());
                packageNames.append("|");

                bindAppNames.append(localApp.getAppName());
                bindAppNames.append("|");
            }
        }

        if (hasBindApps) {
            execute(orderPackageUrl, NetworkController.getInstance(context).buildUrl(orderPackageUrl),
                    packageIdParam + this.flowPackage.getId(),
                    payChannelParam + payMode,
                    packageNames.toString(),
                    bindAppNames.toString(),
                    infoId);
        } else {
            // With no apps, the package-name and app-name parameters are left out entirely.
            execute(orderPackageUrl, NetworkController.getInstance(context).buildUrl(orderPackageUrl),
                    packageIdParam + this.flowPackage.getId(),
                    payChannelParam + payMode,
                    infoId);
        }
    }

    @Override
    protected DetailResponse<OrderFinalResultEntity> parseResponse(String response) {
        DetailResponse<OrderFinalResultEntity> resultEntity = new DetailResponse<>();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
        } catch (Exception ex) {
            Logger.logWithException("订购请求接口返回异常", ex);
        }

        // JSON that cannot be parsed is treated as code -1 with a local failure message, so the
        // order is reported as failed.
        int resCode = jsonObject == null ? -1 : jsonObject.optInt("resCode");
        String resMsg = jsonObject == null
                ? context.getString(R.string.loading_platform_fail_text)
                : jsonObject.optString("resMsg");
        // The wrapper code is fixed at 10000 whatever the server returned; success or failure is
        // carried by handleSuccess and the description on the result entity.
        resultEntity.setResCode(10000);
        resultEntity.setResMsg(resMsg);

        OrderFinalResultEntity orderResultEntity = new OrderFinalResultEntity(flowPackage);
        resultEntity.setDetail(orderResultEntity);

        // A price of zero or less marks the package as free, which exempts it from the payInfo
        // check below.
        orderResultEntity.setPayFree(flowPackage.getPrice() <= 0);
        orderResultEntity.setPayMode(payMode);
        orderResultEntity.setHandleSuccess(resCode == 10000);
        orderResultEntity.setHandleCanceled(false);
        orderResultEntity.setType(1);
        orderResultEntity.setDescription(resMsg);

        JSONObject resultDetail = jsonObject == null ? null : jsonObject.optJSONObject("detail");
        if (resultDetail != null) {
            String orderId = resultDetail.optString("orderId");
            String handleTime = resultDetail.optString("orderTime");
            String endTime = resultDetail.optString("endTime");

            orderResultEntity.setHandleOrderId(orderId);
            orderResultEntity.setHandleTime(handleTime);
            orderResultEntity.setEndTime(endTime);
            orderResultEntity.setPaySign(resultDetail.optString("payInfo"));

            //非免费产品缺少支付信息时视为失败
            if (resCode == 10000
                    && TextUtils.isEmpty(orderResultEntity.getPaySign())
                    && !orderResultEntity.isPayFree()) {
                // A paid package whose reply has the success code but an empty payInfo is
                // downgraded to a failure with a local message.
                orderResultEntity.setHandleSuccess(false);
                orderResultEntity.setDescription(
                        context.getString(R.string.payment_pay_info_null_text)
                );
            }
        }

        //处理每个应用的结果
        List<BindResultDetailEntity> bindResultList = null;
        JSONArray bindResultArray = resultDetail == null ? null
                : resultDetail.optJSONArray("bindResult");
        // The array check only decides which branch runs; the list itself is parsed by Gson from
        // the text of the same field.
        if (bindResultArray != null && bindResultArray.length() != 0) {
            int successCount = 0;
            try {
                String bindResultString = resultDetail.optString("bindResult");
                Gson gson = new Gson();
                bindResultList = gson.fromJson(
                        bindResultString,
                        new TypeToken<ArrayList<BindResultDetailEntity>>(){}.getType()
                );

                if (bindResultList != null) {
                    for (BindResultDetailEntity orderResultDetail : bindResultList) {
                        if (orderResultDetail.isBindSuccess()) {
                            successCount++;
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.logWithException("订购请求接口gson解析失败", ex);
            }

            // If Gson throws, the count stays 0 and the list may still be null.
            orderResultEntity.setSuccessCount(successCount);
        } else {
            boolean bindSuccess = resCode == 10000;
            // When the reply has no bind results, one result per requested app is created from the
            // overall outcome. The count equals the list size only when the order succeeded.
            bindResultList = FlowUtils.createBindResults(bindSuccess, resMsg, bindApps);
            if (bindResultList == null || !bindSuccess) {
                orderResultEntity.setSuccessCount(0);
            } else {
                orderResultEntity.setSuccessCount(bindResultList.size());
            }
        }
        orderResultEntity.setBindResultList(bindResultList);

        return resultEntity;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected void configureRequest(com.android.volley.Request request) {
        //不重试，超时时间12秒
        request.setShouldCache(false);
        // DefaultRetryPolicy takes the timeout in milliseconds, the retry count and the backoff
        // multiplier; with zero retries the multiplier has no effect.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(12000, 0, 1.0F));
    }
}
