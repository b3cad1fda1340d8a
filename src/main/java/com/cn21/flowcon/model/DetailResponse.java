/*
 * Adds a generic payload under the "detail" key; Gson can fill T only when it is given the full
 * parameterized type.
 */
package com.cn21.flowcon.model;

import com.google.gson.annotations.SerializedName;

/**
 * 包含详细数据的响应数据。
 *
 */
public class DetailResponse<T> extends BaseResponse {

    @SerializedName("detail")
    private T detail;

    public T getDetail() {
        return detail;
    }

    public void setDetail(T obj) {
        detail = obj;
    }
}
