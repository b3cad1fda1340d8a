// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a message of a title, a description and one media object.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** What a message carries (a web page, ...); writes itself into the bundle handed to WeChat. */
    public interface IMediaObject {
        void toBundle(Bundle bundle);
    }
}
