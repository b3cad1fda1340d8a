/*
 * Parses a semicolon-separated string of key={value} parts into three fields, which stay empty
 * strings when absent; toString writes them back in the same layout.
 */
package com.cn21.flowcon.model;

import android.text.TextUtils;

/**
 * 支付宝支付结果，解析 PayTask.pay 返回的 resultStatus={..};memo={..};result={..}
 */
public class AlipayResult {
    private String resultStatus = "";
    private String memo = "";
    private String result = "";

    public AlipayResult(String raw) {
        if (TextUtils.isEmpty(raw)) return;
        // A part needs "={" and a trailing "}", else it is skipped; e.g.
        // "resultStatus={9000};memo={}" sets resultStatus "9000" and memo "". Unknown keys are
        // ignored and a repeated key keeps its last value.
        for (String part : raw.split(";")) {
            int start = part.indexOf("={");
            if (start < 0 || !part.endsWith("}")) continue;
            String key = part.substring(0, start).trim();
            String value = part.substring(start + 2, part.length() - 1);
            if (key.equals("resultStatus")) resultStatus = value;
            else if (key.equals("memo")) memo = value;
            else if (key.equals("result")) result = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
