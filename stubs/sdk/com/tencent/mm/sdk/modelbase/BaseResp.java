// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a response WeChat hands back to the app.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
    int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
