/*
 * Fetches one package's details by ID and prepares them for display, falling back to the caller's
 * local app list when the reply binds no apps. Unlike the order requests, this request does not
 * require login.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.util.FlowUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 产品详情网络请求
 */
public abstract class PackageDetailRequest extends BaseRequest<OptionalPackageEntity> {
    //该产品对应的应用列表
    private List<LocalAppEntity> localApps;

    public PackageDetailRequest(Activity context) {
        super(context);
    }

    /**
     * 根据产品ID，异步获取产品详情
     * @param packageId 产品ID
     */
    public void requestPackageInfo(String packageId, List<LocalAppEntity> localApps) {
        // The list is stored for parseResponse, so it must be set before execute. It may be null,
        // in which case a package without bind apps ends up with a null list.
        this.localApps = localApps;
        execute("/vpn/api/v1/getPackageInfo.do",
                NetworkController.getInstance(context).buildUrl("/vpn/api/v1/getPackageInfo.do"),
                "packageId=" + packageId);
    }

    @Override
    protected DetailResponse<OptionalPackageEntity> parseResponse(String response) {
        DetailResponse<OptionalPackageEntity> resultEntity = parseWithType(response,
                new TypeToken<OptionalPackageEntity>() { }.getType());
        if (resultEntity.getDetail() != null) {
            OptionalPackageEntity optionalPackage = resultEntity.getDetail();
            if (optionalPackage.getBindAppList() == null
                    || optionalPackage.getBindAppList().isEmpty()) {
                // Only a missing or empty bind list is replaced; a list that came with the reply
                // is kept as it is.
                optionalPackage.setBindAppList(localApps);
            }
            resultEntity.getDetail().setPackageSizeString(
                    FlowUtils.formatFlowSize(resultEntity.getDetail().getPackageSize()));
            FlowUtils.setPackageDisplayNames(context, resultEntity.getDetail());
        }

        return resultEntity;
    }

    @Override
    protected boolean requiresLogin() {
        // Package details can be fetched without a logged-in user.
        return false;
    }
}
