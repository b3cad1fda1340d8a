/*
 * Sends a logged-in cancel-order request for one order ID to the cancel endpoint. The reply is
 * read through the shared parser for responses with no body, and the abstract subclass handles the
 * result.
 */
package com.cn21.flowcon.net;

import android.app.Activity;
import android.text.TextUtils;

import com.cn21.flowcon.model.DetailResponse;

/**
 * 应用退订网络请求
 */
public abstract class CancelOrderRequest extends BaseRequest<Void> {

    private final String cancelUrl = "/vpn/api/v1/cancelOrder.do";
    private final String orderIdParam = "orderId=";
    private String orderId;

    public CancelOrderRequest(Activity context) {
        super(context);
    }

    /**
     * 发起应用退订
     * @param orderId 订单ID
     */
    public void cancelOrder(String orderId) {
        // A null or empty ID returns without calling execute, so no request is sent and no
        // response arrives.
        if (!TextUtils.isEmpty(orderId)) {
            this.orderId = orderId;
            execute(cancelUrl, NetworkController.getInstance(context).buildUrl(cancelUrl), orderIdParam + orderId);
        }
    }

    @Override
    protected DetailResponse<Void> parseResponse(String response) {
        return parseEmptyResponse(response);
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }
}
