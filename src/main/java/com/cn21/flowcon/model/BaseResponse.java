/*
 * Carries the resCode and resMsg fields common to server replies; DetailResponse extends it with a
 * typed payload under "detail".
 */
package com.cn21.flowcon.model;

import com.google.gson.annotations.SerializedName;

/**
 * 返回标准数据。
 *
 */
public class BaseResponse {

    @SerializedName("resCode")
    private int resCode;

    @SerializedName("resMsg")
    private String resMsg;

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public String getResMsg() {
        return resMsg;
    }

    public void setResMsg(String resMsg) {
        this.resMsg = resMsg;
    }
}
