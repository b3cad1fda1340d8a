/*
 * Tells the server that an order was paid through a given pay channel. The request is sent once
 * without caching, and the reply is read as a response with no body.
 */
package com.cn21.flowcon.net;

import android.content.Context;

import com.cn21.flowcon.model.DetailResponse;

/**
 * 支付回调通知网络请求
 */
public abstract class PayNotifyRequest extends BaseRequest<Void> {

    private final String payNotifyUrl = "/vpn/api/v1/payNotify.do";

    public PayNotifyRequest(Context context) {
        super(context);
    }

    /**
     * 发起支付回调通知
     * @param orderId 生成的订单号
     * @param channelId 支付channel
     */
    public void requestPayNotify(String orderId, int channelId) {
        // Neither argument is checked, so a null orderId is sent as the text orderId=null.
        execute(payNotifyUrl, NetworkController.getInstance(context).buildUrl(payNotifyUrl),
                "orderId=" + orderId, "payChannel=" + channelId);
    }

    @Override
    protected DetailResponse<Void> parseResponse(String response) {
        return parseEmptyResponse(response);
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected void configureRequest(com.android.volley.Request request) {
        //设置重试请求0次，超时时间6秒
        request.setShouldCache(false);
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(6000, 0, 1.0F));
    }
}
