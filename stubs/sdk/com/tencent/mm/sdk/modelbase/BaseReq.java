// Stand-in for the WeChat SDK (com.tencent.mm.sdk): base of the requests sent to WeChat.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    /** The caller's mark for this request. */
    public String transaction;

    public abstract int getType();

    /** Writes the request into the bundle handed to WeChat. */
    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_req_type", getType());
        bundle.putString("wx_req_transaction", transaction);
    }
}
