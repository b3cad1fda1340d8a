// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a web page to share, by its address.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("wx_msg_url", webpageUrl);
    }
}
